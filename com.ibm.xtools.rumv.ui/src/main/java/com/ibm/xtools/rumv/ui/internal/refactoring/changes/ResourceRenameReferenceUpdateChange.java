/*
 * Main child change for a rename. The rename itself has already happened before this runs, so
 * doPerform does nothing and the work lies in postProcess and the path map. It remembers the old
 * full path and parent container at construction, then finds the renamed resource in that parent
 * by its new name. For a renamed diagram file it sets the diagram's name inside an EMF
 * transaction, and saves and unloads the file only if it had to load it. It also maps each model
 * file inside the old resource to its counterpart under the new name, and provides static helpers
 * that run code in EMF transactions with validation and, optionally, notifications turned off.
 */
package com.ibm.xtools.rumv.ui.internal.refactoring.changes;

import com.ibm.icu.text.MessageFormat;
import com.ibm.xtools.emf.core.internal.resource.RMPResource;
import com.ibm.xtools.rumv.ui.internal.l10n.RumvUIResourceManager;
import com.ibm.xtools.rumv.ui.internal.util.DiagramFileUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.transaction.util.TransactionUtil;
import org.eclipse.emf.workspace.AbstractEMFOperation;
import org.eclipse.gmf.runtime.emf.core.util.ResourceUtil;
import org.eclipse.gmf.runtime.notation.Diagram;
import org.eclipse.ltk.core.refactoring.Change;

/**
 * Subclass to implement UI rename change
 */
public class ResourceRenameReferenceUpdateChange extends ResourceChange {

	private String newName;

	private IPath originalFullPath;

	private IContainer originalContainer;

	/**
	 * Filled lazily by getUpdatedOriginalContainedModelFilesMap and then reused; keys are the
	 * original IFile handles, values the resources under the new name.
	 */
	private Map updatedContainedModelFileMap;

	public static String getLabel(IResource resource, String newName) {
		return MessageFormat.format(
				RumvUIResourceManager.Refactoring_ReferenceRenameUpdate,
				new Object[] { resource.getFullPath().toString(),
						newName });
	}

	public ResourceRenameReferenceUpdateChange(IResource resource,
			String newName, boolean updateRefs, boolean isMandatory) {
		super(getLabel(resource, newName), new IResource[] { resource },
				updateRefs);
		this.newName = newName;
		// Captured now because the handle keeps the old path; after the rename, only the parent
		// plus newName can locate the resource.
		originalFullPath = resource.getFullPath();
		originalContainer = resource.getParent();
	}

	private String getNewName() {
		return newName;
	}

	public Change doPerform(IProgressMonitor pm) throws Exception {
		// We have already renamed the resource by this point, we don't need to
		// rename anything here
		return null;
	}

	/**
	 * Ensures that the specified runnable is run atomically with appropriate
	 * settings to avoid bogus validation responses or other things that are
	 * unacceptable in the context of a refactoring operation.
	 * 
	 * @param context
	 *            context in which document is running
	 * @param runnable
	 *            the runnable to execute within the operation
	 * 
	 * @throws ExecutionException
	 *             if the operation fails
	 */
	public static void runUnchecked(Object context, final Runnable runnable)
			throws ExecutionException {
		// These keys are the EMF transaction option names for an unprotected write and for
		// skipping validation.
		Map options = new HashMap();
		options.put("unprotected", Boolean.TRUE);
		options.put("no_validation", Boolean.TRUE);

		runTransaction(context, runnable, options);
	}

	/**
	 * Ensures that the specified runnable is run atomically and in such a way
	 * that no notifications, validation triggers, validation, or other things
	 * will occur that are unacceptable in the context of a refactoring
	 * operation.
	 * 
	 * @param context
	 *            context in which document is running
	 * @param runnable
	 *            the runnable to execute within the operation
	 * 
	 * @throws ExecutionException
	 *             if the operation fails
	 */
	public static void runSilently(Object context, final Runnable runnable)
			throws ExecutionException {
		Map options = new HashMap();
		// Adds silent and no-triggers on top of runUnchecked's options, so listeners and triggers
		// are suppressed as well.
		options.put("silent", Boolean.TRUE);
		options.put("no_triggers", Boolean.TRUE);

		options.put("unprotected", Boolean.TRUE);
		options.put("no_validation", Boolean.TRUE);

		runTransaction(context, runnable, options);
	}

	/**
	 * Creates an operation to execute the runnable with the specified options.
	 * 
	 * @param context
	 *            context in which document is running
	 * @param runnable
	 *            the runnable to execute within the operation
	 * @param options
	 *            the transaction options by which the runnable is to be
	 *            controlled
	 * 
	 * @throws ExecutionException
	 *             if the operation fails
	 */
	public static void runTransaction(Object context, final Runnable runnable,
			Map options) throws ExecutionException {
		// The operation has an empty label and simply runs the runnable in the editing domain
		// found for context, reporting OK.
		final AbstractEMFOperation operation = new AbstractEMFOperation(
				TransactionUtil.getEditingDomain(context),
				"", options) {
			protected IStatus doExecute(IProgressMonitor monitor,
					IAdaptable info) throws ExecutionException {
				runnable.run();
				return Status.OK_STATUS;
			}
		};

		// The status returned by execute is not checked; only an ExecutionException reaches the
		// caller.
		operation.execute(new NullProgressMonitor(), null);
	}

