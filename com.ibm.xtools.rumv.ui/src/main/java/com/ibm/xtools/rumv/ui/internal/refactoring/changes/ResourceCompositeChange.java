/*
 * Registers the model files of its enabled ResourceChange children with the refactoring's
 * validate-edit checker, then runs the inherited validation. The context passed to the constructor
 * must be non-null, and registration happens on every call to isValid.
 */
package com.ibm.xtools.rumv.ui.internal.refactoring.changes;

import com.ibm.xtools.rumv.ui.internal.l10n.RumvUIResourceManager;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.eclipse.ltk.core.refactoring.participants.ValidateEditChecker;

/**
 * Encapsulates reference update changes (i.e. the children changes of this composite change) related to a single primary
 * change.
 */
public abstract class ResourceCompositeChange extends BaseCompositeChange
{
  private CheckConditionsContext context;

  /**
   * Constructor
   * @param label Composite change name
   * @param context Condition checking context used to register affected model files for validate edit
   */
  protected ResourceCompositeChange(String label, CheckConditionsContext context)
  {
    super(label);
    this.context = context;
  }

  public RefactoringStatus isValid(IProgressMonitor pm) throws CoreException
  {

    ValidateEditChecker checker =
      (ValidateEditChecker) context.getChecker(ValidateEditChecker.class);

    // When no ValidateEditChecker is registered in the context, registration is skipped and only
    // the inherited checks run.
    if (checker != null)
    {

      Change[] affectedElems = this.getChildren();

      for (int i = 0; i < affectedElems.length; i++)
      {
        if (affectedElems[i] instanceof ResourceChange)
        {
          ResourceChange change = (ResourceChange) affectedElems[i];

          if (change.isEnabled())
          {
            try
            {
              // An exception from this child leaves its files unregistered, so validation fails
              // rather than let them be edited unchecked.
              checker.addFiles(change.getAffectedModelFiles());
            }
            catch (Exception e)
            {
              return RefactoringStatus.createFatalErrorStatus(RumvUIResourceManager.Refactoring_ErrorMessage);
            }
          }
        }
      }
    }

    return super.isValid(pm);
  }
}
