/*
 * Stand-in for the modeling tool's UMLNavigatorWrapperFactory: one folder node per project and
 * kind, whose element is the project.
 */
package com.ibm.xtools.uml.navigator.factory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.PlatformObject;

import com.ibm.xtools.uml.navigator.IDiagramFolderViewerElement;

public class UMLNavigatorWrapperFactory {

	private static final UMLNavigatorWrapperFactory INSTANCE = new UMLNavigatorWrapperFactory();

	private final Map<List<Object>, IDiagramFolderViewerElement> folders = new HashMap<List<Object>, IDiagramFolderViewerElement>();

	public static UMLNavigatorWrapperFactory getInstance() {
		return INSTANCE;
	}

	public synchronized IDiagramFolderViewerElement getFolderElementForProject(
			final IProject project, String kind) {
		return folders.computeIfAbsent(List.of(project, kind), key -> new FolderElement(project));
	}

	private static class FolderElement extends PlatformObject implements IDiagramFolderViewerElement {

		private final IProject project;

		FolderElement(IProject project) {
			this.project = project;
		}

		public Object getElement() {
			return project;
		}

		public boolean isDisposed() {
			return !project.exists();
		}
	}
}
