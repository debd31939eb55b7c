/*
 * Base for changes over workspace resources, where model files move but the objects inside keep
 * their ids, so only direct references are rewritten. It builds two maps keyed by each contained
 * model file: one whose handlers describe the file in its original place and one whose handlers
 * describe it at the updated location supplied by the subclass. Open models then have their
 * in-memory URIs reset from the new map, and open models that directly reference the moved files
 * are gathered once and cached.
 */
package com.ibm.xtools.rumv.ui.internal.refactoring.changes;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.gmf.runtime.emf.core.util.EMFCoreUtil;

/**
 * Resource based refactorings only modify the direct references, since resources do not change coordinates.
 */
public abstract class ResourceChange
    extends BaseChange
{

	private IResource[] resources;

	/**
	 * Built on first use and never reset, so later calls see the files as they were at that first
	 * call.
	 */
	private Map resourceOldHandlerMap;

	/**
	 * Built lazily like the old map; its values describe the updated location of each original
	 * file.
	 */
	private Map resourceNewHandlerMap;

	private Set directlyReferencingOpenedModels;

	protected ResourceChange(String label, IResource[] resources, boolean updateReferences)
	{
		// The same array is handed to the superclass both as is and as a list view.
		super(label, resources, Arrays.asList(resources), updateReferences);
		this.resources = resources;
	}

	/**
	 * Get the original top level IResources
	 * @return the IResources
	 */
	protected IResource[] getResources()
	{
		return resources;
	}

	/**
	 * {@inheritDoc}
	 */
	protected Map getOldStringHandlerMap()
	    throws Exception
	{
		return getResourceChangeOldStringHandlerMap();
	}

	/**
	 * {@inheritDoc}
	 */
	protected Map getNewStringHandlerMap()
	    throws Exception
	{
		return getResourceChangeNewStringHandlerMap();
	}

	/**
	 * Retrieve (and cache) the old StringHandler map based on the resources.
	 * @return the map
	 * @throws Exception
	 */
	protected Map getResourceChangeOldStringHandlerMap()
	    throws Exception
	{
		if (resourceOldHandlerMap == null)
		{
			resourceOldHandlerMap = new HashMap();

			Iterator it = getOriginalContainedModelFiles().iterator();

			IFile file = null;

			while (it.hasNext())
			{
				file = (IFile)it.next();

				// Key and file are the same original file, so this handler describes the file
				// where it was.
				IStringHandler handler = new ResourceChangeStringHandler(file, file);
				resourceOldHandlerMap.put(handler.getId(), handler);
			}
		}

		return resourceOldHandlerMap;
	}

	/**
	 * Get the new string handler map.
	 * @return the map
	 * @throws Exception
	 */
	protected Map getResourceChangeNewStringHandlerMap()
	    throws Exception
	{
		if (resourceNewHandlerMap == null)
		{
			// create a new string handler map, based on the updated map
			resourceNewHandlerMap = new HashMap();

			Iterator it = getOriginalContainedModelFiles().iterator();

			IFile file = null;
			IFile updatedFile = null;

			while (it.hasNext())
			{
				file = (IFile)it.next();
				// The key stays the original file while the handler is built for the file's
				// updated location taken from the subclass map.
				updatedFile = (IFile)getUpdatedOriginalContainedModelFilesMap().get(file);

				IStringHandler handler = new ResourceChangeStringHandler(file, updatedFile);
				resourceNewHandlerMap.put(handler.getId(), handler);
			}
		}

		return resourceNewHandlerMap;
	}

	/**
	 * Update the URI strings for the contained model files that are open.
	 * @throws Exception
	 */
	protected void replaceURIStringOfUpdatedOriginalContainedOpenModels()
	    throws Exception
	{
		// iterate the updated open model files map and replace the URI's
		Iterator it = getUpdatedOriginalContainedOpenModelFilesMap().entrySet().iterator();

		while (it.hasNext())
		{
			Map.Entry entry = (Map.Entry)it.next();

			// Both maps are keyed by the original IFile, so one entry key finds both the new
			// handler and the open EMF resource.
			IStringHandler handler = (IStringHandler)getResourceChangeNewStringHandlerMap().get(entry.getKey());
			Resource eResource = (Resource)getOriginalOpenedModelsFilesToEResourceMap().get(entry.getKey());

			String path = handler.getURIString();

			URI oldUri = eResource.getURI();

			// The new URI keeps the old fragment; for example, platform:/resource/P/a/m.emx with
			// new path platform:/resource/P/b/m.emx becomes the latter, with no fragment appended
			// when the old one is null.
			URI newUri = makeURI(oldUri.fragment(), path);

			eResource.setURI(newUri);
		}
	}

	/**
	 * Check if the EObject is a proxy.  For resource based changes, we want the URI string of the proxy.
	 * @param eObj the EObject
	 * @param eResource the containing resource
	 * @return the proxy URI string
	 */
	protected String getURIString(InternalEObject eObj, Resource eResource)
	{
		return ResourceChangeStringHandler.getURIString(eObj, eResource);
	}

	/**
	 * Create a URI
	 * <p>
	 * @param fragment the unique identifier of the EObject
	 * @param path the path of the resource (can be workspace relative or absolute)
	 * @return the URI
	 */
	protected URI makeURI(String fragment, String path)
	{
		return ResourceChangeStringHandler.makeURI(fragment, path);
	}

	/**
	 * Retrieve (and cache) any directly referencing models that are also open.
	 * @return the collection of models
	 * @throws Exception
	 */
	protected Collection getDirectlyReferencingOpenedModels()
	    throws Exception
	{
		if (directlyReferencingOpenedModels == null)
		{
			directlyReferencingOpenedModels = new HashSet();
			// Model files found under the original top-level resources.
			Set containedModels = getContainedModelFiles(getResources());

			if (!containedModels.isEmpty())
			{
				Iterator it = containedModels.iterator();

				Map fileToResMap = getOriginalOpenedModelsFilesToEResourceMap();
				while (it.hasNext())
				{
					// Only open models have an entry, so closed files yield null and are skipped.
					Resource res = (Resource)fileToResMap.get(it.next());

					if (res != null)
					{
						// The export collection of each open moved model is merged into the cached
						// set; null or empty results add nothing.
						Collection col = EMFCoreUtil.getExports(res);

						if (col != null && !col.isEmpty())
						{
							directlyReferencingOpenedModels.addAll(col);
						}
					}
				}
			}
		}

		return directlyReferencingOpenedModels;
	}
}
