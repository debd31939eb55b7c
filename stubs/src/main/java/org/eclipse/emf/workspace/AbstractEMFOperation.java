/*
 * Stand-in for EMF workspace's AbstractEMFOperation (the only served release fails to start on this
 * platform): runs doExecute while recording the model changes in the domain's resource set, so
 * that undo reverts them and redo applies them again. With no transactions here, the transaction
 * options have nothing to act on.
 */
package org.eclipse.emf.workspace;

import java.util.Map;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.change.ChangeDescription;
import org.eclipse.emf.ecore.change.util.ChangeRecorder;
import org.eclipse.emf.transaction.TransactionalEditingDomain;

public abstract class AbstractEMFOperation extends AbstractOperation {

	private final TransactionalEditingDomain domain;

	private ChangeDescription changes;

	public AbstractEMFOperation(TransactionalEditingDomain domain, String label, Map options) {
		super(label);
		this.domain = domain;
	}

	protected abstract IStatus doExecute(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException;

	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		ChangeRecorder recorder = new ChangeRecorder(domain.getResourceSet());
		try {
			return doExecute(monitor, info);
		} finally {
			changes = recorder.endRecording();
			recorder.dispose();
		}
	}

	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		return applyAndReverse();
	}

	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		return applyAndReverse();
	}

	private IStatus applyAndReverse() {
		if (changes != null) {
			changes.applyAndReverse();
		}
		return Status.OK_STATUS;
	}
}
