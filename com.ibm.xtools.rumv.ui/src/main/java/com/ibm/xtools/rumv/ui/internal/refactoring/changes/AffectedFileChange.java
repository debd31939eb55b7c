/*
 * Stands for a model file that a change touches but that cannot be updated automatically, so the
 * user sees it in the change list. Performing it does nothing and it always validates as OK. Its
 * enabled state and mandatory flag are read by AbstractBaseCompositeChange, which excludes the
 * file when the user disables it and refuses to proceed if it is mandatory.
 */
package com.ibm.xtools.rumv.ui.internal.refactoring.changes;

import com.ibm.icu.text.MessageFormat;
import com.ibm.xtools.rumv.ui.internal.l10n.RumvUIResourceManager;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;

/**
 * Represents a model file that is affected by a change, but which cannot be automatically updated.
 */
public class AffectedFileChange extends Change
{
    private IFile file;

    private String name;

    private boolean isMandatory;

    /**
     * Chooses the mandatory or the normal message pattern and fills in the file's full workspace
     * path.
     */
    private String getLabel()
    {
        return isMandatory() ? MessageFormat.format(
            RumvUIResourceManager.AffectedElementChange_MandatoryLabel,
            new String[] {file.getFullPath().toString()}) : MessageFormat.format(
            RumvUIResourceManager.AffectedElementChange_Label,
            new String[] {file.getFullPath().toString()});
    }

    /**
     * Check if a file exists in the editing domain's resource set and is also loaded. If the object is not loaded it may be possible to avoid loading the resource.
     * @param file File to check
     * @param ed Editing domain
     * @return <code>true</code> if the file's resource is in the resource set and loaded
     */
    public static boolean isFileLoaded(IFile file, TransactionalEditingDomain ed)
    {
        // Look up the resource without loading it
        URI newURI = URI.createPlatformResourceURI(file.getFullPath().toString(), true);

        // Passing false stops the resource set from loading the resource; the lookup returns null
        // when the URI is not in the set.
        Resource res = ed.getResourceSet().getResource(newURI, false);

        // A resource that is in the set but not loaded still counts as not loaded.
        if ((res != null) && res.isLoaded())
        {
            return true;
        }

        return false;
    }

    /**
     * Constructor
     * @param file {@link IFile} affected by the change
     * @param isMandatory Is this a mandatory change
     */
    public AffectedFileChange(IFile file, boolean isMandatory)
    {
        this.file = file;

        this.isMandatory = isMandatory;

        // The label is computed once, after file and isMandatory are assigned, because getLabel
        // reads both; a null file would fail here.
        name = getLabel();
    }

    /**
     * {@inheritDoc}
     */
    public String getName()
    {
        return name;
    }

    /**
     * {@inheritDoc}
     */
    public void initializeValidationData(IProgressMonitor pm)
    {
        // do nothing
    }

    /**
     * {@inheritDoc}
     */
    public Object getModifiedElement()
    {
        return file;
    }

    /**
     * {@inheritDoc}
     */
    public RefactoringStatus isValid(IProgressMonitor pm) throws CoreException, OperationCanceledException
    {
        return RefactoringStatus.create(Status.OK_STATUS);
    }

    /**
     * {@inheritDoc}
     */
    public Change perform(IProgressMonitor pm) throws CoreException
    {
        // Returning null means no undo change is offered.
        return null;
    }

    /**
     * Is this mandatory change.
     * @return If the change is mandatory
     */
    public boolean isMandatory()
    {
        return isMandatory;
    }
}
