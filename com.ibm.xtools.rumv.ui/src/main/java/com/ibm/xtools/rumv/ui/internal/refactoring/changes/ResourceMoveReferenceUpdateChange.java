/*
 * Updates references when resources move into a destination container. Each original contained
 * model file is mapped to the file at its new place under the destination, and that map feeds the
 * new string handlers built by ResourceChange. References held by closed models are rewritten as
 * text, by pairing the old href prefix each workspace model would use for an original file with
 * the prefix for its new place. Performing the change itself does nothing.
 */
package com.ibm.xtools.rumv.ui.internal.refactoring.changes;

import com.ibm.icu.text.MessageFormat;
import com.ibm.xtools.rumv.ui.internal.l10n.RumvUIResourceManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ltk.core.refactoring.Change;

/**
 * BaseRefactoringChange responsible for replacing strings
 */
public class ResourceMoveReferenceUpdateChange
    extends ResourceChange
{

	/**
	 * Container the resources move into; it anchors every updated path.
	 */
	private IContainer destinationContainer;

	/**
	 * Handed to the static map builder on every call, which builds a new map whenever it receives
	 * null.
	 */
	private Map updatedContainedModelFileMap;

	/**
	 * Static Utility to create a default move reference update label.
	 * @param originalTopResources original top level resources
	 * @param destinationContainer desination container
	 * @return label String
	 */
	public static String getLabel(IResource[] originalTopResources, IContainer destinationContainer)
	{
		// A single resource is named by its path, several by their count, in the same message
		// pattern with the destination path.
		String string = null;

		if (originalTopResources.length == 1)
		{
			string = MessageFormat.format(RumvUIResourceManager.Refactoring_ReferenceMoveUpdate, new Object[] {
			    originalTopResources[0].getFullPath().toString(),
			    destinationContainer.getFullPath().toString()});
		}
		else
		{
			string = MessageFormat.format(RumvUIResourceManager.Refactoring_ReferenceMoveUpdate, new Object[] {
			    Integer.toString(originalTopResources.length), destinationContainer.getFullPath().toString()});
		}

		return string;
	}

	/**
	 * Constructor
	 * @param resources the resources
	 * @param destinationContainer the destination container
	 * @param updateReferences if references need to be updated
	 * @param isMandatory if the change is mandatory
	 */
	/* package */ResourceMoveReferenceUpdateChange(IResource[] resources, IContainer destinationContainer,
	    boolean updateReferences, boolean isMandatory)
	{
		super(getLabel(resources, destinationContainer), resources, updateReferences);
		this.destinationContainer = destinationContainer;
	}

	/**
	 * {@inheritDoc}
	 */
	protected Change doPerform(IProgressMonitor pm)
	    throws Exception
	{
		// no-op
		return null;
	}

	/**
	 * Get the new destination container
	 * @return the destination container
	 */
	private IContainer getDestinationContainer()
	{
		return destinationContainer;
	}

	/**
	 * Retrieve the updated contained model file map.
	 * @return the map
	 * @throws Exception
	 */
	protected Map getUpdatedOriginalContainedModelFilesMap()
	    throws Exception
	{
		return getUpdatedOriginalContainedModelFilesMap(updatedContainedModelFileMap,
		    getOriginalContainedModelFiles(), getDestinationContainer(), getResources());
	}

	/**
	 * Static utility to retrieve the new map of model files to new location model files.
	 * @param updatedContainedModelFileMap the map cache object
	 * @param originalContainedModelFiles the original files
	 * @param destinationContainer the destination container
	 * @param resources original top level resources
	 * @return the updated map
	 * @throws Exception
	 */
	static Map getUpdatedOriginalContainedModelFilesMap(Map updatedContainedModelFileMap,
	    Collection<IFile> originalContainedModelFiles, IContainer destinationContainer, IResource[] resources)
	    throws Exception
	{
		// A non-null map is returned as is, without being rebuilt.
		if (updatedContainedModelFileMap == null)
		{
			updatedContainedModelFileMap = new HashMap();

			Iterator it = originalContainedModelFiles.iterator();
			IFile originalContainedFile;

			while (it.hasNext())
			{
				originalContainedFile = (IFile)it.next();
				IContainer originalTopContainer = getOriginalTopContainer(originalContainedFile, resources);

				if (originalTopContainer != null)
				{
					// Keeps the top container's own last segment: for top container /P/src/models
					// (3 segments) and file /P/src/models/sub/a.emx, dropping 2 segments leaves
					// models/sub/a.emx, looked up under the destination.
					IPath relativePath =
					    originalContainedFile.getFullPath().removeFirstSegments(
					        originalTopContainer.getFullPath().segmentCount() - 1);

					// findMember returns null when nothing exists at that path, so the value is
					// null for a file that is not yet present under the destination.
					updatedContainedModelFileMap.put(originalContainedFile, destinationContainer.findMember(relativePath));
				}
				else
				{
					// A file not under any moved container was moved on its own and is looked up
					// by its name directly in the destination.
					updatedContainedModelFileMap.put(originalContainedFile, destinationContainer
					    .findMember(originalContainedFile.getName()));
				}
			}

			return updatedContainedModelFileMap;
		}
		return updatedContainedModelFileMap;
	}

	/**
	 * Find the top level IContainer corresponding to the original contained model file, so we can ensure we build a path that
	 * only contains 1 segment from the new parent.
	 * <p>
	 * @param originalContainedFile original top level file
	 * @param resources the original top level resources
	 * @return the original top level IContainer
	 */
	private static IContainer getOriginalTopContainer(IFile originalContainedFile, IResource[] resources)
	{
		// Only containers are considered, and the first whose full path is a prefix of the file's
		// path is used.
		IPath originalContainedFilePath = originalContainedFile.getFullPath();

		for (int i = 0; i < resources.length; i++)
		{
			if (resources[i] instanceof IContainer
			    && resources[i].getFullPath().isPrefixOf(originalContainedFilePath))
			{
				return (IContainer)resources[i];
			}
		}

		return null;
	}

	/**
	 * Get the string replacement changes from a resource move.
	 * @throws Exception
	 */
	protected void replaceStringsInUpdatedOriginalClosedModels()
	    throws Exception
	{
		// Rewriting is skipped when none of the moved models is closed.
		if (!getUpdatedOriginalContainedClosedModelFilesMap().isEmpty())
		{
			Collection pairs = getReplacementStringPairs();
			replaceStrings(pairs);
		}
	}

	/**
	 * Get the set of all models in the workspace. Subclasses should override this if they prefer to define a limited scope.
	 * The baseline scope implementation is to return all models in the workspace.
	 * @return the collection of all models in the workspace
	 * @throws Exception
	 */
	protected Set getAllModels()
	    throws Exception
	{
		// Covers every project in the workspace.
		return getContainedModelFiles(ResourcesPlugin.getWorkspace().getRoot().getProjects());
	}

	/*
	 * Get strings to replace based on the original contained model file map to the updated contained model file map.
	 */
	private Collection getReplacementStringPairs()
	    throws Exception
	{
		List stringPairs = new ArrayList();

		// here we get all models, because we might reference a model that is NOT part of the move
		Set allModels = getAllModels();

		// but that's ok because we only need the new location of those models that ARE part of the move and we can
		// then exclude the original location of those models which we know we're not interested in.
		allModels.removeAll(getUpdatedOriginalContainedModelFilesMap().values());

		Iterator it = allModels.iterator();
		IFile nonOriginalModelFile = null;

		while (it.hasNext())
		{
			nonOriginalModelFile = (IFile)it.next();
			// Each remaining model gets its own handler, because the href strings are relative to
			// the file that holds them.
			IStringHandler handler = new ResourceChangeStringHandler(nonOriginalModelFile, nonOriginalModelFile);

			Map.Entry entry = null;
			Iterator entryIt = getUpdatedOriginalContainedClosedModelFilesMap().entrySet().iterator();

			while (entryIt.hasNext())
			{
				entry = (Map.Entry)entryIt.next();

				IFile originalModelFile = (IFile)entry.getKey();
				IFile updatedOriginalModelFile = (IFile)entry.getValue();

				// The old string is this model's href prefix to the original location; the new one
				// prefers the denormalized form of the updated location and falls back to the
				// relative form.
				String oldString = handler.getString(originalModelFile);

				// if we have a denormalized path, replace it, otherwise replace workspace relative.
	            String newString = handler.getPathMapString(updatedOriginalModelFile);
	            if (newString == null)
	            {
	            	newString = handler.getString(updatedOriginalModelFile);
	            }
				// Identical strings need no rewrite; each pair is tagged with the updated model
				// file it points to.
				if (!oldString.equals(newString))
				{
					stringPairs.add(new BaseChange.StringPair(updatedOriginalModelFile, oldString, newString));
				}

				// if the string at one time had a denormalized form and it is different from what we are replacing it with, fix it
	            oldString = handler.getPathMapString(originalModelFile);
	            if (oldString != null && !oldString.equals(newString))
	            {
					stringPairs.add(new BaseChange.StringPair(updatedOriginalModelFile, oldString, newString));
	            }
			}
		}

		return stringPairs;
	}
}
