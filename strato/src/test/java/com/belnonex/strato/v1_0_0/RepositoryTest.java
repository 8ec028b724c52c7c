/*
 * Writes manifest-only jars that declare a name, a version, imports and exports into a temporary
 * directory. It then rescans a FileSystemRepository over that directory and checks the bundle
 * order and dependency links it derives from package imports and exports.
 */
package com.belnonex.strato.v1_0_0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belnonex.osgi.repository.v1_0_0.BundleMeta;
import com.belnonex.osgi.repository.v1_0_0.impl.FileSystemRepository;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Test;

public class RepositoryTest {

	private static void bundle(File dir, String name, String imports, String exports) throws Exception {
		bundle(dir, name, "1.0.0", imports, exports);
	}

	/**
	 * A null version, import or export leaves that header out of the manifest.
	 */
	private static void bundle(File dir, String name, String version, String imports, String exports) throws Exception {
		Manifest manifest = new Manifest();
		Attributes attrs = manifest.getMainAttributes();
		attrs.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		attrs.putValue("Bundle-SymbolicName", name);
		if (version != null) {
			attrs.putValue("Bundle-Version", version);
		}
		if (imports != null) {
			attrs.putValue("Import-Package", imports);
		}
		if (exports != null) {
			attrs.putValue("Export-Package", exports);
		}
		// The jar holds nothing but the manifest, which is written when the stream closes here.
		new JarOutputStream(new FileOutputStream(new File(dir, name + ".jar")), manifest).close();
	}

	@Test
	public void bundlesAreOrderedByTheirDependencies() throws Exception {
		File dir = Files.createTempDirectory("repository").toFile();
		// alpha imports p.mid within a version range and also p.zeta, so it must follow both mid
		// and zeta.
		bundle(dir, "alpha", "p.mid;version=\"[1.0,2)\",p.zeta", null);
		// The import of p.zeta is marked optional, yet the first edge checked still requires zeta
		// before mid.
		bundle(dir, "mid", "p.zeta;resolution:=optional", "p.mid;version=\"1.0\"");
		// No bundle here exports org.osgi.framework, yet zeta is still counted among the five.
		bundle(dir, "zeta", "org.osgi.framework", "p.zeta");
		new File(dir, "sub").mkdir();
		// omega sits in a subdirectory and is still found; it imports p.alpha, which beta exports,
		// not the alpha bundle.
		bundle(new File(dir, "sub"), "omega", "p.alpha", null);
		bundle(dir, "beta", null, "p.alpha;uses:=\"p.mid,p.zeta\"");
		FileSystemRepository repository = new FileSystemRepository(dir.getPath());
		repository.rescan();
		List<String> names = new ArrayList<>();
		for (BundleMeta meta : repository.getBundles()) {
			names.add(meta.getSymbolicName());
		}
		assertEquals(5, names.size());
		// Each pair names an exporter and then its importer, and the exporter must come first; on
		// failure the message shows the whole order.
		for (String[] edge : Arrays.asList(new String[] { "zeta", "mid" }, new String[] { "mid", "alpha" }, new String[] { "zeta", "alpha" },
				new String[] { "beta", "omega" })) {
			assertEquals(names.toString(), true, names.indexOf(edge[0]) < names.indexOf(edge[1]));
		}
	}

	@Test
	public void noBundleDependsOnItselfOrOnABundleThatDependsOnIt() throws Exception {
		File dir = Files.createTempDirectory("repository").toFile();
		// self imports its own package, and no link from self to itself may appear.
		bundle(dir, "self", "p.self", "p.self");
		bundle(dir, "ping", "p.pong,p.bare", "p.ping");
		// ping and pong import each other, forming a cycle.
		bundle(dir, "pong", "p.ping", "p.pong");
		// bare has no version and no imports and exports p.bare, which ping imports.
		bundle(dir, "bare", null, null, "p.bare");
		FileSystemRepository repository = new FileSystemRepository(dir.getPath());
		repository.rescan();
		List<String> links = new ArrayList<>();
		for (BundleMeta meta : repository.getBundles()) {
			for (BundleMeta depend : repository.getDependencies(meta)) {
				links.add(meta.getSymbolicName() + ">" + depend.getSymbolicName());
			}
		}
		// Two links in all: one direction of the ping-pong cycle, and by the imports above the
		// other is ping's link to bare.
		assertEquals(links.toString(), 2, links.size());
		assertTrue(links.toString(), links.contains("ping>pong") || links.contains("pong>ping"));
	}
}
