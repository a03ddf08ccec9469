// Stand-in for the designer's OSGi runtime: a bundle is a class path root whose META-INF/MANIFEST.MF names its
// Bundle-SymbolicName; it answers getSymbolicName, getEntryPaths and getEntry.
package org.eclipse.core.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.osgi.framework.Bundle;

public final class Platform {

	private Platform() {
	}

	/** The bundle of that symbolic name on the class path, or null. */
	public static Bundle getBundle(String symbolicName) {
		try {
			Enumeration<URL> manifests = Platform.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
			while (manifests.hasMoreElements()) {
				URL url = manifests.nextElement();
				String name;
				try (InputStream in = url.openStream()) {
					name = new Manifest(in).getMainAttributes().getValue("Bundle-SymbolicName");
				}
				if (name != null && name.split(";")[0].trim().equals(symbolicName)) {
					URI uri = url.toURI();
					if ("jar".equals(uri.getScheme())) {
						try {
							FileSystems.newFileSystem(uri, Map.of());
						} catch (FileSystemAlreadyExistsException e) {
							// opened by an earlier look-up
						}
					}
					return bundle(symbolicName, Path.of(uri).getParent().getParent());
				}
			}
			return null;
		} catch (IOException | URISyntaxException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Bundle bundle(String symbolicName, Path root) {
		return (Bundle) Proxy.newProxyInstance(Bundle.class.getClassLoader(), new Class<?>[] { Bundle.class },
				(proxy, method, args) -> switch (method.getName()) {
				case "getSymbolicName", "toString" -> symbolicName;
				case "getEntry" -> Files.exists(root.resolve((String) args[0])) ? root.resolve((String) args[0]).toUri().toURL() : null;
				case "getEntryPaths" -> entryPaths(root, (String) args[0]);
				default -> throw new UnsupportedOperationException(method.getName());
				});
	}

	/** The paths of the entries right under a folder of the bundle, folders ending with "/"; null for no folder. */
	private static Enumeration<String> entryPaths(Path root, String path) throws IOException {
		Path folder = root.resolve(path);
		if (!Files.isDirectory(folder)) {
			return null;
		}
		String prefix = path.isEmpty() || path.endsWith("/") ? path : path + "/";
		List<String> paths = new ArrayList<>();
		try (Stream<Path> children = Files.list(folder)) {
			children.forEach(child -> paths.add(prefix + child.getFileName()
					+ (Files.isDirectory(child) ? "/" : "")));
		}
		return Collections.enumeration(paths);
	}
}
