/*
 * Collects project nature ids and relationship elements for a refactoring, and checks or marks the
 * resources involved. The static methods share no state: callers pass in arrays of model elements
 * or workspace resources and get back fresh sets. The relationship collection recurses through
 * package contents and keeps a single shared set, so a relationship reachable from several
 * selected elements appears once.
 */
package com.ibm.xtools.rumv.ui.internal.refactoring;

import com.ibm.xtools.uml.msl.internal.redefinition.RedefTransitionUtil;
import com.ibm.xtools.uml.msl.internal.util.UML2Util;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.gmf.runtime.emf.core.util.EObjectUtil;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.uml2.uml.ActivityEdge;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Transition;

/**
 * Utility class
 */
public final class RefactoringHelper
{

    @Deprecated
    public static final RefactoringStatus OK_STATUS = new RefactoringStatus(); 

	/**
	 * Gathers the nature ids of every project that owns a file holding one of the elements;
	 * elements with no file are skipped, and repeated ids collapse in the set. A CoreException
	 * from reading a project description propagates to the caller.
	 */
	public static Set getProjectNatures(EObject[] elements) throws CoreException
	{
        Set allNatures = new HashSet();

        IFile file = null;

        for (int i = 0; i < elements.length; i++)
        {
            file = EObjectUtil.getFile(elements[i]);

            if (file != null)
            {
                String[] natures = file.getProject().getDescription().getNatureIds();

                for (int j = 0; j < natures.length; j++)
                {
                    allNatures.add(natures[j]);
                }
            }
        }

        return allNatures;
	}

	/**
	 * Same as the element version, but null array entries are skipped instead of elements with no
	 * file.
	 */
	public static Set getProjectNatures(IResource[] resources) throws CoreException
	{
        Set allNatures = new HashSet();

        IResource resource = null;

        for (int i = 0; i < resources.length; i++)
        {
            resource = resources[i];

            if (resource != null)
            {
                String[] natures = resource.getProject().getDescription().getNatureIds();

                for (int j = 0; j < natures.length; j++)
                {
                    allNatures.add(natures[j]);
                }
            }
        }

        return allNatures;
	}

    /**
     * Every entry must be an EMF Resource, or the cast throws ClassCastException; each one is
     * flagged as modified.
     */
    public static void touchResouce(Set eResources)
    {
        Iterator it = eResources.iterator();

        while (it.hasNext())
        {
            Resource resource = (Resource)it.next();

            resource.setModified(true);
        }
    }

    /**
     * Null entries are ignored, so an empty array or one holding only nulls returns true; the
     * first inaccessible resource ends the loop with false.
     */
    public static boolean areResourcesAccessible(IResource[] resources)
    {
        IResource resource = null;

        for (int i = 0; i < resources.length; i++)
        {
            resource = resources[i];

            if ((resource != null) && !resource.isAccessible())
            {
                return false;
            }
        }

        return true;
    }

    public static Set getReparentableRelationships(EObject[] elements)
    {
        Set relations = new HashSet();

        for (int i = 0; i < elements.length; i++)
        {
            if (elements[i] instanceof Element)
            {
                getReparentableRelationships((Element)elements[i], relations);
            }
        }

        return relations;
    }

    private static void getReparentableRelationships(Element element, Set relations)
    {
        Collection relationships = UML2Util.getLocalRelationships(element);

        Iterator i = relationships.iterator();

        while (i.hasNext())
        {
            EObject eObj = (EObject)i.next();

            // Generic relationships are always kept; a Transition is kept only when this element
            // is its local source, and an ActivityEdge only when this element is its source. For
            // example, a transition from state A to B is collected when walking A but not when
            // walking B.
            if (eObj instanceof Element &&
                (!(eObj instanceof Transition) ||
                 (element == RedefTransitionUtil.getLocalSource(((Transition)eObj)))) &&
                (!(eObj instanceof ActivityEdge) || (element == (((ActivityEdge)eObj).getSource()))))
            {
                relations.add(eObj);
            }
        }

        // Packages recurse into their packaged elements, so nested packages are walked to any
        // depth, all adding to the same set.
        if (element instanceof org.eclipse.uml2.uml.Package)
        {
            Object[] sel = ((org.eclipse.uml2.uml.Package)element).getPackagedElements().toArray();

            for (int j = 0; j < sel.length; j++)
            {
                EObject eObj = (EObject)sel[j];

                if (eObj instanceof Element)
                {
                    getReparentableRelationships((Element)eObj, relations);
                }
            }
        }
    }
}