	/**
	 * Update the name of any loaded diagram file to match the new file name.
	 */
	protected void postProcess() throws Exception {
		// rename the diagram
		IResource renamedResource = getOriginalContainer().findMember(
				getNewName());

		// Folders and missing resources (findMember returns null) stop here.
		if (!(renamedResource instanceof IFile)) {
			// not an IFile
			return;
		}

		IFile diagramFile = (IFile) renamedResource;

		if (!DiagramFileUtil.isDiagramFileExtension(renamedResource
				.getFileExtension())) {
			// not a diagram
			return;
		}

		// One-element arrays let the anonymous runnables, which can capture only final locals,
		// hand back the save exception, the loaded flag and the loaded resource.
		final Exception[] exception = new Exception[1];
		final boolean[] alreadyLoaded = new boolean[] { true };

		final ResourceSet resourceSet = ResourceUtil.getResourceSet();
		final URI uri = URI.createPlatformResourceURI(diagramFile.getFullPath()
				.toString(), true);
		// Passing false only looks up an already-loaded resource; null means the diagram is not in
		// the shared resource set.
		final Resource[] resource = new Resource[] { resourceSet
				.getResource(uri, false) };

		if (resource[0] == null) {
			// load the diagram
			alreadyLoaded[0] = false;

			// Loading runs in a silent transaction, so the load itself fires no notifications,
			// triggers or validation.
			runSilently(TransactionUtil.getEditingDomain(resourceSet), new Runnable() {

				public void run() {
					resource[0] = resourceSet.getResource(uri, true);
				}});
		}

		if (resource[0] == null) {
			// sanity check
			return;
		}

		try {
			List contents = resource[0].getContents();

			if (!contents.isEmpty()) {
				final Object obj = contents.get(0);

				if (obj instanceof Diagram) {
					runUnchecked(TransactionUtil.getEditingDomain(obj), new Runnable() {
						public void run() {
							((Diagram) obj).setName(newName);
							// A diagram that was already loaded keeps the new name only in memory.
							// One loaded here is saved at once, keeping its content version.
							if (!alreadyLoaded[0]) {
								Map options = new HashMap();
								options.put(RMPResource.OPTION_PRESERVE_CONTENT_VERSION, Boolean.TRUE);
								try {
									resource[0].save(options);
								} catch (Exception e) {
									// run() cannot throw a checked exception, so the save failure
									// is stored and rethrown after cleanup.
									exception[0] = e;
								}
							}
						}});
				}
			}
		} finally {
			// Unloading runs even if the renaming failed, so the shared set never keeps a resource
			// this method loaded.
			if (!alreadyLoaded[0]) {
				resource[0].unload();
				resourceSet.getResources().remove(resource[0]);
			}
		}

		if (exception[0] != null) {
			throw exception[0];
		}
	}

	protected void replaceStringsInUpdatedOriginalClosedModels()
			throws Exception {
		// do nothing
	}

	protected Map getUpdatedOriginalContainedModelFilesMap() throws Exception {
		if (updatedContainedModelFileMap == null) { // Cache the map after
													// creating it the first
													// time.
			updatedContainedModelFileMap = new HashMap();

			IResource renamedResource = getOriginalContainer().findMember(
					getNewName());
			// Old and new paths share the same parent, so they have equal segment counts.
			// Stripping that many segments from each contained file gives its path below the
			// renamed resource.
			int renamedResourceSegmentCount = renamedResource.getFullPath()
					.segmentCount();
			for (Iterator iter = getOriginalContainedModelFiles().iterator(); iter
					.hasNext();) {
				IFile originalContainedFile = (IFile) iter.next();

				IPath relativePath = originalContainedFile.getFullPath()
						.removeFirstSegments(renamedResourceSegmentCount);
				// Renaming folder /P/old to /P/new (2 segments) maps /P/old/sub/m.emx to /P/new's
				// member sub/m.emx. Renaming file /P/old.emx leaves no segments, so it maps to
				// /P/new.emx itself.
				if (relativePath.segmentCount() == 0) { // If the container
														// itself was renamed
														// then we won't have a
														// relative path
					updatedContainedModelFileMap.put(originalContainedFile,
							renamedResource);
				} else {
					updatedContainedModelFileMap
							.put(
									originalContainedFile,
									((IContainer) renamedResource)
											.findMember(relativePath));
				}
			}
		}
		return updatedContainedModelFileMap;
	}

	private IContainer getOriginalContainer() {
		return originalContainer;
	}

	protected IPath getOriginalFullPath() {
		return originalFullPath;
	}
}
