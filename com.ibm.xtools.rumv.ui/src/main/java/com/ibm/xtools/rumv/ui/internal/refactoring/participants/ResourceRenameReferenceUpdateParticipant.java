/*
 * Contributes reference updates to an Eclipse rename refactoring for one file or container.
 * initialize picks the resource and can decline early, checkConditions builds the composite change
 * for the new name, and createChange returns whatever checkConditions stored.
 */
package com.ibm.xtools.rumv.ui.internal.refactoring.participants;

import com.ibm.xtools.rumv.ui.internal.l10n.RumvUIResourceManager;
import com.ibm.xtools.rumv.ui.internal.refactoring.changes.BaseChange;
import com.ibm.xtools.rumv.ui.internal.refactoring.changes.ResourceRenameReferenceUpdateCompositeChange;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.RenameArguments;
import org.eclipse.ltk.core.refactoring.participants.RenameParticipant;

public class ResourceRenameReferenceUpdateParticipant
		extends RenameParticipant {

	private IResource resource;

	private ResourceRenameReferenceUpdateCompositeChange change;
	
	public ResourceRenameReferenceUpdateParticipant() {
	}

	public RefactoringStatus checkConditions(IProgressMonitor pm,
			CheckConditionsContext context) throws OperationCanceledException {
		
		// Unlike the move participant, any exception thrown while building the change is not
		// caught here and goes straight to the caller.
		if (getArguments().getUpdateReferences()) {
			change = new ResourceRenameReferenceUpdateCompositeChange(
				resource, getArguments().getNewName(), context);
			// With no child changes the composite is disposed and set to null, so createChange
			// contributes nothing.
			if (change.getChildren().length == 0) {
				change.dispose();	
				change = null;
			}
		}
		
		return new RefactoringStatus();
	}

	public Change createChange(IProgressMonitor pm) throws CoreException,
			OperationCanceledException {
		return change;
	}
	
	public String getName() {
		return RumvUIResourceManager.Refactoring_ResourceRenameReferenceUpdateParticipant;
	}

	protected boolean initialize(Object element) {		
		// Cleared first so a change from an earlier initialization is never returned if
		// checkConditions does not build a new one.
		change = null;
		final RenameArguments args = getArguments();
		// Arguments that are present but do not ask for reference updates make the participant
		// decline at once.
		if (args != null && !args.getUpdateReferences()) {
			return false;
		} else if (element instanceof IFile) {
			IFile file = (IFile) element;
			resource = file;
			// A file takes part only if BaseChange accepts its extension.
			return BaseChange.isSupportedFileExtension(file.getFileExtension());
		} else if (element instanceof IContainer) {
			// Containers are always accepted, whatever their contents.
			resource = (IContainer) element;
			return true;
		} else {
			return false;
		}		
	}

}
