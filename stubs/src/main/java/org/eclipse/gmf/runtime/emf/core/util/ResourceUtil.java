/*
 * Stand-in for the GMF runtime's ResourceUtil: the shared resource set and its loaded resources.
 */
package org.eclipse.gmf.runtime.emf.core.util;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.workspace.util.WorkspaceSynchronizer;
import org.eclipse.gmf.runtime.emf.core.edit.MEditingDomain;

public class ResourceUtil {

	public static ResourceSet getResourceSet() {
		return MEditingDomain.INSTANCE.getResourceSet();
	}

	/**
	 * The resource of the shared set whose workspace file lies at the given file system location,
	 * or null.
	 */
	public static Resource findResource(String location) {
		for (Resource resource : getResourceSet().getResources()) {
			IFile file = WorkspaceSynchronizer.getFile(resource);
			if (file != null && file.getLocation() != null
					&& file.getLocation().equals(new Path(location))) {
				return resource;
			}
		}
		return null;
	}
}
