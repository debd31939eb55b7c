/*
 * Wraps the reference-update children of one primary change and controls when they may run. Before
 * performing, it collects the files of disabled AffectedFileChange children and hands them to the
 * subclass through doNotConsiderTheseFiles, then runs the children. Validation fails when a
 * mandatory affected-file child has been disabled, or when the files registered through
 * addAffectedFiles are not approved for modification. Only then does the usual composite
 * validation run.
 */
package com.ibm.xtools.rumv.ui.internal.refactoring.changes;

import com.ibm.xtools.rumv.ui.internal.l10n.RumvUIResourceManager;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.gmf.runtime.common.core.command.FileModificationValidator;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;

/**
 * Encapsulates reference update changes (i.e. the children changes of this composite change) related to a single primary change.
 */
public abstract class AbstractBaseCompositeChange extends CompositeChange
{
    /**
     * Filled by addAffectedFiles and read only in isValid; the set keeps each file once however
     * often it is registered.
     */
    private Collection<IFile> affectedFiles = new HashSet<IFile>();

    /**
     * Constructor
     * @param label Composite change name
     */
    protected AbstractBaseCompositeChange(String label)
    {
        super(label);
    }

    /**
     * Constructor
     * @param label Composite change name
     * @param changes Referenced update changes.
     */
    protected AbstractBaseCompositeChange(String label, Change[] changes)
    {
        super(label, changes);
    }

    /**
     * Subclasses implement this to skip files whose affected file changes were disabled.
     * @param filesToIgnore A list of {@link IFile}s that should be excluded from any processing.
     */
    protected abstract void doNotConsiderTheseFiles(Collection<IFile> filesToIgnore);

    /**
     * {@inheritDoc}
     */
    public Change perform(IProgressMonitor pm) throws CoreException
    {
        Set<IFile> filesToIgnore = new HashSet<IFile>();

        Change[] affectedElems = this.getChildren();

        for (int i = 0; i < affectedElems.length; i++)
        {
            if (affectedElems[i] instanceof AffectedFileChange)
            {
                if (!affectedElems[i].isEnabled())
                {
                    // An AffectedFileChange reports its IFile as the modified element, so this
                    // cast holds for those children.
                    filesToIgnore.add((IFile)affectedElems[i].getModifiedElement());
                }
            }
        }

        // The exclusions must reach the subclass before super.perform runs the children, or the
        // skipped files would still be processed.
        doNotConsiderTheseFiles(filesToIgnore);

        return super.perform(pm);
    }

    /**
     * {@inheritDoc}
     */
    public RefactoringStatus isValid(IProgressMonitor pm) throws CoreException
    {
        Change[] affectedElems = this.getChildren();

        for (int i = 0; i < affectedElems.length; i++)
        {
            if (affectedElems[i] instanceof AffectedFileChange)
            {
                if (!affectedElems[i].isEnabled())
                {
                    // A disabled mandatory child fails at once, before the read-only file check is
                    // reached.
                    if (((AffectedFileChange)affectedElems[i]).isMandatory())
                    {
                        return RefactoringStatus
                                .createFatalErrorStatus(RumvUIResourceManager.BaseCompositeChange_CannotProceedBecauseOfMandatoryChange);
                    }
                }
            }
        }

        // All registered files are approved in a single call; any severity other than OK, not only
        // an error, yields a fatal status.
        if (FileModificationValidator.approveFileModification(affectedFiles.toArray(new IFile[]{})).getSeverity() != IStatus.OK)
        {
            return RefactoringStatus
                    .createFatalErrorStatus(RumvUIResourceManager.BaseCompositeChange_CannotProceedBecauseOfReadOnlyFiles);
        }

        return super.isValid(pm);
    }

    /**
     * Register a set of {@link IFile}s as those that will be affected by this change.  This list is
     * checked to see if any are read only.
     * @param files Files that will be affected by this change.
     */
    protected void addAffectedFiles(Collection<IFile> files)
    {
        affectedFiles.addAll(files);
    }

}
