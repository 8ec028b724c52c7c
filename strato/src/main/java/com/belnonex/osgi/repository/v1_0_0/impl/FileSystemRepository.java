/*
 * Scans a directory tree for jar and sjar archives whose manifest names a bundle, and keeps one
 * node per symbolic name and version in a shared map. Nodes are then linked to other nodes that
 * export the packages they import, next to the names taken from their Require-Bundle header.
 * rescan must run first, because getBundle, getBundles, getDependencies, installBundle and
 * startBundle all read that map. getBundles returns bundles ordered with dependencies before
 * dependents. installBundle installs dependencies depth-first, reading each archive through SJar,
 * and skips any bundle the framework already has with the same name and version.
 */
package com.belnonex.osgi.repository.v1_0_0.impl;

import com.belnonex.kernel.sjar.SJar;
import com.belnonex.logging.v1_0_0.api.Log;
import com.belnonex.logging.v1_0_0.api.LogFactory;
import com.belnonex.osgi.repository.v1_0_0.BundleMeta;
import com.belnonex.osgi.repository.v1_0_0.Repository;
import com.belnonex.osgi.repository.v1_0_0.activator.Activator;
import com.belnonex.osgi.repository.v1_0_0.manifest.ManifestParser;
import com.belnonex.osgi.repository.v1_0_0.manifest.Version;
import com.belnonex.osgi.repository.v1_0_0.manifest.VersionRange;
import com.belnonex.osgi.util.v1_0_0.BundleUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

/**
 * FileSystemRepository finds bundles from the file system.
 *
 */
public class FileSystemRepository implements Repository
{
	/**
	 * Used only for the debug trace in the dependency sort.
	 */
	private Log log = LogFactory.getLog(getClass());
	
    /**
     * Keyed by join, as "name:version", and rebuilt by rescan.
     */
    private Map<String, Node> nodes = new HashMap<String, FileSystemRepository.Node>();

    /**
     * Import name to version; matching imports are not resolved to a bundle.
     */
    private Map<String, String> filters = null;

    /**
     * Root directory of the file system.
     */
    private String rootDir;
    
    /**
     * Nothing is scanned here, so the repository stays empty until rescan is called.
     */
    public FileSystemRepository(String rootDir) {
    	this.rootDir = rootDir;
    }
 
	public String getRootDir() {
		return rootDir;
	}

	public void setRootDir(String rootDir) {
		this.rootDir = rootDir;
	}


	/**
	 * Clearing first keeps bundles deleted from disk out of the map; relate must follow scan so
	 * that every exporter is already in the map when imports are resolved.
	 */
	public void rescan() {
		nodes.clear();
		File file = new File(rootDir);
		scan(file);
		relate();
	}
	
	/**
	 * For each node, resolves every imported package to an exporting node and adds it to the
	 * node's dependencies and dependency names.
	 */
	private void relate() {
		Iterator<Node> nodeIt = nodes.values().iterator();
		while (nodeIt.hasNext()) {
			Node n = nodeIt.next();
			
			Set<Description> imports = n.imports;
			Iterator<Description> importsIt = imports.iterator();
			while (importsIt.hasNext()) {
				Description imp = importsIt.next();
				// Null means the import was filtered out or no scanned bundle exports that
				// package.
				Node require = find(imp);
				// A bundle never depends on itself, nor on a bundle that already depends on it.
				if (require != null && require != n && !require.dependencies.contains(n)) {
					n.dependencies.add(require);
					n.dependNames.add(require.name);
				}
			}
			// Imports are needed only for linking, so they are dropped afterwards, and getImports
			// returns null after a rescan.
			n.imports = null;
		}		
	}
	
	/**
	 * Any node exporting the package name matches, and the import's version is not compared with
	 * the export's; with several exporters, the first in the HashMap's order wins.
	 */
	private Node find(Description imp) {
		if (filters != null) {
			String v = filters.get(imp.name);
			if (v != null && in(imp.version, v)) {
				return null;
			}
		}

		// With filters null, as after construction, no import is filtered.
		Iterator<Node> nodeIt = nodes.values().iterator();
		while (nodeIt.hasNext()) {
			Node n = nodeIt.next();
			
			Set<String> exportNames = n.exportNames;
			if (exportNames.contains(imp.name)) {
				return n;
			}
		}
		return null;
	}

