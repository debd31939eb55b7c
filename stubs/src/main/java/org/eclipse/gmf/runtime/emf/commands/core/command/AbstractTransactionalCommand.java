/*
 * Stand-in for the GMF runtime's AbstractTransactionalCommand: runs doExecuteWithResult as one
 * recorded operation on the editing domain, keeps its CommandResult and reports its status; undo
 * reverts the recorded model changes.
 */
package org.eclipse.gmf.runtime.emf.commands.core.command;

import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.workspace.AbstractEMFOperation;
import org.eclipse.gmf.runtime.common.core.command.CommandResult;
import org.eclipse.gmf.runtime.common.core.command.ICommand;

public abstract class AbstractTransactionalCommand extends AbstractEMFOperation
		implements ICommand {

	private CommandResult commandResult;

	public AbstractTransactionalCommand(TransactionalEditingDomain domain, String label,
			Map options, List affectedFiles) {
		super(domain, label, options);
	}

	protected abstract CommandResult doExecuteWithResult(IProgressMonitor monitor,
			IAdaptable info) throws ExecutionException;

	protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		commandResult = doExecuteWithResult(monitor, info);
		return commandResult.getStatus();
	}

	public CommandResult getCommandResult() {
		return commandResult;
	}
}
