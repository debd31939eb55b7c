/*
 * Binds a composite of reference-update children to one primary BaseChange. Files whose
 * affected-file children were disabled are forwarded to that primary change so it skips updating
 * references in them. Validation fails first if the primary change itself is disabled, then falls
 * back to the checks in AbstractBaseCompositeChange.
 */
package com.ibm.xtools.rumv.ui.internal.refactoring.changes;

import com.ibm.xtools.rumv.ui.internal.l10n.RumvUIResourceManager;

import java.util.Collection;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;

/**
 * Encapsulates reference update changes (i.e. the children changes of this composite change) related to a single primary change.
 */
public class BaseCompositeChange extends AbstractBaseCompositeChange
{
    /**
     * May stay null when setMainChange is never called; both uses check for null.
     */
    private BaseChange mainChange;

    /**
     * Constructor
     * @param label Composite change name
     */
    protected BaseCompositeChange(String label)
    {
        super(label);
    }

    /**
     * Track the primary change that causes this set of changes.
     * @param change Our primary change.
     */
    protected void setMainChange(BaseChange change)
    {
        mainChange = change;
    }

    /**
     * Get the primary change tracked by this set of changes
     * @return Our primary change if previously registered.
     */
    protected BaseChange getMainChange()
    {
        return mainChange;
    }

    /**
     * {@inheritDoc}
     */
    protected void doNotConsiderTheseFiles(Collection<IFile> filesToIgnore)
    {
        if(getMainChange() != null)
        {
            getMainChange().doNotUpdateReferencesInTheseFiles(filesToIgnore);
        }
    }

    /**
     * {@inheritDoc}
     */
    public RefactoringStatus isValid(IProgressMonitor pm) throws CoreException
    {
        // Checked before the inherited child and read-only checks, so a disabled primary change is
        // reported in preference to them.
        if(getMainChange() != null && !getMainChange().isEnabled())
        {
            return RefactoringStatus
                    .createFatalErrorStatus(RumvUIResourceManager.BaseCompositeChange_CannotProceedBecauseOfPrimaryChange);
        }
        else
        {
            return super.isValid(pm);
        }
    }
}