	/**
	 * True when either side is "*" or both strings are equal; otherwise need is parsed as a range
	 * and supply is tested against it, so need "*" with supply "2.0" gives true.
	 */
	private boolean in(String need, String supply) {
		if (!"*".equals(need) && !"*".equals(supply) && !need.equals(supply)) {
			VersionRange vr = VersionRange.parse(need);
			Version v = new Version(supply);
			return  vr.isInRange(v);
		}
		return true;		
	}

	/**
	 * Depth-first walk that turns each file into a node when checkup accepts it.
	 */
	private void scan(File file) {
		if (file.isDirectory()) {
			// listFiles returns null when the directory cannot be read, and that subtree is then
			// skipped.
			File[] children = file.listFiles();
			if (children != null) {
				for (File child: children) {
					scan(child);
				}
			}
		} else {
			Node node = checkup(file);
			if (node != null) {
				// A later archive with the same name and version replaces the earlier one, and
				// listFiles gives no fixed order.
				nodes.put(join(node), node);
			}
		}		
	}
	
	/**
	 * Returns null for names that end in neither .jar nor .sjar, for archives without a manifest,
	 * and for manifests without a Bundle-SymbolicName.
	 */
	private Node checkup(File file) {
		File root = new File(rootDir);
		Node node = null;
		if (file.getName().endsWith(".jar")
		 || file.getName().endsWith(".sjar")
		 ) {
			JarInputStream jar = null; 
			try {
				// The jar stream reads the bytes SJar hands back, not the raw file, and it is
				// opened with verification on.
				InputStream sjis = _createInputStream(file);
				jar = new JarInputStream(new BufferedInputStream(sjis),
						true);
				Manifest manifest = jar.getManifest();
				if (manifest == null) {
					System.err.println(file + " has no manifest");
					return null;
				}
				Attributes attrs = manifest.getMainAttributes();
				// The whole header value becomes the name, so any ";" directives stay part of it.
				String name = attrs
						.getValue("Bundle-SymbolicName");
				if (name == null || name.isEmpty()) {
					return null;
				}
				node = new Node();
				node.name = name;
				// May be null; the map key then ends in ":null".
				node.version = attrs.getValue("Bundle-Version");
				// Canonical paths on both sides make the prefix strip line up, e.g. root /r and
				// file /r/bundles/a.jar give "/bundles/a.jar".
				String path = file.getCanonicalPath();
				path = path.substring(root.getCanonicalPath().length(),
						path.length());
				// Backslashes become slashes and "." is put in front, giving "./bundles/a.jar";
				// BundleMetaImpl.getPath relies on that leading dot.
				path = "." + path.replaceAll("\\\\", "/");
				node.path = path;
				node.dependencies = new HashSet<Node>();
				node.dependNames = new HashSet<String>();
				node.exports = new HashSet<Description>();
				node.exportNames = new HashSet<String> ();
				node.imports = new HashSet<Description>();
				node.importNames = new HashSet<String> ();
				node.setFile(file);
				node.cache();

				// Required bundles go straight into dependencies as plain Description entries, not
				// nodes, so getDependencies skips them while the sort's edges still count them by
				// name.
				String requireBundle = attrs
						.getValue("Require-Bundle");
				handle(requireBundle, node.dependencies, node.dependNames);
				String importPackge = attrs.getValue("Import-Package");
				handle(importPackge, node.imports, node.importNames);
				String exportPackage = attrs.getValue("Export-Package");
				handle(exportPackage, node.exports, node.exportNames);
			} catch (IOException e) {
				System.err.println("Error processing " + file);
				e.printStackTrace();
			} finally {
				if (jar != null) {
					try {
						jar.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return node;
	}

	/**
	 * The caller owns the returned stream.
	 */
	private InputStream _createInputStream(File file)  throws IOException{
		InputStream bis = new BufferedInputStream(new FileInputStream(file));
		
		InputStream sjis = SJar.getInputStream(file.getAbsolutePath(), bis); 
		// SJar has read the whole archive
		bis.close();
		
		
		return sjis;
	}
	/**
	 * Parses a manifest header into descriptions; the sets are raw, so the same routine fills
	 * description sets and the dependency set of nodes.
	 */
	private void handle(String source, Set set, Set nameSet) {
		if (source == null || source.isEmpty()) {
			return;
		}
		List<ManifestParser.ParsedHeaderClause> header = ManifestParser
				.parseStandardHeader(source);
		Iterator<ManifestParser.ParsedHeaderClause> it = header.iterator();
		while (it.hasNext()) {
			ManifestParser.ParsedHeaderClause clause = it.next();
			Description desc = new Description();
			List<String> path = clause.m_paths;
			if (path == null || path.size() == 0) {
				continue;
			}
			// Only the first path of each clause is recorded.
			desc.name = path.get(0);
			Map<String, Object> attrs = clause.m_attrs;
			// A missing version attribute becomes "*", which in treats as matching anything.
			if (attrs == null || attrs.size() == 0) {
				desc.version = "*";
			} else {
				String version = (String) attrs.get("version");
				if (version == null) {
					desc.version = "*";
				} else {
					desc.version = version;
				}
			}
			Map<String, String> dirs = clause.m_dirs;
			// Only resolution=optional is kept; other directives are ignored.
			if (dirs != null && "optional".equals(dirs.get("resolution"))) {
				desc.ext.put("resolution", "optional");
			}
			set.add(desc);
			nameSet.add(desc.getName());
		}
	}

    /**
     * Builds the map key, e.g. "org.eclipse.osgi:3.8.0".
     */
    private String join(Description desc) {
    	StringBuilder sb = new StringBuilder();
     	sb.append(desc.name).append(":").append(desc.version);
     	return sb.toString();
    }
	/**
	 * Equality and hash use name and version only. The name must be non-null, or equals and
	 * hashCode throw; a null version equals only a null version.
	 */
	public class Description
	{
		// Package or bundle symbolic Name
		String name;

		// Package or bundle version
		String version;

		/**
		 * handle stores resolution=optional here for optional imports.
		 */
		Map<String, String> ext = new HashMap();

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
	     	sb.append(name).append("(").append(version).append(")");
			return sb.toString();
		}

		
		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getVersion() {
			return version;
		}

		public void setVersion(String version) {
			this.version = version;
		}

		public Map<String, String> getExt() {
			return ext;
		}

		public void setExt(Map<String, String> ext) {
			this.ext = ext;
		}

		@Override
		public int hashCode() {
	        int result = 17;
	        result = 37 * result + name.hashCode();
	        result = 37 * result + Objects.hashCode(version);
	        return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null || !(obj instanceof Description)) {
				return false;
			}
			
			Description desc = (Description) obj;
			if (name.equals(desc.name) && Objects.equals(version, desc.version)) {
				return true;
			}
			return false;
		}
	}

    /**
     * Equal to another node or description with the same name and version, so sets of nodes drop
     * such duplicates.
     */
    public class Node extends Description {
		String path;
		/**
		 * Holds resolved nodes plus plain Description entries from Require-Bundle.
		 */
		Set<Node> dependencies;
		Set<Description> exports;
		Set<Description> imports;
		private File file;
		private Set<String> exportNames;
		private Set<String> importNames;
		/**
		 * Names of both the required bundles and the nodes added by relate.
		 */
		private Set<String> dependNames;

		public Node() {
			super();
		}
		
		public Set<String> getDependNames() {
			return dependNames;
		}

		public String getPath() {
			return path;
		}

		public void cache() {
		}

		public Set<Node> getDependencies() {
			return dependencies;
		}

		public void setDependencies(Set<Node> dependencies) {
			this.dependencies = dependencies;
		}

		public Set<Description> getExports() {
			return exports;
		}

		public void setExports(Set<Description> exports) {
			this.exports = exports;
		}

		public Set<Description> getImports() {
			return imports;
		}

		public void setImports(Set<Description> imports) {
			this.imports = imports;
		}

		public void setPath(String path) {
			this.path = path;
		}

		public File getFile() {
			return file;
		}

		public void setFile(File file) {
			this.file = file;
		}

		public Set<String> getExportNames() {
			return exportNames;
		}

		public Set<String> getImportNames() {
			return importNames;
		}
	}
    
    /**
     * A live view of a node, so setFile changes the node inside the repository.
     */
    public class BundleMetaImpl implements BundleMeta
    {
    	private Node node;
    	public BundleMetaImpl(Node node) {
    		this.node = node;
    	}
    	
    	public String getPath() {
    		// The node path drops its leading dot, so rootDir /r gives "file:/r/bundles/a.jar" and
    		// C:/r gives "file:/C:/r/bundles/a.jar"; rootDir is used as given, not canonicalised.
    		if (rootDir.startsWith("/")) {
        		return "file:"+ rootDir + node.getPath().substring(1);
    		} 
    		return "file:/"+ rootDir + node.getPath().substring(1);
    	}

        public String getSymbolicName() {
        	return node.getName();
        }
        
        public String getVersion() {
			return node.getVersion();
        }
        
        public String toString() {
        	return getPath();
        }

		@Override
		public File getFile() {
			return node.getFile();
		}

		@Override
		public void setFile(File file) {
			node.setFile(file);
		}
    }
    
	/**
	 * Exact lookup by name and version string, with no range matching; returns null before a
	 * rescan or on a miss.
	 */
	public BundleMeta getBundle(String symbolicName, String version) {
    	Description desc = new Description();
    	desc.name = symbolicName;
    	desc.version = version;
    	Node node = nodes.get(join(desc));
    	if (node == null) {
    		return null;
    	}
    	return new BundleMetaImpl(node);
	}

	/**
	 * Wraps every node, sorts them by dependency and prints the order to standard output.
	 */
	@Override
	public List<BundleMeta> getBundles() {
		List<BundleMeta> bundles = new ArrayList<BundleMeta>();
		for (Node node : nodes.values()) {
			bundles.add(new BundleMetaImpl(node));
		}
		SortUtil sortUtil = new SortUtil(); 
		bundles = sortUtil.resortByDependency(bundles);
		System.out.println("===============================================================");
		for (BundleMeta bundle : bundles) {
			System.out.println(bundle.getSymbolicName());
		}
		System.out.println("===============================================================");
		return bundles;
	}

	/**
	 * Topological sort over bundle names.
	 */
	private class SortUtil {
		private class Edge {
			SortItem from;
			SortItem to;
			
			public String toString() {
				return from + " ->" + to;
			}
		}
		
		private class SortItem {
			BundleMetaImpl bundle;
		
			public String toString() {
				return bundle.getSymbolicName();
			}
		}
		
		/**
		 * Orders the bundles so that each comes after the bundles it depends on.
		 * @param bundles
		 * @return
		 */
		private List<BundleMeta> resortByDependency(List<BundleMeta> bundles) {
			// Every input must be a BundleMetaImpl, which getBundles guarantees.
			List<SortItem> right = new ArrayList();
			for (BundleMeta bundle : bundles) {
				SortItem e = new SortItem();
				e.bundle = (BundleMetaImpl) bundle;
				right.add(e);
			}
			
			// An edge from one item to another means the first depends on the second.
			List<Edge> rs = getEdges(right);
			List<SortItem> left = new ArrayList<SortItem>();
			int round = 0;
			// Each pass moves every item with no remaining outgoing edge to left and deletes the
			// edges that point at it, so an item later in the same pass can move too; with A
			// depending on B, pass 0 moves B and pass 1 moves A.
			while (!right.isEmpty()) {
				// Items in a dependency cycle never lose their edges, so the loop stops after this
				// many passes, and the items still left are not in the result.
				if (round > 999999) {
					System.out.println("Circular dependency found:" + right);
					break;
				}
				Iterator<SortItem> iter = right.iterator();
				while (iter.hasNext()) {	
					SortItem e = iter.next();
					if (log.isDebugEnabled()) {
						log.debug("resort " + e.bundle.getSymbolicName() + "(round " + round + " )");
					}
					boolean found = false;
					for (Edge r : rs) {
						if (r.from == e) {
							found = true;
							break;
						}
					}
					if (!found) {
						left.add(e);
						iter.remove();
						Iterator<Edge> rIter = rs.iterator();
						while (rIter.hasNext()) {
							Edge r = rIter.next();
							if (r.to == e) {
								rIter.remove();
							}
						}
					}
				}
				round ++;
			}
			
			List<BundleMeta> result = new ArrayList<BundleMeta>();
			for (SortItem e : left) {
				result.add(e.bundle);
			}
			return result;
		}
		
		/**
		 * Edges are built by symbolic name, not by version.
		 */
		private List<Edge> getEdges(List<SortItem> es) {
			List<Edge> rs = new ArrayList<Edge>();
			Set<String> duplicate = new HashSet<String>();
			// If two versions share a name, the last one indexed receives all edges for that name.
			Map<String, SortItem> index = new HashMap<String, SortItem>();
			for (SortItem e : es) {
				index.put(e.bundle.node.name, e);
			}
			Iterator<SortItem> iter = es.iterator();
			while (iter.hasNext()) {
				SortItem e = iter.next();
				Set<Node> deps = e.bundle.node.dependencies;
				if (deps != null) {
					for (Description dep : deps) {
						// A Require-Bundle entry and a resolved node with the same name give only
						// one edge.
						String key = e.bundle.node.name + "###" + dep.name;
						if (duplicate.contains(key)) {
							continue;
						}
						duplicate.add(key);
						// Dependencies that are not among the listed bundles produce no edge.
						SortItem ee = index.get(dep.name);
						if (ee != null) {
							Edge r = new Edge();
							r.from = e;
							r.to = ee;
							rs.add(r);
						}
					}
				}
			}
			return rs;
		}
		
	}

	/**
	 * Returns null when the bundle is not in the map; otherwise only resolved nodes are returned.
	 */
	@Override
	public List<BundleMeta> getDependencies(BundleMeta meta) {
    	Description desc = new Description();
    	desc.name = meta.getSymbolicName();
    	desc.version = meta.getVersion();
    	Node node = nodes.get(join(desc));
    	if (node == null) {
    		return null;
    	}
    	Set<Node> dependNodes = node.getDependencies();
    	if (dependNodes == null) {
    		return null;
    	}
    	List<BundleMeta> list = new ArrayList<BundleMeta>();
    	for (Description description : dependNodes) {
    		// Skips the plain Require-Bundle descriptions held in the same set.
    		if (description instanceof Node) {
    			Node depend = (Node) description;
    			list.add(new BundleMetaImpl(depend));
    		}
    	}
		return list;
	}

	/**
	 * Returns the bundles newly installed for meta and its dependencies, dependencies first; a
	 * failed install is printed and left out.
	 */
	@Override
	public List<Bundle> installBundle(BundleMeta meta, BundleContext bundleContext) {
		System.out.println("Installing bundle " + meta.getPath());
		List<Bundle> list = new ArrayList<Bundle>();
		// Recurses through installBundle, so the dependencies of each dependency are installed
		// before it.
		List<Bundle> dependencies = _installDependencies(meta, bundleContext);
		if (dependencies != null) {
			list.addAll(dependencies);
		}
		
		// Matching needs the manifest's version text to equal the framework's Version.toString
		// form exactly.
		Bundle bundle = getBundle(meta, bundleContext);
		if (bundle == null) {
			try {
				File file = meta.getFile();
				InputStream sjis = _createInputStream(file);		
				// The OSGi installBundle contract has the framework close the given stream.
				bundle = bundleContext.installBundle(meta.getPath(), new BufferedInputStream(sjis));
				list.add(bundle);
			} catch (BundleException | IOException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * Returns null when meta is not in the map, so no dependencies are added.
	 */
	private List<Bundle> _installDependencies(BundleMeta meta, BundleContext bundleContext) {
		List<BundleMeta> depends = getDependencies(meta);
		if (depends == null) {
			return null;
		}
		List<Bundle> list = new ArrayList<>();
		for (BundleMeta depend : depends) {
			List<Bundle> installed = installBundle(depend, bundleContext);
			if (installed != null) {
				list.addAll(installed);
			}
		}
		return list;
	}

	private Bundle getBundle(BundleMeta meta, BundleContext bundleContext) {
		for (Bundle bundle : bundleContext.getBundles()) {
			if (meta.getSymbolicName().equals(bundle.getSymbolicName())
				&& bundle.getVersion().toString().equals(meta.getVersion())) {
				return bundle;
			}
		}
		return null;
	}

	/**
	 * Unlike installBundle, installs no dependencies and does not check whether the bundle is
	 * already installed; it uses the framework context held by Activator.
	 */
	@Override
	public void startBundle(String name, String version) {
		BundleMeta meta = getBundle(name, version);
		if (meta == null) {
			return;
		}
		String path = meta.getPath();
		try {
			File file = meta.getFile();
			InputStream sjis = _createInputStream(file);		
			Bundle bundle = Activator.getContext().installBundle(path, new BufferedInputStream(sjis));
			BundleUtil.startBundle(bundle);
		} catch (BundleException | IOException e) {
			e.printStackTrace();
		}
	}
}
