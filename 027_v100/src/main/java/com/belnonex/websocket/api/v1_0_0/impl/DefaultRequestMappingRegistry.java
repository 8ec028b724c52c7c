/*
 * Keeps a tree of URL segments that maps websocket URL patterns to invokers; one shared instance
 * is exposed through getInstance and every method works on its rootNode. addRequestMapping strips
 * the leading '/', splits the pattern on '/', and reuses or creates one child node per segment,
 * with a constant or path-variable matcher. getMappedInvoker walks the same tree with a concrete
 * URL, letting each matcher decide and fill the PathVariableCollector. getInvokersByClass and
 * removeInvokersByBundleName visit every node recursively from the root.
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

	private Log log = LogFactory.getLog(this.getClass());

	/**
	 * The root has no matcher; each other node holds the matcher for one segment and an invoker
	 * only where a whole pattern ends.
	 */
	protected class Node {
		public WebsocketMessageInvoker invoker;
		public List<Node> children = new ArrayList<Node>();
		public Matcher matcher;
	}

	private Node rootNode = new Node();

	private static DefaultRequestMappingRegistry instance = new DefaultRequestMappingRegistry();

	public static DefaultRequestMappingRegistry getInstance() {
		return instance;
	}

	@Override
	public void addRequestMapping(String urlpattern, List<PathVariable> pathVariables, WebsocketMessageInvoker invoker) {
		urlpattern = standardizePattern(urlpattern);
		// Works on a copy because pick removes each variable it consumes; anything still left
		// after the loop is a variable the pattern never used.
		List<PathVariable> pvs = new ArrayList<PathVariable>(pathVariables);
		// For "/chat/{room}" this yields ["chat", "{room}"]; split drops trailing empty strings,
		// so "/chat/" gives the same parts as "/chat".
		String[] parts = urlpattern.split("/");
		Node parentNode = rootNode;
		for (String part : parts) {
			Matcher matcher = null;
			if (isPathVariablePart(part)) {
				String varName = extractPathVariableName(part);
				PathVariable pv = pick(pvs, varName);
				if (pv == null) {
					throw new IllegalArgumentException("Unknow path variable '" + part + "' for url pattern '" + urlpattern + "'");
				}
				matcher = new PathVariableMatcher(pv);
			} else {
				matcher = new ConstantMatcher(part);
			}

			// Patterns sharing a prefix share nodes, so "/a/b" and "/a/c" both hang under one "a"
			// node.
			Node subNode = addNode(parentNode.children, matcher, urlpattern);
			subNode.matcher = matcher;

			parentNode = subNode;
		}

		if (!pvs.isEmpty()) {
			throw new IllegalArgumentException("Pattern " + urlpattern + " does not match given path variables");
		}

		// Mapping the same pattern again replaces the earlier invoker.
		parentNode.invoker = invoker;

		log.info("Mapped (Websocket) /" + urlpattern + " to " + invoker);
	}

	private Node addNode(List<Node> nodes, Matcher matcher, String urlpattern) {
		Node addedNode = null;
		for (Node node : nodes) {
			Matcher nmatcher = node.matcher;
			// Siblings are checked in insertion order, and the loop stops at the first equal
			// matcher, so siblings after it are not checked for conflicts.
			if (nmatcher.mequals(matcher)) {
				addedNode = node;
				break;
			} else if (nmatcher.conflicts(matcher)) {
				throw new IllegalArgumentException("There is a confiliction with " + urlpattern + " in " + matcher.toString());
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
	 * "" stays "", "/a/b" becomes "a/b", and any other value without a leading '/' is rejected.
	 */
	private String standardizePattern(String urlpattern) {
		if (!"".equals(urlpattern) && !urlpattern.startsWith("/")) {
			throw new IllegalArgumentException(urlpattern+" -> A none-empty url pattern must start with '/'");
		}
		if ("".equals(urlpattern)) {
			return urlpattern;
		} else {
			return urlpattern.substring(1);
		}
	}

	/**
	 * Removing the match means a name is consumed once, so a pattern repeating "{x}" needs two
	 * PathVariables named x.
	 */
	private PathVariable pick(List<PathVariable> pathVariables, String varName) {
		if (pathVariables == null) {
			return null;
		}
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
		if (part.startsWith("{") && part.endsWith("}")) {
			return true;
		} else {
			return false;
		}
	}

	private String extractPathVariableName(String part) {
		return part.substring(1, part.length() - 1);
	}

	/**
	 * The URL is rebuilt by appending "/" and each matcher's value on the way down; the root adds
	 * nothing.
	 */
	private <T extends WebsocketMessageInvoker> void collect(Node node, Map<String, WebsocketMessageInvoker> collectMap, String url, Class<?> cls) {
		WebsocketMessageInvoker invoker = node.invoker;
		Matcher matcher = node.matcher;
		if (matcher != null) {
			String part = matcher.getValue();
			url = url + "/" + part;
		}

		if (invoker!=null && cls.isInstance(invoker) ) {
			collectMap.put(url, invoker);
		}

		List<Node> children = node.children;
		if (children != null) {
			for (Node child : children) {
				collect(child, collectMap, url, cls);
			}
		}
	}

	@Override
	public Map<String, WebsocketMessageInvoker> getInvokersByClass(Class<? extends WebsocketMessageInvoker> cls) {
		Map<String, WebsocketMessageInvoker> collectMap = new HashMap<String, WebsocketMessageInvoker>();
		String url = "";
		collect(rootNode, collectMap, url, cls);
		return collectMap;
	}

	@Override
	public WebsocketMessageInvoker getMappedInvoker(String url, PathVariableCollector pvc) {
		// A URL without a leading '/' throws here, just as a pattern would.
		url = standardizePattern(url);
		String[] parts = url.split("/");
		Node lastNode = rootNode;
		for (String part : parts) {
			boolean found = false;
			for (Node node : (lastNode.children)) {
				// The switch's break only leaves the switch, so later siblings are still tried until
				// a constant has matched; a later match replaces lastNode.
				if (found && lastNode.matcher instanceof ConstantMatcher) {
					break;
				}
				// A result of 1 means the segment matched, 3 means matched and finished, and any
				// other value is treated as no match.
				int r = node.matcher.match(part, pvc);
				switch (r) {
				// matched, continue with the next part
				case 1:
					lastNode = node;
					found = true;
					break;
				// matched and final, no further parts are examined
				case 3:
					// Remaining URL parts are ignored once a matcher returns 3.
					return node.invoker;
				default:
					break;
				}
			}
			if (found == false) {
				return null;
			}
		}
		// Can be null when the URL ends on an intermediate node that never received an invoker.
		return lastNode.invoker;
	}

	@Override
	public void removeInvokersByBundleName(String bundleName) {
		Node node = rootNode;
		removeInvokersByBundleName(node, bundleName);
	}
	
	private void removeInvokersByBundleName(Node node, String bundleName) {
		WebsocketMessageInvoker invoker = node.invoker;
		if(invoker!=null && bundleName.equals(invoker.getBundleName())) {
			// Only the invoker is cleared; the node and its matcher stay, so later mappings still
			// share or conflict with it.
			node.invoker = null;
		}
		
		List<Node> children = node.children;
		if (children != null) {
			for (Node child : children) {
				removeInvokersByBundleName(child, bundleName);
			}
		}
	}
}
