/*
 * Indexes the bundle archives under a root directory and installs them into an OSGi framework in
 * dependency order. rescan walks the tree and turns each readable .jar or .sjar with a
 * Bundle-SymbolicName into a Node keyed by "name:version". It then calls relate, which links each
 * node's Import-Package entries to the nodes whose Export-Package entries satisfy them, through
 * find and in. The public lookups only read that index: getBundles sorts every node so
 * dependencies come first, while installBundle and getDependencies follow the links. Until rescan
 * runs, the nodes and cache maps are empty and lookups find nothing.
 */
package com.belnonex.osgi.repository.v1_0_0.impl;

import com.belnonex.kernel.sjar.SJar;
import com.belnonex.osgi.repository.v1_0_0.BundleMeta;
import com.belnonex.osgi.repository.v1_0_0.Repository;
import com.belnonex.osgi.repository.v1_0_0.activator.Activator;
import com.belnonex.osgi.repository.v1_0_0.manifest.ManifestParser;
import com.belnonex.osgi.repository.v1_0_0.manifest.Version;
import com.belnonex.osgi.repository.v1_0_0.manifest.VersionRange;
import com.belnonex.osgi.util.v1_0_0.BundleUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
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

public class FileSystemRepository implements Repository {
	
	/**
	 * Every scanned bundle, keyed by join(node), e.g. "a.b:1.0.0"; a later file with the same name
	 * and version replaces the earlier one.
	 */
	private Map<String, Node> nodes = new HashMap<String, Node>();
	/**
	 * Resolved imports: maps an import Description, equal by name and version only, to the node
	 * that exports it.
	 */
	private Map<Description, Node> cache = new HashMap<Description, Node>();
	private String rootDir;
	// name, version
	private Map<String, String> filters = null;
	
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
	 * Both maps are cleared first because cache entries point at nodes from the previous scan.
	 * relate must follow scan because it searches the exports of all nodes.
	 */
	public void rescan() {
		nodes.clear();
		cache.clear();
		File file = new File(rootDir);
		scan(file);
		relate();
		
	}
	
	/**
	 * Runs only once every node is known. It adds each exporting node to dependencies, which may
	 * already hold Require-Bundle Descriptions put there by handle.
	 */
	private void relate() {
		Iterator<Node> nodeIt = nodes.values().iterator();
		while (nodeIt.hasNext()) {
			Node n = nodeIt.next();
			Set<Description> imports = n.imports;
			Iterator<Description> importsIt = imports.iterator();
			while (importsIt.hasNext()) {
				Description imp = importsIt.next();
				Node require = find(imp);
				// A bundle never depends on itself, nor on a bundle that already depends on it.
				if (require != null && require != n && !require.dependencies.contains(n)) {
					n.dependencies.add(require);
				} 
			}
			// Imports are dropped once resolved, so Node.getImports returns null after a rescan.
			n.imports = null;
		}
	}
	
	/**
	 * Checks the cache first; otherwise scans every node's exports for one whose name equals the
	 * import name and which passes in(imp.version, exp.version). Returns null when nothing
	 * matches.
	 */
	private Node find(Description imp) {
		Node node = null;
		node = cache.get(imp);
		if (node != null) {
			return node;
		}
		// If filters has an entry for this name whose version the import accepts, the import is
		// left unresolved.
		if (filters != null) {
			String v = filters.get(imp.name);
			if (v != null && in(imp.version, v)){
				return null;
			}
		}
		Iterator<Node> nodeIt = nodes.values().iterator();
		while (nodeIt.hasNext()) {
			Node n = nodeIt.next();
			Set<Description> exports = n.exports;
			Iterator<Description> exportsIt = exports.iterator();
			while (exportsIt.hasNext()) {
				Description exp = exportsIt.next();
				// break leaves only the inner loop, so a later node that also exports a match
				// replaces node and its cache entry; the last match in map order wins.
				if (exp.name.equals(imp.name) && in(imp.version, exp.version)) {
					node = n;
					cache.put(imp, n);
					// A matched export stays, so other imports of the package match it too; repeats of
					// the same import name and version are served from the cache.
					break;
				}
			}
		}
		return node;
	}
	
	/**
	 * Tells whether supply satisfies need. "*" on either side matches, and so does identical text
	 * without parsing, e.g. "1.2" against "1.2". Otherwise need is read as a range and supply as a
	 * single version.
	 */
	private boolean in(String need, String supply) {
		if ("*".equals(need) || "*".equals(supply)) {
			return true;
		}
		if (need.equals(supply)) {
			return true;
		}
		VersionRange vr = VersionRange.parse(need);
		Version v = new Version(supply);
		return vr.isInRange(v);
	}
	
