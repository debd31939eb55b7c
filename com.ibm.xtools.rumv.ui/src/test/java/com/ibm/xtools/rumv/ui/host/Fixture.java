/*
 * What the tests share (as a JUnit extension): the host booted once on a fresh workspace, model and
 * diagram files written into it, and the shared editing domain emptied after each test.
 */
package com.ibm.xtools.rumv.ui.host;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.gmf.runtime.emf.core.util.ResourceUtil;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.RefactoringDescriptor;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

public final class Fixture implements BeforeAllCallback, AfterEachCallback {

	private static final Path WORKSPACE = Path.of("target/test-workspace").toAbsolutePath(); //$NON-NLS-1$

	private static boolean booted;

	public void beforeAll(ExtensionContext context) throws Exception {
		boot();
	}

	public void afterEach(ExtensionContext context) {
		closeAll();
	}

	private static synchronized void boot() throws Exception {
		if (!booted) {
			if (Files.exists(WORKSPACE)) {
				try (var paths = Files.walk(WORKSPACE)) {
					paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
				}
			}
			Files.createDirectories(WORKSPACE);
			Host.boot(WORKSPACE);
			booted = true;
		}
	}

	/** The file at the workspace path. */
	public static IFile at(String path) {
		return ResourcesPlugin.getWorkspace().getRoot().getFile(IPath.fromOSString(path));
	}

	/** Writes the file at the workspace path, making its project and folders as needed. */
	public static IFile file(String path, String content) throws CoreException {
		IFile file = at(path);
		create(file.getParent());
		ByteArrayInputStream stream = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
		if (file.exists()) {
			file.setContents(stream, true, false, null);
		} else {
			file.create(stream, true, null);
		}
		return file;
	}

	private static void create(IContainer container) throws CoreException {
		if (container instanceof IProject && !container.exists()) {
			((IProject) container).create(null);
			((IProject) container).open(null);
		} else if (container instanceof IFolder && !container.exists()) {
			create(container.getParent());
			((IFolder) container).create(true, true, null);
		}
	}

	/** A UML model with one class, whose attributes are typed by the classes at the hrefs. */
	public static String model(String id, String... hrefs) {
		StringBuilder model = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" //$NON-NLS-1$
				+ "<uml:Model xmi:version=\"2.0\" xmlns:xmi=\"http://www.omg.org/XMI\" xmlns:uml=\"http://www.eclipse.org/uml2/5.0.0/UML\" xmi:id=\"_" //$NON-NLS-1$
				+ id + "\" name=\"" + id + "\">\n  <packagedElement xmi:type=\"uml:Class\" xmi:id=\"_" + id + "C\" name=\"" + id + "C\">\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		for (int i = 0; i < hrefs.length; i++) {
			model.append("    <ownedAttribute xmi:id=\"_" + id + i + "\" name=\"a" + i + "\">\n      <type xmi:type=\"uml:Class\" href=\"" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ hrefs[i] + "\"/>\n    </ownedAttribute>\n"); //$NON-NLS-1$
		}
		return model.append("  </packagedElement>\n</uml:Model>\n").toString(); //$NON-NLS-1$
	}

	/** A notation diagram of the given name. */
	public static String diagram(String id) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<notation:Diagram xmi:version=\"2.0\" xmlns:xmi=\"http://www.omg.org/XMI\" " //$NON-NLS-1$
				+ "xmlns:notation=\"http://www.eclipse.org/gmf/runtime/1.0.1/notation\" xmi:id=\"_" + id + "\" type=\"Freeform\" name=\"" + id + "\"/>\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** The first change of the type in the change tree, or null. */
	public static <T> T find(Change change, Class<T> type) {
		if (type.isInstance(change)) {
			return type.cast(change);
		}
		if (change instanceof CompositeChange) {
			for (Change child : ((CompositeChange) change).getChildren()) {
				T found = find(child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The change that the refactoring of the descriptor makes, its conditions checked to be OK. */
	public static Change change(RefactoringDescriptor descriptor) throws CoreException {
		RefactoringStatus status = new RefactoringStatus();
		Change change = Host.createChange(descriptor, status);
		if (!status.isOK()) {
			throw new IllegalStateException(status.toString());
		}
		return change;
	}

	public static String text(IFile file) throws Exception {
		return Files.readString(file.getLocation().toFile().toPath());
	}

	/** Loads a model into the shared editing domain, as an editor opening it does. */
	public static Resource open(IFile file) {
		return ResourceUtil.getResourceSet().getResource(URI.createPlatformResourceURI(file.getFullPath().toString(), true), true);
	}

	/** Unloads every model of the shared editing domain, as closing all editors does. */
	public static void closeAll() {
		for (Resource resource : ResourceUtil.getResourceSet().getResources()) {
			resource.unload();
		}
		ResourceUtil.getResourceSet().getResources().clear();
	}
}
