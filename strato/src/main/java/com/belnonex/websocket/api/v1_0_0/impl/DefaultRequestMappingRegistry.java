/*
 * Keeps websocket URL patterns in a tree with one node per path segment and finds the invoker for
 * an incoming URL by walking that tree. addRequestMapping builds or reuses nodes from the root,
 * one Matcher per segment, and stores the invoker on the last node. getMappedInvoker follows a
 * URL's segments through the same matchers, which may record path variables in the collector. The
 * removal and listing methods walk the whole tree recursively, and one shared instance is created
 * eagerly.
 */
package com.belnonex.websocket.api.v1_0_0.impl;

import com.belnonex.logging.v1_0_0.api.Log;
import com.belnonex.logging.v1_0_0.api.LogFactory;
import com.belnonex.mvc.api.v1_0_0.control.PathVariable;
import com.belnonex.mvc.api.v1_0_0.control.PathVariableCollector;
import com.belnonex.mvc.api.v1_0_0.control.impl.matcher.ConstantMatcher;
import com.belnonex.mvc.api.v1_0_0.control.impl.matcher.Matcher;
import com.belnonex.mvc.api.v1_0_0.control.impl.matcher.PathVariableMatcher;
import com.belnonex.websocket.api.v1_0_0.RequestMappingRegistry;
import com.belnonex.websocket.api.v1_0_0.WebsocketMessageInvoker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DefaultRequestMappingRegistry implements RequestMappingRegistry {

	private Log log = LogFactory.getLog(getClass());

	/**
	 * The root has no matcher; each level of children below it stands for one segment of a pattern
	 * after its leading slash.
	 */
	private Node rootNode = new Node();

	@Override
	public void addRequestMapping(String urlpattern, List<PathVariable> pathVariables, WebsocketMessageInvoker invoker) {
		urlpattern = standardizePattern(urlpattern);
		// Copied so pick can remove each variable as it is used; any left at the end means the
		// list names variables the pattern lacks.
		List<PathVariable> pvs = new ArrayList<PathVariable>(pathVariables);
		// For example "/chat/{room}" becomes "chat/{room}" and splits into "chat" and "{room}": a
		// constant node, then a path-variable node under it. String.split drops trailing empty
		// parts, so "/chat/" gives only "chat".
		String parts[] = urlpattern.split("/");
		Node parentNode = rootNode;
		for (String part : parts) {
			Matcher matcher = null;
			if (isPathVariablePart(part)) {
				String varName = extractPathVariableName(part);
				PathVariable pv = pick(pvs, varName);
				if (pv == null)
					throw new IllegalArgumentException(
							"Unknow path variable '" + part + "' for url pattern '" + urlpattern + "'");
				matcher = new PathVariableMatcher(pv);
			} else {
				matcher = new ConstantMatcher(part);
			}
			Node subNode = addNode(parentNode.children, matcher, urlpattern);
			subNode.matcher = matcher;
			parentNode = subNode;
		}

		if (pvs.isEmpty() == false)
			throw new IllegalArgumentException("Pattern " + urlpattern + " does not match given path variables");
		// A later mapping with an equal pattern reaches this same node and replaces the earlier
		// invoker.
		parentNode.invoker = invoker;

		log.info("Mapped (Websocket) /" + urlpattern + " to " + invoker);
	}

	/**
	 * Returns the first child whose matcher mequals the new one, or appends a new child; a child
	 * that conflicts before an equal one is found aborts the mapping, though nodes already added
	 * for earlier segments stay in the tree.
	 */
	private Node addNode(List<Node> nodes, Matcher matcher, String urlpattern) {
		Node addedNode = null;
		for (Node node : nodes) {
			Matcher nmatcher = node.matcher;
			if (nmatcher.mequals(matcher)) {
				addedNode = node;
				break;
			} else if (nmatcher.conflicts(matcher)) {
				throw new IllegalArgumentException(
						"There is a confiliction with " + urlpattern + " in " + matcher.toString());
			}
		}

		if (addedNode == null) {
			addedNode = new Node();
			addedNode.matcher = matcher;
			nodes.add(addedNode);
		}

		return addedNode;
	}

	/**
	 * Null passes through and "" stays ""; any other pattern must start with '/', which is
	 * stripped, so "/" becomes "".
	 */
	private String standardizePattern(String urlpattern) {
		if (urlpattern == null)
			return null;
		if ("".equals(urlpattern) == false && urlpattern.startsWith("/") == false)
			throw new IllegalArgumentException(urlpattern + " -> A none-empty url pattern must start with '/'");
		if ("".equals(urlpattern))
			return urlpattern;
		return urlpattern.substring(1);
	}

	/**
	 * Removes the first variable with the given name from the list, so a name used twice in a
	 * pattern needs two entries.
	 */
	private PathVariable pick(List<PathVariable> pathVariables, String varName) {
		if (pathVariables == null)
			return null;
		Iterator<PathVariable> iter = pathVariables.iterator();
		while (iter.hasNext()) {
			PathVariable pv = iter.next();
			if (varName.equals(pv.getName())) {
				iter.remove();
				return pv;
			}
		}
		return null;
	}

	private boolean isPathVariablePart(String part) {
		// Also true for "{}", whose extracted name is then empty.
		if (part.startsWith("{") && part.endsWith("}"))
			return true;
		return false;
	}

	private String extractPathVariableName(String part) {
		return part.substring(1, part.length() - 1);
	}

	/**
	 * Children keep insertion order, which getMappedInvoker relies on when several children match
	 * a segment.
	 */
	protected class Node {
		public WebsocketMessageInvoker invoker;
		public List<Node> children = new ArrayList<>();
		public Matcher matcher;
	}

	private static DefaultRequestMappingRegistry instance = new DefaultRequestMappingRegistry();

	public static DefaultRequestMappingRegistry getInstance() {
		return instance;
	}

	@Override
	public void removeInvokersByBundleName(String bundleName) {
		Node node = rootNode;
		removeInvokersByBundleName(node, bundleName);
	}

	/**
	 * Only the invoker is cleared; the nodes stay, so their matchers still take part in equality
	 * and conflict checks for later mappings.
	 */
	private void removeInvokersByBundleName(Node node, String bundleName) {
		WebsocketMessageInvoker invoker = node.invoker;
		if (invoker != null && bundleName.equals(invoker.getBundleName()))
			node.invoker = null;
		if (node.children != null)
			for (Node child : node.children)
				removeInvokersByBundleName(child, bundleName);
	}

	@Override
	public Map<String, WebsocketMessageInvoker> getInvokersByClass(Class<? extends WebsocketMessageInvoker> cls) {
		Map<String, WebsocketMessageInvoker> collectMap = new HashMap<>();
		String url = "";
		collect(rootNode, collectMap, url, cls);
		return collectMap;
	}

	/**
	 * Depth-first; each node appends "/" plus its matcher's value to the key, the root adding
	 * nothing. An invoker under "chat" then "{room}" is keyed "/chat/" followed by the second
	 * matcher's value, and equal keys overwrite in the map.
	 */
	private <T extends WebsocketMessageInvoker> void collect(Node node, Map<String, WebsocketMessageInvoker> collectMap,
			String url, Class<?> cls) {
		WebsocketMessageInvoker invoker = node.invoker;
		Matcher matcher = node.matcher;

		if (matcher != null) {
			String part = matcher.getValue();
			url += "/" + part;
		}

		if (invoker != null) {
			if (cls.isInstance(invoker)) {
				collectMap.put(url, invoker);
			}
		}
		List<Node> children = node.children;
		if (children != null) {
			for (Node child : children)
				collect(child, collectMap, url, cls);
		}
	}

	@Override
	public WebsocketMessageInvoker getMappedInvoker(String url, PathVariableCollector pvc) {
		// Without a URL, the invoker of the first top-level child that has one is returned, in
		// insertion order.
		if (url == null) {
			for (Node node : rootNode.children) {
				if (node.invoker != null)
					return node.invoker;
			}
			return null;
		}
		url = standardizePattern(url);
		String parts[] = url.split("/");
		Node lastNode = rootNode;
		for (String part : parts) {
			boolean found = false;
			// Children are tried in insertion order until a constant matches; when several path
			// variables return 1, the last of them is used for the next segment.
			for (Node node : lastNode.children) {
				// The for-each list was taken from the previous node, so reassigning lastNode does
				// not change which children are scanned; this check looks at the node just
				// matched.
				if (found && lastNode.matcher instanceof ConstantMatcher) {
					break;
				}
				int match = node.matcher.match(part, pvc);
				// 1: this part matched, go on with the next part; 3: the node's invoker is the result
				switch (match) {
				case 1:
					lastNode = node;
					found = true;
					break;
				case 3:
					return node.invoker;
				}
			}
			// No child returned 1 for this segment, so the URL is unmapped; match values other
			// than 1 and 3 are passed over.
			if (found == false)
				return null;
		}
		// Null when the URL stops at a node that only prefixes longer patterns or whose invoker
		// was removed.
		return lastNode.invoker;
	}

}
