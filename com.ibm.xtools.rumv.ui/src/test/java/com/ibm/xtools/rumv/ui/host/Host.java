/*
 * The host of the plug-in for the example and the tests: Eclipse 4.31 booted from the class path
 * by Apache Felix Atomos, which makes every bundle jar (and the plug-in's and the stubs' classes
 * folders) a bundle. It starts every bundle, so the plug-in's activator runs and its plugin.xml is
 * read, opens each folder of the workspace as a project, and runs a workbench on a thread of its own.
 */
package com.ibm.xtools.rumv.ui.host;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ibm.xtools.uml.navigator.factory.UMLNavigatorConstants;
import com.ibm.xtools.uml.navigator.factory.UMLNavigatorWrapperFactory;

import org.apache.felix.atomos.Atomos;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.PerformChangeOperation;
import org.eclipse.ltk.core.refactoring.Refactoring;
import org.eclipse.ltk.core.refactoring.RefactoringCore;
import org.eclipse.ltk.core.refactoring.RefactoringDescriptor;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.resource.MoveResourcesDescriptor;
import org.eclipse.ltk.core.refactoring.resource.RenameResourceDescriptor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.ide.IDE;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.framework.wiring.BundleWire;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.framework.wiring.FrameworkWiring;

public final class Host {

	/** Symbolic names that the Eclipse bundles require of jars that Maven Central serves without any. */
	private static final Map<String, String> SYMBOLIC_NAMES = Map.of("batik-css", "org.apache.batik.css", //$NON-NLS-1$ //$NON-NLS-2$
			"xml-apis-ext", "org.w3c.css.sac"); //$NON-NLS-1$ //$NON-NLS-2$

	/** A jar's name: its artifact, then the numeric start of its version. */
	private static final Pattern JAR_NAME = Pattern.compile("(.+?)-(\\d+(?:\\.\\d+){0,2}).*\\.jar"); //$NON-NLS-1$

	private static Framework framework;

	private static Display display;

	private static Thread workbench;

