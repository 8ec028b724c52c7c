/*
 * Keeps URL mappings as a tree of Nodes, one level per path segment, each holding a Matcher built
 * from that segment and possibly an invoker. addRequestMapping walks and extends the tree along a
 * pattern's segments and sets the invoker on the last node. getMappedInvoker walks the same tree
 * with a request path, passing the collector to each matcher. collect and
 * removeInvokersByBundleName visit every node recursively, and one eager instance is shared
 * through getInstance.
 */
package com.belnonex.mvc.api.v1_0_0.control.impl;

import com.belnonex.logging.v1_0_0.api.Log;
import com.belnonex.logging.v1_0_0.api.LogFactory;
import com.belnonex.mvc.api.v1_0_0.control.HttpInvoker;
import com.belnonex.mvc.api.v1_0_0.control.PathVariable;
import com.belnonex.mvc.api.v1_0_0.control.PathVariableCollector;
import com.belnonex.mvc.api.v1_0_0.control.RequestMappingRegistry;
import com.belnonex.mvc.api.v1_0_0.control.impl.matcher.ConstantMatcher;
import com.belnonex.mvc.api.v1_0_0.control.impl.matcher.Matcher;
import com.belnonex.mvc.api.v1_0_0.control.impl.matcher.PathVariableMatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DefaultRequestMappingRegistry implements RequestMappingRegistry {

	private Log log = LogFactory.getLog(getClass());

	/**
	 * The root has no matcher and is never matched itself; its children hold the first segments.
	 */
	private Node rootNode = new Node();

	/**
	 * Example: "/users/{id}" with one PathVariable named id gives segments users and {id}. That
	 * makes a ConstantMatcher node and under it a PathVariableMatcher node, which receives the
	 * invoker.
	 */
	@Override
	public void addRequestMapping(String urlpattern, List<PathVariable> pathVariables, HttpInvoker invoker) {

		urlpattern = standardizePattern(urlpattern);

		// Copied because pick removes each variable it consumes; anything left after the walk was
		// not used by the pattern and is rejected below.
		List<PathVariable> pvs = new ArrayList<PathVariable>(pathVariables);
		// split drops trailing empty strings, so "/users/" maps like "/users"; the empty pattern
		// yields one empty segment.
		String[] parts = urlpattern.split("/");

		Node parentNode = rootNode;
		for (String part : parts) {
			Matcher matcher = null;
			if (isPathVariablePart(part)) {
				String varName = extractPathVariableName(part);
				PathVariable pv = pick(pvs, varName);
				if (pv == null) {
					throw new IllegalArgumentException("Unknow path variable '"
							+ part + "' for url pattern '" + urlpattern + "'");
				}
				matcher = new PathVariableMatcher(pv);
			} else {
				matcher = new ConstantMatcher(part);
			}

			Node subNode = addNode(parentNode.children, matcher, urlpattern);

			// When an equal node already existed, its matcher is replaced by the new one.
			subNode.matcher = matcher;
			parentNode = subNode;
		}

		if (!pvs.isEmpty()) {
			throw new IllegalArgumentException("Pattern " + urlpattern
					+ " does not match given path variables");
		}

		// Mapping the same pattern again replaces the earlier invoker without error.
		parentNode.invoker = invoker;

		log.info("Mapped (Http) /" + urlpattern + " to " + invoker);
	}

	/**
	 * Reuses the first sibling whose matcher mequals the new one, else appends a node. Siblings
	 * are checked in order, so a conflicting sibling earlier in the list throws even if an equal
	 * one follows it.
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
						"There is a confiliction with " + urlpattern + " in "
								+ matcher.toString());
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
	 * Only the empty string may lack a leading slash; "/a/b" becomes "a/b". getMappedInvoker uses
	 * this too, so a lookup path without a leading slash throws.
	 */
	private String standardizePattern(String urlpattern) {
		if (!"".equals(urlpattern) && !urlpattern.startsWith("/")) {
			throw new IllegalArgumentException(urlpattern
					+ " -> A none-empty url pattern must start with '/'");
		}

		if ("".equals(urlpattern)) {
			return urlpattern;
		}
		return urlpattern.substring(1);
	}

	/**
	 * Removes the match from the list, so "/{id}/{id}" needs two PathVariables named id; a null
	 * list yields null.
	 */
	private PathVariable pick(List<PathVariable> pathVariables, String varName) {
		if (pathVariables == null) {
			return null;
		}

		for (Iterator<PathVariable> iter = pathVariables.iterator(); iter
				.hasNext();) {
			PathVariable pv = iter.next();
			if (varName.equals(pv.getName())) {
				iter.remove();
				return pv;
			}
		}
		return null;
	}

	/**
	 * Braces must open and close the whole segment: "{id}" counts, "x{id}" is a constant, and "{}"
	 * gives an empty name.
	 */
	private boolean isPathVariablePart(String part) {
		if (part.startsWith("{") && part.endsWith("}")) {
			return true;
		}
		return false;
	}

	private String extractPathVariableName(String part) {
		return part.substring(1, part.length() - 1);
	}

	protected class Node {
		public HttpInvoker invoker;
		public List<Node> children = new ArrayList<DefaultRequestMappingRegistry.Node>();
		public Matcher matcher;
	}

	/**
	 * Keys are built by joining each node's matcher value with "/" from an empty root, so a node
	 * two levels down gets "/" + first value + "/" + second value.
	 */
	@Override
	public <T extends HttpInvoker> Map<String, T> getInvokersByClass(
			Class<T> cls) {
		Map<String, T> collectMap = new HashMap<String, T>();
		String url = "";
		collect(rootNode, collectMap, url, cls);
		return collectMap;
	}

	private <T extends HttpInvoker> void collect(Node node,
			Map<String, T> collectMap, String url, Class<T> cls) {
		HttpInvoker invoker = node.invoker;
		Matcher matcher = node.matcher;

		if (matcher != null) {
			String part = matcher.getValue();
			url = url + "/" + part;
		}
		
		if(invoker != null){
			if(cls.isInstance(invoker)){
				collectMap.put(url, (T) invoker);
			}
		}
		
		List<Node> children = node.children;
		if(children != null){
			for(Node child : children){
				collect(child, collectMap, url, cls);
			}
		}

	}

	@Override
	public HttpInvoker getMappedInvoker(String url, PathVariableCollector pvc) {
		url = standardizePattern(url);
		String[] parts = url.split("/");

		Node lastNode = rootNode;
		for (String part : parts) {
			boolean found = false;
			// Every child is tried until a constant matches. If only path variables return 1, the
			// last one in insertion order becomes lastNode.
			for (Node node : lastNode.children) {
				int match = node.matcher.match(part, pvc);
				if (match == 1) {
					// part matched, continue with the next part
					lastNode = node;
					found = true;
					if (node.matcher instanceof ConstantMatcher) {
						break;
					}
				} else if (match == 3) {
					// the matched node's invoker is returned immediately
					return node.invoker;
				}
			}

			if (!found) {
				// no invoker found.
				return null;
			}
		}

		// The walk can end on a node created only as a prefix of a longer pattern; its invoker is
		// null, and so is the result.
		return lastNode.invoker;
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
	 * Only the invoker reference is cleared; nodes and matchers stay, so re-adding the same
	 * pattern reuses them and they still take part in conflict checks.
	 */
	private void removeInvokersByBundleName(Node node, String bundleName) {
		HttpInvoker invoker = node.invoker;
		if(invoker != null){
			if(bundleName.equals(invoker.getBundleName())){
				node.invoker = null;
			}
		}
		
		if(node.children != null){
			for(Node child : node.children){
				removeInvokersByBundleName(child, bundleName);
			}
		}
	}

}
