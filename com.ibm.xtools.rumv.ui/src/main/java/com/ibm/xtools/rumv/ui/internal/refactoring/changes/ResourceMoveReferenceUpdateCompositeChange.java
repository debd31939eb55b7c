/*
 * Builds the composite refactoring change for moving resources into a destination container. The
 * main child re-points references, and every moved file becomes a mandatory affected-file child.
 * Before running, it confirms that every moved resource is already in the destination, then lets
 * the base class perform the children and the main change.
 */
package com.ibm.xtools.rumv.ui.internal.refactoring.changes;

import com.ibm.xtools.rumv.ui.internal.l10n.RumvUIResourceManager;

import java.util.Collection;
import java.util.HashSet;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;

public class ResourceMoveReferenceUpdateCompositeChange extends
		ResourceReferenceUpdateCompositeChange {

	private IResource[] resources;

	private IContainer destinationContainer;

	public ResourceMoveReferenceUpdateCompositeChange(IResource[] resources,
			IContainer destinationContainer, CheckConditionsContext context) {
		super(RumvUIResourceManager.ResourceReferenceUpdateCompositeChange_Label,
				context);
		// Fields are set before initialize() because initialize calls instantiateMainChange, which
		// reads them.
		this.resources = resources;
		this.destinationContainer = destinationContainer;
		initialize();
		Collection<IFile> affectedSourceFiles = new HashSet<IFile>();
		for (int i = 0; i < resources.length; i++) {
			if (resources[i] instanceof IFile) {
				IFile affectedFile = (IFile) resources[i];
				affectedSourceFiles.add(affectedFile);
				// Moved files are always marked mandatory (true), unlike referencing files, whose
				// flag depends on whether they are open.
				add(new AffectedFileChange(affectedFile, true));
			}
		}
		addAffectedFiles(affectedSourceFiles);

	}

	protected ResourceChange instantiateMainChange() {
		return new ResourceMoveReferenceUpdateChange(resources,
				destinationContainer, true, true);

	}

	public Change perform(IProgressMonitor pm) throws CoreException {
		// If any resource cannot be found by its name in the destination, the whole change is
		// skipped and null is returned. For example, when moving a.emx and b.emx where only a.emx
		// arrived, nothing is performed.
		for (int i = 0; i < resources.length; i++) {
			IResource movedResource = destinationContainer
					.findMember(resources[i].getName());
			if (movedResource == null || !movedResource.exists()) {
				return null;
			}
		}
		return super.perform(pm);
	}
}
