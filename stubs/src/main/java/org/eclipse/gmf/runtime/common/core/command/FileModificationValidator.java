/*
 * Stand-in for the GMF runtime's FileModificationValidator: asks the workspace whether the files
 * may be modified (IWorkspace.validateEdit, which refuses read-only files when no team provider
 * answers instead).
 */
package org.eclipse.gmf.runtime.common.core.command;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class FileModificationValidator {

	public static IStatus approveFileModification(IFile[] files) {
		if (files.length == 0) {
			return Status.OK_STATUS;
		}
		return ResourcesPlugin.getWorkspace().validateEdit(files, null);
	}
}
