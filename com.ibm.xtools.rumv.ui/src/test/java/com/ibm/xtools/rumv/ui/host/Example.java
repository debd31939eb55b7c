/*
 * The example: boots the host on a workspace folder (each folder in it an open project) and does
 * what the host would do with the plug-in, printing what comes back.
 *
 *   WORKSPACE rename /P/path newName [--open /P/m.emx ...]   LTK rename, updating references
 *   WORKSPACE move /P/a [/P/b ...] /P/dest [--open ...]      LTK move, updating references
 *   WORKSPACE tree P                                         P's diagram folder in the navigator
 *   WORKSPACE policy /P/x.dnx ...                            the global action policy's answer
 *   WORKSPACE helper /P/m.emx                                RefactoringHelper on a model
 */
package com.ibm.xtools.rumv.ui.host;

import com.ibm.xtools.rumv.ui.internal.refactoring.RefactoringHelper;
import com.ibm.xtools.rumv.ui.internal.util.DiagramResourcePolicy;
import com.ibm.xtools.uml.navigator.FileViewerElement;
import com.ibm.xtools.uml.navigator.IFileViewerElement;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gmf.runtime.common.ui.services.action.global.GetGlobalActionHandlerOperation;
import org.eclipse.gmf.runtime.common.ui.services.action.global.IGlobalActionHandlerContext;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.PerformChangeOperation;
import org.eclipse.ltk.core.refactoring.RefactoringDescriptor;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.uml2.uml.NamedElement;

public class Example {

	public static void main(String[] args) {
		int exit = 0;
		try {
			run(args);
		} catch (Throwable t) {
			t.printStackTrace();
			exit = 1;
		}
		System.exit(exit);
	}

	private static void run(String[] args) throws Exception {
		Host.boot(Path.of(args[0]).toAbsolutePath());
		int open = Arrays.asList(args).indexOf("--open"); //$NON-NLS-1$
		List<String> operands = Arrays.asList(args).subList(2, open < 0 ? args.length : open);
		List<String> opened = open < 0 ? List.of() : Arrays.asList(args).subList(open + 1, args.length);
		try {
			opened.forEach(path -> Fixture.open(Fixture.at(path)));
			switch (args[1]) {
				case "rename" -> refactor(Host.rename(operands.get(0), operands.get(1), true)); //$NON-NLS-1$
				case "move" -> refactor(Host.move(operands.subList(0, operands.size() - 1), operands.get(operands.size() - 1))); //$NON-NLS-1$
				case "tree" -> Host.ui(() -> { //$NON-NLS-1$
					TreeViewer viewer = Host.navigator(ResourcesPlugin.getWorkspace().getRoot().getProject(operands.get(0)));
					print(viewer.getTree().getItems(), ""); //$NON-NLS-1$
					viewer.getControl().getShell().dispose();
					return null;
				});
				case "policy" -> System.out.println("provides: " + Host.ui(() -> policy(operands))); //$NON-NLS-1$ //$NON-NLS-2$
				case "helper" -> helper(operands.get(0)); //$NON-NLS-1$
				default -> throw new IllegalArgumentException(args[1]);
			}
		} finally {
			Host.shutdown();
		}
	}

	private static void refactor(RefactoringDescriptor descriptor) throws Exception {
		RefactoringStatus status = new RefactoringStatus();
		Change change = Host.createChange(descriptor, status);
		print(change, ""); //$NON-NLS-1$
		System.out.println("conditions: " + status); //$NON-NLS-1$
		PerformChangeOperation perform = Host.perform(change);
		System.out.println("performed: " + perform.changeExecuted() + ", validation: " //$NON-NLS-1$ //$NON-NLS-2$
				+ perform.getValidationStatus());
	}

	private static void print(Change change, String indent) {
		System.out.println(indent + change.getName());
		if (change instanceof CompositeChange) {
			for (Change child : ((CompositeChange) change).getChildren()) {
				print(child, indent + "  "); //$NON-NLS-1$
			}
		}
	}

	private static void print(TreeItem[] items, String indent) {
		for (TreeItem item : items) {
			System.out.println(indent + item.getText() + (item.getImage() != null ? " [image]" : " [no image]")); //$NON-NLS-1$ //$NON-NLS-2$
			print(item.getItems(), indent + "  "); //$NON-NLS-1$
		}
	}

	/**
	 * Plays the global action handler service: the active part selects the files' nodes, and the
	 * policy is asked about file elements.
	 */
	private static boolean policy(List<String> paths) {
		IWorkbenchPart part = Host.activePartSelecting(paths.stream()
				.map(path -> new FileViewerElement(ResourcesPlugin.getWorkspace().getRoot().getFile(IPath.fromOSString(path))))
				.toArray());
		return new DiagramResourcePolicy().provides(new GetGlobalActionHandlerOperation(new IGlobalActionHandlerContext() {
			public IWorkbenchPart getActivePart() {
				return part;
			}

			public Class getElementType() {
				return IFileViewerElement.class;
			}
		}));
	}

	private static void helper(String path) throws Exception {
		IResource file = ResourcesPlugin.getWorkspace().getRoot().findMember(path);
		EObject[] elements = Fixture.open(Fixture.at(path)).getContents().toArray(new EObject[0]);
		System.out.println("natures: " + RefactoringHelper.getProjectNatures(elements)); //$NON-NLS-1$
		System.out.println("accessible: " + RefactoringHelper.areResourcesAccessible(new IResource[] {file})); //$NON-NLS-1$
		for (Object relationship : RefactoringHelper.getReparentableRelationships(elements)) {
			System.out.println("moves with it: " + ((EObject) relationship).eClass().getName() //$NON-NLS-1$
					+ (relationship instanceof NamedElement ? " " + ((NamedElement) relationship).getName() : "")); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