	/**
	 * Depth-first walk; listFiles returns null for directories it cannot list, and those are
	 * skipped. Only files that checkup turns into a node are indexed.
	 */
	private void scan(File file){
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child: children) {
					scan(child);
				}
			}
		} else {
			Node node = checkup(file);
			if (node != null) {
				nodes.put(join(node), node);
			}
		}
	}
	
	/**
	 * Returns null for files not ending in .jar or .sjar, for archives without a manifest and for
	 * those without a Bundle-SymbolicName. The bytes returned by SJar.getContent are parsed here
	 * and also kept on the node for later installs.
	 */
	private Node checkup(File file){
		final File root = new File(rootDir);
		Node node = null;
		if (file.getName().endsWith(".jar") || file.getName().endsWith(".sjar")) {
			JarInputStream jar = null;
			byte[] content = null;
			try {
				InputStream bis = new BufferedInputStream(new FileInputStream(file));
				try{
					content = SJar.getContent(file.getAbsolutePath(),bis);
				}finally{
					bis.close();
				}
				// The second argument turns on signature verification while the entries are read.
				jar = new JarInputStream(new ByteArrayInputStream(content), true);
				Manifest manifest = jar.getManifest();
				if (manifest == null) {
					System.err.println(file+" has no manifest");
					return null;
				}
				Attributes attrs = manifest.getMainAttributes();
				String name = attrs.getValue("Bundle-SymbolicName");
				if (name != null && !name.isEmpty()) {
					node = new Node();
					node.name = name;
					node.version = attrs.getValue("Bundle-Version");
					// Makes the path relative to the root, with forward slashes and a leading dot:
					// root /opt/plugins and file /opt/plugins/lib/a.jar give ./lib/a.jar.
					// BundleMetaImpl.getPath strips the dot again.
					String path = file.getCanonicalPath();
					path = path.substring(root.getCanonicalPath().length(),path.length());
					path = "."+path.replaceAll("\\\\","/");
					node.path = path;
					node.dependencies = new HashSet<Node>();
					node.exports = new HashSet<Description>();
					node.imports = new HashSet<Description>();
					
					node.setContent(content);
					
					// Require-Bundle entries go straight into dependencies as plain Descriptions,
					// not Nodes; getDependencies and the sort code account for that.
					String requireBundle = attrs.getValue("Require-Bundle");
					handle(requireBundle, node.dependencies);
					
					String importPackge = attrs.getValue("Import-Package");
					handle(importPackge, node.imports);
					
					String exportPackage = attrs.getValue("Export-Package");
					handle(exportPackage, node.exports);
				} else {
					return null;
				}
			} catch (IOException e) {
				System.err.println("Error processing "+file);
				e.printStackTrace();
			} finally {
				if ( jar != null ) { 
					try { 
						jar.close(); 
					} catch ( IOException e ) { 
						e.printStackTrace(); 
					} 
				}
			}
		} 
		return node;
	}

	/**
	 * Adds one Description per header clause to set. Only the first path of a clause is used, a
	 * missing version attribute becomes "*", and a resolution:=optional directive is kept in ext.
	 * The raw Set lets one method fill both Set<Description> and Set<Node>. Since equality ignores
	 * ext, a later clause with the same name and version is not added.
	 */
	@SuppressWarnings("unchecked")
	private void handle(String source, Set set) {
		if (source == null || source.isEmpty()) {
			return;
		}
		List<ManifestParser.ParsedHeaderClause> header = ManifestParser.parseStandardHeader(source);
		Iterator<ManifestParser.ParsedHeaderClause> it = header.iterator();
		while (it.hasNext()) {
			ManifestParser.ParsedHeaderClause clause =  it.next();
			Description desc = new Description();
			List<String> path = clause.m_paths;
			if (path == null || path.size() == 0) {
				continue;
			}
			desc.name = path.get(0);
			Map<String, Object> attrs = clause.m_attrs;
			if (attrs == null || attrs.size() == 0) {
				desc.version = "*";
			} else {
				String version = (String)attrs.get("version");
				if (version == null) {
					desc.version = "*";
				} else {
					desc.version = version;
				}
			}
			Map<String, String> dirs = clause.m_dirs;
			if (dirs != null) {
				if ("optional".equals(dirs.get("resolution"))) {
					desc.ext.put("resolution", "optional");
				}
			}
			set.add(desc);
		}
	}

	
	/**
	 * Builds the index key: name a.b with version 1.0.0 gives "a.b:1.0.0", and a null version
	 * gives "a.b:null". Lookups therefore need the exact Bundle-Version text.
	 */
	private String join(Description desc) {
		return desc.name+":"+desc.version;
	}
	
	/**
	 * Name and version of a bundle or package reference; ext carries extra directives.
	 */
	public class Description {
		String name;
		String version;
		Map<String, String> ext = new HashMap<String, String>();
		public String toString() {
			return name + "(" + version+")";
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
		/**
		 * Hash and equality use name and version only; hashCode throws if the name is null.
		 */
		public int hashCode() {
			int result = 17;
			result = 37*result+name.hashCode();
			result = 37*result+Objects.hashCode(version);
			return result;
		}
		public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			}
			if (!(obj instanceof Description)) {
				return false;
			}
			Description desc = (Description)obj;
			if (name.equals(desc.name) && Objects.equals(version, desc.version)) {
				return true;
			} else {
				return false;
			}
		}
		
	}
	
	
	/**
	 * A scanned bundle. Because it inherits Description's equals and hashCode, two nodes with the
	 * same name and version are equal, and a node equals a plain Description with the same pair.
	 */
	public class Node extends Description {
		String path;
		Set<Node> dependencies;
		Set<Description> exports;
		Set<Description> imports;
		byte[] content;
		public byte[] getContent() {
			return content;
		}
		public void setContent(byte[] content) {
			this.content = content;
		}
		public String getPath() {
			return path;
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
	}
	
	
	/**
	 * Exposes a node through BundleMeta. Reads and writes go to the node itself, so setContent
	 * changes the bytes that later installs use.
	 */
	public class BundleMetaImpl implements BundleMeta {
		private Node node;
		public BundleMetaImpl(Node node) {
			this.node = node;
		}
		/**
		 * Appends the node path, minus its leading dot, to rootDir. rootDir /opt/plugins with
		 * ./lib/a.jar gives file:/opt/plugins/lib/a.jar, while a root such as C:/p gets an added
		 * slash: file:/C:/p/lib/a.jar.
		 */
		public String getPath() {
			if(FileSystemRepository.this.rootDir.startsWith("/")) {
				return "file:"+FileSystemRepository.this.rootDir + node.getPath().substring(1);
			} else {
				return "file:/"+FileSystemRepository.this.rootDir + node.getPath().substring(1);
			}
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
		public byte[] getContent() {
			return node.getContent();
		}
		@Override
		public void setContent(byte[] bytes) {
			node.setContent(bytes);
		}
	}


	/**
	 * Exact key lookup on the name and version text, with no range matching.
	 */
	public BundleMeta getBundle(String symbolicName,
			String version) {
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
	 * Returns every indexed bundle, ordered by SortUtil so each comes after the bundles it depends
	 * on; the names are also printed to standard output.
	 */
	@Override
	public List<BundleMeta> getBundles() {
		List<BundleMeta> bundles = new ArrayList<BundleMeta>();
		for (Node node: nodes.values()) {
			bundles.add(new BundleMetaImpl(node));
		}
		
		SortUtil sortUtil = new SortUtil();
		bundles = sortUtil.resortByDependency(bundles);
		
		System.out.println("===============================================================");
		for (BundleMeta bundle:bundles){
			System.out.println(bundle.getSymbolicName());
		}
		System.out.println("===============================================================");
		return bundles;
	}

	/**
	 * Returns null when the bundle is not indexed. Otherwise it returns only the Node entries that
	 * relate added, skipping Require-Bundle Descriptions.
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
		for (Description description: dependNodes) {
			if (description instanceof Node) {
				Node depend = (Node)description;
				list.add(new BundleMetaImpl(depend));
			}
		}
		return list;
	}
	
	/**
	 * Installs meta's dependencies first, depth-first, then meta itself unless the framework
	 * already has a bundle with its name and version. The returned list holds only bundles
	 * installed by this call. A BundleException is printed, and that bundle is left out of the
	 * list.
	 */
	@Override
	public List<Bundle> installBundle(BundleMeta meta, BundleContext bundleContext) {
		List<Bundle> list = new ArrayList<Bundle>();
		List<Bundle> dependencies = _installDependencies(meta, bundleContext);
		if (dependencies != null) {
			list.addAll(dependencies);
		}
		Bundle bundle = getBundle(meta, bundleContext);
		if (bundle != null) {
			return list;
		} else {
			try {
				System.out.println("Installed bundle "+meta.getPath());
				byte[] content = meta.getContent();
				// The location is the file: path from getPath, but the bytes come from memory
				// rather than from that location.
				bundle = bundleContext.installBundle(meta.getPath(),new ByteArrayInputStream(content));
				list.add(bundle);
			} catch (BundleException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * Returns null when meta is not indexed, which installBundle treats the same as having no
	 * dependencies.
	 */
	private List<Bundle> _installDependencies(BundleMeta meta,
			BundleContext bundleContext) {
		List<BundleMeta> depends = getDependencies(meta);
		if (depends == null) {
			return null;
		}
		List<Bundle> list = new ArrayList<Bundle>();
		for (BundleMeta depend:depends) {
			List<Bundle> installed = installBundle(depend,bundleContext);
			if (installed != null) {
				list.addAll(installed);
			}
		}
		return list;
	}
	
	/**
	 * Matches on symbolic name and on the framework's Version.toString text, so the manifest's
	 * Bundle-Version must be written in that same form to count as installed.
	 */
	private Bundle getBundle(BundleMeta meta,BundleContext bundleContext) {
		Bundle[] bundles = bundleContext.getBundles();
		for (Bundle bundle:bundles){
			if (meta.getSymbolicName().equals(bundle.getSymbolicName())
					&& bundle.getVersion().toString().equals(meta.getVersion())) {
				return bundle;
			}
		}
		return null;
	}

	/**
	 * Installs the named bundle from its stored bytes through the activator's context and passes
	 * it to BundleUtil.startBundle; its dependencies are not installed first. An unknown name or
	 * version returns quietly.
	 */
	@Override
	public void startBundle(String name, String version) {
		BundleMeta meta = getBundle(name,version);
		if (meta == null) {
			return;
		}
		String path = meta.getPath();
		try {
			Bundle bundle = Activator.getContext().installBundle(path,new ByteArrayInputStream(meta.getContent()));
			BundleUtil.startBundle(bundle);
		} catch (BundleException e) {
			e.printStackTrace(); 
		}
	}
	
	/**
	 * Orders bundles so each comes after the bundles it depends on, directly or through other
	 * nodes.
	 */
	private class SortUtil {
		private class SortItem {
			BundleMetaImpl bundle;
			public String toString() {
				return bundle.getSymbolicName();
			}
		}
		
		private class Edge {
			SortItem from;
			SortItem to;
			public String toString() {
				return from+" ->" + to;
			}
		}
		
		/**
		 * Repeatedly moves every item that has no outgoing edge into left and deletes the edges
		 * pointing at it. Example: with A depending on B and input [A, B], round 0 skips A, moves
		 * B and deletes A->B; round 1 moves A, giving [B, A]. Items that never lose their edges
		 * keep the loop running until the round limit; they are then printed and left out of the
		 * result.
		 */
		private List<BundleMeta> resortByDependency(List<BundleMeta> bundles) {
			List<BundleMeta> result = bundles;
			List<SortItem> right = new ArrayList<SortItem>();
			for (BundleMeta bundle:bundles) {
				SortItem e = new SortItem();
				// The cast needs the list to hold BundleMetaImpl instances, which getBundles
				// supplies.
				e.bundle = (BundleMetaImpl)bundle;
				right.add(e);
			}
			
			List<Edge> rs = getEdges(right);
			List<SortItem> left = new ArrayList<SortItem>();
			int round = 0;
			while(!right.isEmpty()) {
				if (round > 999999) {
					System.out.println("Circular dependency found:"+ right);
					break;
				}
				Iterator<SortItem> iter = right.iterator();
				while(iter.hasNext()) {
					SortItem e = iter.next();
					boolean found = false;
					for (Edge r:rs) {
						if (r.from == e) {
							found = true;
							break;
						}
					}
					if (!found) {
						left.add(e);
						iter.remove();
						Iterator<Edge> rIter = rs.iterator();
						while(rIter.hasNext()) {
							Edge r = rIter.next();
							if (r.to == e) {
								rIter.remove();
							}
						}
					}
				}
				round ++;
			}
			result = new ArrayList<BundleMeta>();
			for (SortItem e:left) {
				result.add(e.bundle);
			}
			return result;
		}
		
		/**
		 * Adds an edge from e to ee whenever e depends on ee, checking every ordered pair, so n
		 * items cost n*(n-1) checks.
		 */
		private List<Edge> getEdges(List<SortItem> es) {
			List<Edge> rs = new ArrayList<Edge>();
			for (SortItem e:es) {
				for (SortItem ee:es) {
					if (e == ee) {
						continue;
					}
					if (isDependent(e.bundle, ee.bundle)) {
						Edge r = new Edge();
						r.from = e;
						r.to = ee;
						rs.add(r);
					}
				}
			}
			return rs;
		}
		
		private boolean isDependent(BundleMetaImpl m1, BundleMetaImpl m2) {
			return isDependent(m1.node, m2.node, 0);
		}
		
		/**
		 * Returns true when some dependency of n1 has n2's name and passes in(n2.getVersion(),
		 * desc.getVersion()). Otherwise it follows each dependency through find and asks the same
		 * question of the node found.
		 */
		private boolean isDependent(Node n1, Node n2, int level) {
			Set<Node> dependencies = n1.getDependencies();
			boolean b = false;
			for (Description desc:dependencies) {
				if (desc.getName().equals(n2.getName()) && in(n2.getVersion(),desc.getVersion())) {
					b = true;
					break;
				}
				Node depNode = find(desc);
				if (depNode != null) {
					b = b  || isDependent(depNode, n2, level+1);
				}
			}
			return b;
		}
	}
}
