/*
 * Contributes reference updates to an Eclipse move refactoring when resources are moved and the
 * move asks for references to be updated. The framework calls initialize first, which records the
 * moved resources and decides whether this participant takes part at all. checkConditions then
 * builds one composite change from those resources and the move destination, and stores it in a
 * field. createChange hands that stored change back, so it must run after checkConditions.
 */
package com.ibm.xtools.rumv.ui.internal.refactoring.participants;

import com.ibm.xtools.rumv.ui.internal.RumvUIPlugin;
import com.ibm.xtools.rumv.ui.internal.l10n.RumvUIResourceManager;
import com.ibm.xtools.rumv.ui.internal.refactoring.changes.BaseChange;
import com.ibm.xtools.rumv.ui.internal.refactoring.changes.ResourceMoveReferenceUpdateCompositeChange;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.MoveParticipant;

public class ResourceMoveReferenceUpdateParticipant
		extends MoveParticipant {

	/**
	 * Own copy of the moved resources, filled by initialize and read by checkConditions.
	 */
	private IResource[] resources;

	/**
	 * Built in checkConditions; stays null when references are not updated or nothing needs
	 * updating.
	 */
	private ResourceMoveReferenceUpdateCompositeChange change;
	
	public ResourceMoveReferenceUpdateParticipant() {
	}

	/*
	 * @see
	 * org.eclipse.ltk.core.refactoring.participants.MoveParticipant#checkConditions
	 * (org.eclipse.core.runtime.IProgressMonitor,
	 * org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext)
	 */
	public RefactoringStatus checkConditions(IProgressMonitor pm,
			CheckConditionsContext context)
			throws OperationCanceledException {
		
		try {
			// When the move does not ask for reference updates, no change is built here.
			if (getArguments().getUpdateReferences()) {
				// A destination that is not an IContainer fails this cast, and the catch below
				// reports it.
				change = new ResourceMoveReferenceUpdateCompositeChange(
					resources, (IContainer) getArguments().getDestination(), context);
				// An empty composite is disposed and dropped so createChange returns null and
				// contributes nothing, instead of adding an empty change to the refactoring.
				if (change.getChildren().length == 0) {
					change.dispose();	
					change = null;
				}
			}
		} catch (Exception e) {
			// Any failure while scanning for references becomes one ERROR status carrying the
			// plugin id and the exception, rather than escaping to the refactoring framework.
			return RefactoringStatus.create(new Status(IStatus.ERROR,
					RumvUIPlugin.getPluginId(), IStatus.ERROR,
					e.getLocalizedMessage(), e));
		}
		return new RefactoringStatus();
	}

	/*
	 * @see
	 * org.eclipse.ltk.core.refactoring.participants.MoveParticipant#createChange
	 * (org.eclipse.core.runtime.IProgressMonitor)
	 */
	public Change createChange(IProgressMonitor pm) throws CoreException,
			OperationCanceledException {
		return change;
	}
	
	public String getName() {
		return RumvUIResourceManager.Refactoring_ResourceRenameReferenceUpdateParticipant;
	}
	
	protected boolean initialize(Object element) {
		if (element instanceof IResource[]) {
			IResource[] r = (IResource[]) element;
			// Copying the array keeps later edits to the caller's array from changing what this
			// participant updates.
			resources = new IResource[r.length];
			System.arraycopy(r, 0, resources, 0, r.length);
		} else if (element instanceof IFolder) {
			resources = new IResource[] {
				(IResource) element	
			};
		} else if (element instanceof IFile) {
			resources = new IResource[] {
				(IResource) element	
			};			
			// A single file takes part only if BaseChange accepts its extension, while folders and
			// arrays are always accepted.
			return BaseChange.isSupportedFileExtension(resources[0]
					.getFileExtension());
		} else {
			return false;
		}
		return true;
	}

}