	/**
	 * Boots the host once per process on the given workspace folder; later calls return at once.
	 */
	public static synchronized void boot(Path workspace) throws Exception {
		if (framework != null) {
			return;
		}
		Files.createDirectories(Path.of(System.getProperty("swt.library.path"))); //$NON-NLS-1$
		Map<String, String> properties = new HashMap<String, String>();
		properties.put(Constants.FRAMEWORK_STORAGE, workspace.resolve(".metadata/.osgi").toString()); //$NON-NLS-1$
		properties.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		properties.put("osgi.instance.area", workspace.toUri().toString()); //$NON-NLS-1$
		properties.put("eclipse.ignoreApp", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		properties.put(Atomos.ATOMOS_CONTENT_START, "false"); //$NON-NLS-1$
		framework = Atomos.newAtomos(Host::headers).newFramework(properties);
		framework.start();
		framework.adapt(FrameworkWiring.class).resolveBundles(null);
		startBundles(framework.getBundleContext());
		openProjects(workspace);
		startWorkbench(framework.getBundleContext());
	}

	/** Providers before their users, as the wiring says; core runtime's own providers first. */
	private static void startBundles(BundleContext context) throws Exception {
		Set<Bundle> seen = new HashSet<Bundle>();
		List<Bundle> order = new ArrayList<Bundle>();
		for (String name : List.of("org.eclipse.equinox.common", "org.apache.felix.scr", //$NON-NLS-1$ //$NON-NLS-2$
				"org.eclipse.equinox.event", "org.eclipse.core.runtime")) { //$NON-NLS-1$ //$NON-NLS-2$
			for (Bundle bundle : context.getBundles()) {
				if (name.equals(bundle.getSymbolicName())) {
					addWithProviders(bundle, seen, order);
				}
			}
		}
		for (Bundle bundle : context.getBundles()) {
			addWithProviders(bundle, seen, order);
		}
		for (Bundle bundle : order) {
			BundleRevision revision = bundle.adapt(BundleRevision.class);
			// lazy bundles wait in STARTING for a class load that never comes: the application class
			// loader serves every class, so every bundle is started eagerly
			if (bundle.getState() != Bundle.INSTALLED
					&& (revision.getTypes() & BundleRevision.TYPE_FRAGMENT) == 0) {
				bundle.start();
			}
		}
		for (Bundle bundle : context.getBundles()) {
			if ("com.ibm.xtools.rumv.ui".equals(bundle.getSymbolicName()) //$NON-NLS-1$
					&& bundle.getState() != Bundle.ACTIVE) {
				throw new IllegalStateException("the plug-in did not start: " + bundle.getState()); //$NON-NLS-1$
			}
		}
	}

	private static void addWithProviders(Bundle bundle, Set<Bundle> seen, List<Bundle> order) {
		if (seen.add(bundle)) {
			BundleWiring wiring = bundle.adapt(BundleWiring.class);
			if (wiring != null) {
				for (BundleWire wire : wiring.getRequiredWires(null)) {
					addWithProviders(wire.getProviderWiring().getBundle(), seen, order);
				}
			}
			order.add(bundle);
		}
	}

	private static void openProjects(Path workspace) throws Exception {
		try (var folders = Files.list(workspace)) {
			for (Path folder : (Iterable<Path>) folders::iterator) {
				String name = folder.getFileName().toString();
				if (Files.isDirectory(folder) && !name.startsWith(".")) { //$NON-NLS-1$
					IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
					if (!project.exists()) {
						project.create(null);
					}
					project.open(null);
					project.refreshLocal(IResource.DEPTH_INFINITE, null);
				}
			}
		}
	}

	private static void startWorkbench(BundleContext context) throws Exception {
		Map<String, Object> arguments = Map.of(IApplicationContext.APPLICATION_ARGS, new String[0]);
		context.registerService(IApplicationContext.class.getName(),
				Proxy.newProxyInstance(Host.class.getClassLoader(), new Class<?>[] {IApplicationContext.class},
						(proxy, method, args) -> switch (method.getName()) {
							case "getArguments" -> arguments; //$NON-NLS-1$
							case "hashCode" -> System.identityHashCode(proxy); //$NON-NLS-1$
							case "equals" -> proxy == args[0]; //$NON-NLS-1$
							default -> null;
						}),
				new Hashtable<String, Object>());
		CountDownLatch started = new CountDownLatch(1);
		workbench = new Thread(() -> {
			display = PlatformUI.createDisplay();
			PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
				public void initialize(IWorkbenchConfigurer configurer) {
					super.initialize(configurer);
					configurer.setSaveAndRestore(false);
					IDE.registerAdapters();
				}

				public String getInitialWindowPerspectiveId() {
					return "org.eclipse.ui.resourcePerspective"; //$NON-NLS-1$
				}

				public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
					return new WorkbenchWindowAdvisor(configurer) {
					};
				}

				public void postStartup() {
					started.countDown();
				}
			});
			display.dispose();
		}, "workbench"); //$NON-NLS-1$
		workbench.start();
		if (!started.await(120, TimeUnit.SECONDS)) {
			throw new IllegalStateException("the workbench did not start"); //$NON-NLS-1$
		}
	}

	/**
	 * Runs the task on the workbench's UI thread and returns what it returns.
	 */
	public static <T> T ui(Callable<T> task) throws Exception {
		Object[] result = new Object[1];
		Exception[] failure = new Exception[1];
		display.syncExec(() -> {
			try {
				result[0] = task.call();
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null) {
			throw failure[0];
		}
		return (T) result[0];
	}

	/**
	 * The navigator's part for the plug-in's content (call on the UI thread): a tree in a new shell,
	 * whose input is the workspace root and whose root node is the project's diagram folder, the
	 * trigger point of the plug-in's navigator content. The content and label providers are made from
	 * the plug-in's navigatorContent extension, and the folder's children come from them.
	 */
	public static TreeViewer navigator(IProject project) throws CoreException {
		IConfigurationElement content = Arrays.stream(Platform.getExtensionRegistry()
				.getConfigurationElementsFor("org.eclipse.ui.navigator.navigatorContent")) //$NON-NLS-1$
				.filter(element -> "com.ibm.xtools.rumv.ui.navigatorContent".equals(element.getAttribute("id"))) //$NON-NLS-1$ //$NON-NLS-2$
				.findFirst().get();
		ITreeContentProvider provider = (ITreeContentProvider) content.createExecutableExtension("contentProvider"); //$NON-NLS-1$
		Object folder = UMLNavigatorWrapperFactory.getInstance().getFolderElementForProject(project,
				UMLNavigatorConstants.DIAGRAMS_FOLDER);
		TreeViewer viewer = new TreeViewer(new Shell(display));
		viewer.setLabelProvider((ILabelProvider) content.createExecutableExtension("labelProvider")); //$NON-NLS-1$
		viewer.setContentProvider(new ITreeContentProvider() {
			public Object[] getElements(Object input) {
				return new Object[] {folder};
			}

			public Object[] getChildren(Object element) {
				return provider.getChildren(element);
			}

			public Object getParent(Object element) {
				return provider.getParent(element);
			}

			public boolean hasChildren(Object element) {
				return provider.hasChildren(element);
			}

			public void inputChanged(Viewer v, Object oldInput, Object newInput) {
				provider.inputChanged(v, oldInput, newInput);
			}

			public void dispose() {
				provider.dispose();
			}
		});
		viewer.setInput(ResourcesPlugin.getWorkspace().getRoot());
		viewer.expandAll();
		return viewer;
	}

	/** An LTK rename of the resource at the path, with or without reference updates. */
	public static RefactoringDescriptor rename(String path, String newName, boolean updateReferences) {
		RenameResourceDescriptor rename = (RenameResourceDescriptor) RefactoringCore
				.getRefactoringContribution(RenameResourceDescriptor.ID).createDescriptor();
		rename.setResourcePath(IPath.fromOSString(path));
		rename.setNewName(newName);
		rename.setUpdateReferences(updateReferences);
		return rename;
	}

	/** An LTK move of the resources at the paths into the container at the destination path. */
	public static RefactoringDescriptor move(List<String> paths, String destination) {
		MoveResourcesDescriptor move = (MoveResourcesDescriptor) RefactoringCore
				.getRefactoringContribution(MoveResourcesDescriptor.ID).createDescriptor();
		move.setResourcePathsToMove(paths.stream().map(IPath::fromOSString).toArray(IPath[]::new));
		move.setDestinationPath(IPath.fromOSString(destination));
		move.setUpdateReferences(true);
		return move;
	}

	/**
	 * Creates the refactoring, checks its conditions into the status, and returns its change, whose
	 * participants' changes come from the plug-ins' extensions.
	 */
	public static Change createChange(RefactoringDescriptor descriptor, RefactoringStatus status) throws CoreException {
		Refactoring refactoring = descriptor.createRefactoring(status);
		status.merge(refactoring.checkAllConditions(new NullProgressMonitor()));
		return refactoring.createChange(new NullProgressMonitor());
	}

	/** Validates and performs the change, as the refactoring wizard does. */
	public static PerformChangeOperation perform(Change change) throws CoreException {
		PerformChangeOperation perform = new PerformChangeOperation(change);
		ResourcesPlugin.getWorkspace().run(perform, new NullProgressMonitor());
		return perform;
	}

	/**
	 * The active workbench part (call on the UI thread), made to select the given elements, as the
	 * navigator holding them would.
	 */
	public static IWorkbenchPart activePartSelecting(Object... elements) {
		IWorkbenchPart part = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActivePart();
		part.getSite().setSelectionProvider(new ISelectionProvider() {
			public ISelection getSelection() {
				return new StructuredSelection(elements);
			}

			public void setSelection(ISelection ignored) {
			}

			public void addSelectionChangedListener(ISelectionChangedListener listener) {
			}

			public void removeSelectionChangedListener(ISelectionChangedListener listener) {
			}
		});
		return part;
	}

	/**
	 * Closes the workbench, saves the workspace and stops the framework.
	 */
	public static synchronized void shutdown() throws Exception {
		if (framework == null) {
			return;
		}
		if (display != null) {
			ui(() -> PlatformUI.getWorkbench().close());
			workbench.join(60_000);
		}
		ResourcesPlugin.getWorkspace().save(true, null);
		framework.stop();
		framework.waitForStop(60_000);
		framework = null;
	}

	/**
	 * Atomos' header provider: a jar without bundle headers exports all its packages under a
	 * symbolic name, and commons-jxpath's imports of optional libraries become optional.
	 */
	private static Optional<Map<String, String>> headers(String location, Map<String, String> headers) {
		File jar = new File(location.substring(location.indexOf(':') + 1));
		String name = jar.getName();
		if (!name.endsWith(".jar")) { //$NON-NLS-1$
			return Optional.empty();
		}
		Map<String, String> result = new HashMap<String, String>(headers);
		if (name.startsWith("commons-jxpath-")) { //$NON-NLS-1$
			result.put(Constants.IMPORT_PACKAGE, headers.get(Constants.IMPORT_PACKAGE)
					.replaceAll("(?<=^|,)((?!org\\.apache\\.commons\\.jxpath)[\\w.]+)(?=,|$)", "$1;resolution:=optional")); //$NON-NLS-1$ //$NON-NLS-2$
			return Optional.of(result);
		}
		if (headers.containsKey(Constants.BUNDLE_SYMBOLICNAME)) {
			return Optional.empty();
		}
		Matcher parts = JAR_NAME.matcher(name);
		if (!parts.matches()) {
			return Optional.empty();
		}
		String artifact = parts.group(1);
		String version = parts.group(2);
		result.put(Constants.BUNDLE_MANIFESTVERSION, "2"); //$NON-NLS-1$
		result.put(Constants.BUNDLE_SYMBOLICNAME, SYMBOLIC_NAMES.getOrDefault(artifact, artifact));
		result.put(Constants.BUNDLE_VERSION, version);
		Set<String> packages = new LinkedHashSet<String>();
		try (JarFile file = new JarFile(jar)) {
			file.stream().map(entry -> entry.getName())
					.filter(entry -> entry.endsWith(".class") && entry.indexOf('/') > 0 && !entry.startsWith("META-INF")) //$NON-NLS-1$ //$NON-NLS-2$
					.forEach(entry -> packages.add(entry.substring(0, entry.lastIndexOf('/')).replace('/', '.')
							+ ";version=\"" + version + "\"")); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Exception e) {
			return Optional.empty();
		}
		if (!packages.isEmpty()) {
			result.put(Constants.EXPORT_PACKAGE, String.join(",", packages)); //$NON-NLS-1$
		}
		return Optional.of(result);
	}
}
