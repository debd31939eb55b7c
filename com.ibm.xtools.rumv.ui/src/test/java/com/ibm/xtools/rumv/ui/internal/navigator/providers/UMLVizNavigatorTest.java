/*
 * Tests drive the navigator tree built for one project. `show` creates four files, one of them
 * marked derived, and opens a `TreeViewer` on that project through `Host` on the UI thread. The
 * viewer is kept in the `viewer` field, which every helper and the after-each disposal read.
 * Assertions look at the children of the tree's first root item, the diagram folder node. Changes
 * made to the workspace reach the tree later, so the change tests poll with `await` instead of
 * asserting at once. Each test uses its own project name, N1 to N5, which keeps one test's files
 * out of another's tree.
 */
package com.ibm.xtools.rumv.ui.internal.navigator.providers;

import static com.ibm.xtools.rumv.ui.host.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ibm.xtools.rumv.ui.host.Fixture;
import com.ibm.xtools.rumv.ui.host.Host;
import com.ibm.xtools.rumv.ui.internal.l10n.RumvUIResourceManager;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.core.commands.common.EventManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.IWorkingSetManager;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The plug-in's navigator content, made from plugin.xml, on a project's diagram folder
 * in a tree of the running workbench.
 */
@ExtendWith(Fixture.class)
class UMLVizNavigatorTest {

	/**
	 * Set by `show`, which every test calls first, so it is not null when `dispose` runs after
	 * each test.
	 */
	private TreeViewer viewer;

	@AfterEach
	void dispose() throws Exception {
		// Disposing the shell disposes the tree with it; this runs through `Host.ui` because SWT
		// widgets may only be touched on the UI thread.
		Host.ui(() -> {
			viewer.getControl().getShell().dispose();
			return null;
		});
	}

	/** A project with two diagram files, a model and a derived diagram file, in the navigator. */
	private IProject show(String project) throws Exception {
		// The first test expects only d.dnx and t.tpx as nodes: the top-level diagram file and the
		// one in sub/ are listed, while the model m.emx and the derived x.dnx are not.
		file(project + "/d.dnx", diagram("d"));
		file(project + "/sub/t.tpx", diagram("t"));
		file(project + "/m.emx", model("m"));
		file(project + "/x.dnx", diagram("x")).setDerived(true, null);
		// The viewer is opened on the project that owns d.dnx, the same project that `show`
		// returns.
		viewer = Host.ui(() -> Host.navigator(at(project + "/d.dnx").getProject()));
		return at(project + "/d.dnx").getProject();
	}

	private TreeItem[] nodes() throws Exception {
		// Item 0 of the tree is the diagram folder node, and its items are the file nodes in the
		// tree's own order, unsorted.
		return Host.ui(() -> viewer.getTree().getItems()[0].getItems());
	}

	private List<String> shown() throws Exception {
		// Labels are sorted so that comparisons do not depend on the order the tree uses.
		return Host.ui(() -> Arrays.stream(viewer.getTree().getItems()[0].getItems()).map(TreeItem::getText).sorted().toList());
	}

	/** Waits for the batched refreshes, which run on the UI thread after the change. */
	private static <T> void await(T expected, Callable<T> actual) throws Exception {
		// Polls at most 100 times with 50 ms pauses, about five seconds in all. It then asserts
		// once more, so a timeout fails with both values shown. `expected` must not be null
		// because `equals` is called on it.
		for (int i = 0; i < 100 && !expected.equals(actual.call()); i++) {
			Thread.sleep(50);
		}
		assertEquals(expected, actual.call());
	}

	@Test
	void folderShowsTheProjectsNonDerivedDiagramFiles() throws Exception {
		IProject project = show("/N1");
		assertEquals(List.of("d.dnx", "t.tpx"), shown());
		ITreeContentProvider content = (ITreeContentProvider) viewer.getContentProvider();
		Object folder = Host.ui(() -> viewer.getTree().getItems()[0].getData());
		// Asking twice must give equal arrays holding the same child objects, so the content
		// provider keeps its file nodes rather than building new ones on each call.
		Object[] children = content.getChildren(folder);
		assertArrayEquals(children, content.getChildren(folder));
		assertSame(children[0], content.getChildren(folder)[0]);
		assertTrue(content.hasChildren(folder));
		// The parent chain runs from a file node to the folder and from the folder to the project.
		assertSame(folder, content.getParent(children[0]));
		assertSame(project, content.getParent(folder));
	}

	@Test
	void treeFollowsDiagramFilesAddedAndRemoved() throws Exception {
		show("/N2");
		file("/N2/n.tpx", diagram("n"));
		await(List.of("d.dnx", "n.tpx", "t.tpx"), this::shown);
		at("/N2/d.dnx").delete(true, null);
		await(List.of("n.tpx", "t.tpx"), this::shown);
	}

	@Test
	void workingSetFiltersTheTree() throws Exception {
		show("/N3");
		IWorkingSetManager manager = PlatformUI.getWorkbench().getWorkingSetManager();
		// The set starts empty and gets its one element on the UI thread below; the `finally`
		// removes it so it filters no later tree.
		IWorkingSet set = manager.createWorkingSet("N3", new IAdaptable[0]);
		manager.addWorkingSet(set);
		try {
			Host.ui(() -> {
				set.setElements(new IAdaptable[] {at("/N3/sub/t.tpx")});
				return null;
			});
			await(List.of("t.tpx"), this::shown);
		} finally {
			manager.removeWorkingSet(set);
		}
	}

	@Test
	void decorationChangeRefreshesTheFilesNode() throws Exception {
		show("/N4");
		Host.ui(() -> {
			// The first file node's label is overwritten with "stale". Firing a decorator change
			// for d.dnx must bring "d.dnx" back, which shows that the node was relabelled.
			nodes()[0].setText("stale");
			((ILabelProviderListener) PlatformUI.getWorkbench().getDecoratorManager())
					.labelProviderChanged(new LabelProviderChangedEvent(new org.eclipse.jface.viewers.LabelProvider(), at("/N4/d.dnx")));
			return null;
		});
		await(List.of("d.dnx", "t.tpx"), this::shown);
	}

	@Test
	void labelsShowTheFolderNameAndTheWorkbenchLabelsOfFiles() throws Exception {
		show("/N5");
		assertEquals(RumvUIResourceManager.UMLDiagramFolderName, Host.ui(() -> viewer.getTree().getItems()[0].getText()));
		assertNotNull(Host.ui(() -> viewer.getTree().getItems()[0].getImage()));
		TreeItem node = nodes()[0];
		assertEquals("d.dnx", Host.ui(() -> node.getText()));
		assertNotNull(Host.ui(() -> node.getImage()));
		Object element = Host.ui(() -> node.getData());
		// The file node adapts through the platform adapter manager to the same file both as
		// `IFile` and as `IResource`.
		assertEquals(at("/N5/d.dnx"), Platform.getAdapterManager().getAdapter(element, IFile.class));
		assertEquals(at("/N5/d.dnx"), Platform.getAdapterManager().getAdapter(element, IResource.class));
		// labelling again leaves no workbench label provider listening to the editor registry
		Method listeners = EventManager.class.getDeclaredMethod("getListeners");
		listeners.setAccessible(true);
		Object registry = PlatformUI.getWorkbench().getEditorRegistry();
		int before = ((Object[]) listeners.invoke(registry)).length;
		Host.ui(() -> {
			viewer.refresh();
			return null;
		});
		assertEquals(before, ((Object[]) listeners.invoke(registry)).length);
	}
}
