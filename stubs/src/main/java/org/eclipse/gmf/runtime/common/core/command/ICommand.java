/*
 * Stand-in for the GMF runtime's ICommand: an undoable command that keeps the result of its
 * execution.
 */
package org.eclipse.gmf.runtime.common.core.command;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public interface ICommand {

	IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException;

	IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException;

	CommandResult getCommandResult();
}
