/*
 * Shared base for the rename and move composites. A subclass supplies the main reference-update
 * change, and initialize() turns the model files that reference the resource into affected-file
 * children. Subclasses must call initialize() themselves after their own fields are set.
 * Performing runs the children first and the main change last, returning the main change's result.
 */
package com.ibm.xtools.rumv.ui.internal.refactoring.changes;

import com.ibm.xtools.rumv.ui.internal.RumvUIPlugin;
import com.ibm.xtools.rumv.ui.internal.l10n.RumvUIResourceManager;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.gmf.runtime.common.core.util.Log;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;

/**
 * Abstract class for common code on rename and move operations that contain a
 * main child change and other file change children
 * 
 */

public abstract class ResourceReferenceUpdateCompositeChange extends
		ResourceCompositeChange {

	private boolean failed = false;
	
	
	/**
	 * Called from initialize(), so an implementation may read subclass fields only if the subclass
	 * sets them before calling initialize().
	 */
	abstract protected ResourceChange instantiateMainChange();

	protected ResourceReferenceUpdateCompositeChange(String label,
			CheckConditionsContext context) {
		super(label, context);
	}

	protected void initialize() {
		Collection<IFile> openAndMandatory;
		Collection<IFile> affected;
		try {
			// If finding the referencing files throws, the error is logged and the composite is
			// left with no main change and no affected-file children, marked failed so that
			// isValid refuses it.
			ResourceChange tempChange = instantiateMainChange();
			openAndMandatory = new HashSet<IFile>(tempChange
							.getCompleteReferencingOpenModelFiles());
			affected = new HashSet<IFile>(openAndMandatory);
			affected.addAll(tempChange
					.getReferencingClosedModelFiles());
			setMainChange(tempChange);
			} catch (Exception e) {
			Log.error(RumvUIPlugin.getInstance(), 5, "An error has occurred with locating files referenced by the rename change", e);
			failed = true;
			return;
		}
		addAffectedFiles(affected);

		for (Iterator<IFile> it = affected.iterator(); it.hasNext();) {
			IFile file = it.next();
			// Open referencing files are marked mandatory; closed ones are not.
			add(new AffectedFileChange(file, openAndMandatory.contains(file)));
		}
	}

	public RefactoringStatus isValid(IProgressMonitor pm) throws CoreException {
		return failed ? RefactoringStatus
				.createFatalErrorStatus(RumvUIResourceManager.ResourceReferenceUpdateCompositeChange_Failed)
				: super.isValid(pm);
	}

	public Change perform(IProgressMonitor pm) throws CoreException {
		super.perform(pm);
		// The main change's return value is passed back as the undo change, while whatever the
		// children return is discarded.
		return getMainChange().perform(pm);
	}
}
