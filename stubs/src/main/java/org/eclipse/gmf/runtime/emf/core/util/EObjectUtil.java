/*
 * Stand-in for the GMF runtime's EObjectUtil: the workspace file that holds an object.
 */
package org.eclipse.gmf.runtime.emf.core.util;

import org.eclipse.core.resources.IFile;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.workspace.util.WorkspaceSynchronizer;

public class EObjectUtil {

	public static IFile getFile(EObject eObject) {
		return eObject.eResource() == null ? null
				: WorkspaceSynchronizer.getFile(eObject.eResource());
	}
}
