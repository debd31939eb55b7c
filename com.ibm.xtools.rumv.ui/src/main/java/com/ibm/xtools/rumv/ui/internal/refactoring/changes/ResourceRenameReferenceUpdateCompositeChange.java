/*
 * Composite change for renaming one resource. Its main child is a
 * ResourceRenameReferenceUpdateChange for the new name, and a renamed file is also recorded as
 * affected. It performs only if the resource already exists under newName in its parent; otherwise
 * it returns null.
 */
package com.ibm.xtools.rumv.ui.internal.refactoring.changes;

import com.ibm.xtools.rumv.ui.internal.l10n.RumvUIResourceManager;

import java.util.Collections;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;

public class ResourceRenameReferenceUpdateCompositeChange extends
		ResourceReferenceUpdateCompositeChange {

	private IResource resource;

	private String newName;

	public ResourceRenameReferenceUpdateCompositeChange(IResource resource,
			String newName, CheckConditionsContext context) {
		super(RumvUIResourceManager.ResourceReferenceUpdateCompositeChange_Label, context);
		this.resource = resource;
		this.newName = newName;
		// initialize() must follow the field assignments, since instantiateMainChange reads
		// resource and newName.
		initialize();
		if (resource instanceof IFile) {
			// Unlike the move composite, the renamed file is only registered as affected; no
			// AffectedFileChange child is added for it.
			addAffectedFiles(Collections
					.singletonList((IFile) resource));
		}
	}

	protected ResourceChange instantiateMainChange() {
		return new ResourceRenameReferenceUpdateChange(resource, newName, true,
				true);
	}

	public Change perform(IProgressMonitor pm) throws CoreException {
		IResource renamedResource = resource.getParent()
				.findMember(newName);
		if (renamedResource == null || !renamedResource.exists()) {
			return null;
		}
		return super.perform(pm);
	}

}
