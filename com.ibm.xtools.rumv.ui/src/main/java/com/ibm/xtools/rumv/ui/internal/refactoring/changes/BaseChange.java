/*
 * Defines the abstract base for refactoring changes that alter one UML model element and then
 * rewrite every workspace model file that refers to it. A referring file is handled one of two
 * ways: if it is loaded as an EMF resource (open), its proxy URIs are edited in memory; if it
 * exists only on disk (closed), its href lines are rewritten as text. perform runs the subclass's
 * doPerform inside a transactional command, and only on success rewrites references,
 * post-processes, touches and saves the affected models. Subclasses supply maps of old and new
 * string handlers, which are paired into StringPair objects that name a file, every old spelling
 * and the new string. Most queries are computed lazily once and cached in fields, and cleanup
 * clears them all after a successful perform.
 */
package com.ibm.xtools.rumv.ui.internal.refactoring.changes;

import com.ibm.xtools.rumv.ui.internal.RumvUIDebugOptions;
import com.ibm.xtools.rumv.ui.internal.RumvUIPlugin;
import com.ibm.xtools.rumv.ui.internal.l10n.RumvUIResourceManager;
import com.ibm.xtools.rumv.ui.internal.refactoring.RefactoringHelper;
import com.ibm.xtools.uml.core.internal.constants.UmlConstants;
import com.ibm.xtools.uml.msl.internal.resources.ILogicalUMLResource;
import com.ibm.xtools.uml.msl.internal.resources.LogicalUMLResourceProvider;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.InternalEList;
import org.eclipse.emf.ecore.xmi.impl.XMLHelperImpl;
import org.eclipse.emf.ecore.xmi.impl.XMLLoadImpl;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.workspace.util.WorkspaceSynchronizer;
import org.eclipse.gmf.runtime.common.core.command.CommandResult;
import org.eclipse.gmf.runtime.common.core.command.FileModificationValidator;
import org.eclipse.gmf.runtime.common.core.command.ICommand;
import org.eclipse.gmf.runtime.common.core.util.Log;
import org.eclipse.gmf.runtime.common.core.util.Trace;
import org.eclipse.gmf.runtime.emf.commands.core.command.AbstractTransactionalCommand;
import org.eclipse.gmf.runtime.emf.core.edit.MEditingDomain;
import org.eclipse.gmf.runtime.emf.core.util.ResourceUtil;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.uml2.uml.Profile;

/**
 * base class for all UML model changes used by RUMV's refactorings
 * 
 */
public abstract class BaseChange
		extends Change {

	/**
	 * indicates whether the specified file extension is that of a
	 * file whose references can be updated
	 * 
	 *  
	 */
	public static boolean isSupportedFileExtension(String extension) {
		// A null extension, which IResource.getFileExtension returns for a name without a dot, is
		// never supported.
		if (extension == null)
			return false;

		// Only the argument is lower-cased, so "DNX" becomes "dnx" and matches, while table
		// entries are compared exactly as they stand.
		extension = extension.toLowerCase();

		// A linear scan over the short table that stops at the first equal entry.
		for (int i = 0; i < supportedModelFileExtensions.length; i++)
			if (supportedModelFileExtensions[i].equals(extension))
				return true;

		return false;
	}

	/**
	 * Extensions that mark a workspace file as a model file. They filter the files collected under
	 * containers and the loaded EMF resources that count as open models. Profile files pass this
	 * test, but isProfile later keeps them out of text and proxy rewriting.
	 */
	protected static final String[] supportedModelFileExtensions = {
			UmlConstants.MODEL_EXTENSION, UmlConstants.MODEL_FRAGMENT_EXTENSION,
			"dnx", "tpx", UmlConstants.PROFILE_EXTENSION}; //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * indicates the abscence of a conflict, conflict detail, or value
	 */
	protected static final int NONE = -1;

	/**
	 * 64 times 1024, so 65536 characters of buffer for the readers that scan and rewrite model
	 * files line by line.
	 */
	protected static final int BUFFER_SIZE = 64 * 1024;

	/**
	 * Reuses the XML loader's encoding sniffing without loading a model: it points the inherited
	 * input stream field at a file and asks the inherited no-argument getEncoding for the declared
	 * encoding.
	 */
	private static class FileEncodingDetector
			extends XMLLoadImpl {

		FileEncodingDetector() {
			// A plain helper is enough, because only getEncoding is ever called on this loader.
			super(new XMLHelperImpl());
		}

		String getEncoding(IFile file) throws IOException {

			// The stream goes into the inherited is field because the no-argument getEncoding
			// reads from that field rather than from a parameter.
			try {
				is = new FileInputStream(file.getLocation().toFile());

				return getEncoding();
			} finally {
				// The stream is closed and the field cleared even when detection throws, so the
				// cached detector never carries one file's stream into the next call.
				if (is != null) {
					is.close();
					is = null;
				}
			}
		}
	}

	/**
	 * Created by getFileEncodingDetector on first use and shared by every read and rewrite this
	 * change performs; cleanup clears it.
	 */
	private FileEncodingDetector fileEncodingDetector;

	/**
	 * Fixed at construction. When false, perform runs doPerform only and skips reference
	 * rewriting, post-processing and saving, and getAffectedModelFiles leaves out the referencing
	 * files.
	 */
	private boolean updateRefs;
	private String name;
	private Object modifiedElement;
	/**
	 * Cached results of the closed and open referencing scans. doNotUpdateReferencesInTheseFiles
	 * removes files from these same collections.
	 */
	private Collection referencingClosedModelFiles;
	private Collection referencingOpenedModelFiles;
	/**
	 * Null until perform resets it to OK just before doPerform. A subclass reports failure by
	 * replacing it, which makes perform roll back, and isValid returns it.
	 */
	private RefactoringStatus executionStatus;
	/**
	 * Files or containers given by the caller; getOriginalContainedModelFiles expands them into
	 * model files.
	 */
	private Collection originalWorkspaceResources;
	/**
	 * Holds IFiles despite its name: the supported model files found under
	 * originalWorkspaceResources, computed once.
	 */
	private Collection originalContainedModels;
	private Collection originalOpenedModels;
	/**
	 * Maps each workspace model file to its loaded EMF resource. It is built once from the shared
	 * resource set and is the source of both open-model views and of the resources that are
	 * touched before saving.
	 */
	private Map originalOpenedModelsFilesToEResourceMap;
	private Collection originalOpenedModelFiles;
	/**
	 * Model files in open projects that have no loaded EMF resource, found once by walking every
	 * open project.
	 */
	private Collection originalClosedModelFiles;
	// Map<IStringHandler oldKey, IStringHandler newValue>
	private Map oldStringNewStringMap;
	/**
	 * Cached array returned by getAffectedModelFiles; setAffectedFiles replaces it and
	 * doNotUpdateReferencesInTheseFiles rebuilds it.
	 */
	private IFile[] affectedFiles;
	/**
	 * Old-file to new-file maps for each group of files. A file that does not move maps to itself.
	 */
	private Map updatedReferencingClosedModelFilesMap;
	private Map updatedReferencingOpenedModelFilesMap;
	private Map updatedOriginalContainedOpenModelFilesMap;
	private Map updatedOriginalContainedClosedModelFilesMap;
	/**
	 * Loaded resources of the affected files with profiles and empty resources removed;
	 * preSaveModels touches these and returns them for saving.
	 */
	private Set<Resource> resourcesToBeTouchedByBaseChange;
	/**
	 * The logical UML resources that wrap resourcesToBeTouchedByBaseChange, built on demand by
	 * their getter.
	 */
	private Set<ILogicalUMLResource> logicalModelsToBeTouchedByBaseChange;

	/**
	 * Cached array of the referencing files only, without the files that contain the modified
	 * element.
	 */
	private IFile[] referencingAffectedFiles;

	/**
	 * Logical resources set aside instead of saved when saveResources returns false. It is created
	 * on first access through getResourcesToSave.
	 */
	private Set<ILogicalUMLResource> resourcesToSave = null;

	/**
	 * constructs an initialized change base object.
	 * 
	 * @param name
	 *            the name of the change
	 * @param modifiedElement
	 *            the model element modified by the change
	 * @param originalWorkspaceResources
	 *            the workspace resources containing the modified element
	 * @param updateRefs
	 *            whether the referencing models should be updated
	 */
	protected BaseChange(String name, Object modifiedElement,
			Collection originalWorkspaceResources, boolean updateRefs) {
		// Only stores the arguments; every derived collection waits until first use, so building a
		// change touches neither the workspace nor the models.
		this.name = name;
		this.modifiedElement = modifiedElement;
		this.originalWorkspaceResources = originalWorkspaceResources;
		this.updateRefs = updateRefs;
	}

	/**
	 * Gets the map for old (before the change) strings (i.e. IDs and URI) and
	 * their respective string handlers.
	 * 
	 * @return map
	 */
	protected abstract Map getOldStringHandlerMap()
			throws Exception;

	/**
	 * Gets the map for new (after the change) strings (i.e. IDs and URI) and
	 * their respective string handlers.
	 * 
	 * @return map
	 */
	protected abstract Map getNewStringHandlerMap()
			throws Exception;

	/**
	 * Replaces the URIs strings in the updated (after the change) resources
	 * that are currently open.
	 */
	protected abstract void replaceURIStringOfUpdatedOriginalContainedOpenModels()
			throws Exception;

	/**
	 * Replaces the strings in updated resources that are currently closed (i.e.
	 * IDs and URIs).
	 */
	protected abstract void replaceStringsInUpdatedOriginalClosedModels()
			throws Exception;

	/**
	 * Gets a map containing the files that contain the modified element
	 * (before and after the change).
	 * 
	 * @return map where keys are the original files and values are the new file
	 */
	protected abstract Map getUpdatedOriginalContainedModelFilesMap()
			throws Exception;

	/**
	 * Performs the change. Subclasses override this method to perform the
	 * actual change.
	 * 
	 * @param pm
	 *            a progress monitor
	 * 
	 * @return undo change
	 * 
	 * @throws Exception
	 *             if the change fails
	 */
	protected abstract Change doPerform(IProgressMonitor pm)
			throws Exception;

	/**
	 * Makes a URI from the specified fragment and URI string.
	 * 
	 * @param fragment
	 *            the URI fragment
	 * @param uriString
	 *            the URI string
	 * @return the URI
	 */
	protected abstract URI makeURI(String fragment, String uriString);

	/**
	 * Gets the URI string of the specified referenced object as seen from the
	 * specified resource.
	 * 
	 * @param eObj
	 *            the referenced object
	 * @param eResource
	 *            the referencing resource
	 * @return the URI string, or null
	 */
	protected abstract String getURIString(InternalEObject eObj,
			Resource eResource);

	/**
	 * Gets the directly referencing opened models. Directly referencing here
	 * means that as an effect of the change, the open models will be modified
	 * (i.e. the container file of the changed element is open and directly
	 * referenced by others modified as a consequence of the change).
	 */
	protected abstract Collection getDirectlyReferencingOpenedModels()
			throws Exception;

	/**
	 * Gets the open target model of the change.
	 * <P>
	 * By default this method returns null.
	 * </P>
	 */
	protected Resource getTargetOpenedModel()
			throws Exception {
		// A null result adds no target file to the affected sets. An override adds its resource's
		// workspace file when the resource has one.
		return null;
	}

	/**
	 * Called after the changes performed within {@link #doPerform} have been
	 * committed. This allows subclasses to perform other changes that would be
	 * illegal within a transactional context.
	 * <P>
	 * By default this method does nothing.
	 * </P>
	 * 
	 * @throws Exception
	 *             if the change fails
	 */
	protected void postProcess()
			throws Exception {
		// Nothing by default
	}
	
	/**
	 * Called after the changes performed within {@link #doPerform} have been
	 * undone on rollback of the command. This allows subclasses to perform other changes that should be
	 * done on rollback.
	 * <P>
	 * By default this method does nothing.
	 * </P>
	 * 
	 * @throws Exception
	 *             if the change fails
	 */
	protected void postRollback()
			throws Exception {
		// Nothing by default
	}
	
	/**
	 * Gets the model file encoding detector.
	 * 
	 * @return file encoding detector
	 */
	protected FileEncodingDetector getFileEncodingDetector() {

		// Lazy creation. Because cleanup nulls the field, a later call builds a fresh detector.
		if (fileEncodingDetector == null)
			fileEncodingDetector = new FileEncodingDetector();

		return fileEncodingDetector;
	}

	/**
	 * sets the execution status flagging the specified throwable as fatal.
	 * 
	 * @param ex
	 *            an exception
	 */
	protected void setExecutionStatus(Throwable ex) {
		// The throwable's message becomes the status text, and a null message falls back to the
		// generic refactoring error text.
		String message = ex.getMessage();

		if (message == null)
			message = RumvUIResourceManager.Refactoring_ErrorMessage;

		// ERROR is used both as severity and as code, and the throwable is attached so it can be
		// logged and shown with the status.
		Status status = new Status(IStatus.ERROR, RumvUIPlugin.getPluginId(),
				IStatus.ERROR, message, ex);
		setExecutionStatus(RefactoringStatus.create(status));
	}

	// METHODS COMMON TO REFACTORING CHANGES*********************************

	/**
	 * get a descriptive name for this change. this name will be used to
	 * represent the change in a list of conflicts
	 */
	public String getName() {
		// Returns null after a successful perform, because cleanup clears the name.
		return name;
	}

	/**
	 * initialize any state information that must be initialized in the UI
	 * thread
	 * 
	 * @param pm
	 *            progress monitor
	 */
	public void initializeValidationData(IProgressMonitor pm) {
		// by default, do nothing
	}

	/**
	 * checks whether the change preconditions still hold.
	 * 
	 * @param pm
	 *            a progress monitor
	 * 
	 * @return OK status if no execution status has been set, otherwise the
	 *         execution status
	 * 
	 * @exception CoreException
	 *                if the change has been discovered in an illegal state
	 */
	public RefactoringStatus isValid(IProgressMonitor pm)
			throws CoreException, OperationCanceledException {
		// With no status set, which is the case before perform or after cleanup, the change is
		// reported valid.
		if (getExecutionStatus() == null)
			return OK_STATUS;

		return getExecutionStatus();
	}

	/**
	 * gets the model element modified by this change
	 * 
	 * @return the modified element
	 */
	public Object getModifiedElement() {
		// Null after a successful perform, because cleanup clears it.
		return modifiedElement;
	}

	/**
	 * Gets the model files affected by this change. The referencing files are
	 * included only if the references are to be updated.
	 */
	public IFile[] getAffectedModelFiles()
			throws Exception {
		// Computed once and then reused. A HashSet gathers the files, so a file found by several
		// queries appears once. Unlike findAffectedFiles, this also includes the closed
		// referencing files.
		if (affectedFiles == null) {
			Set files = new HashSet(getOriginalContainedModelFiles());
			// When the target resource has no workspace file, WorkspaceSynchronizer.getFile yields
			// null and nothing is added.
			Resource res = getTargetOpenedModel();
			if (res != null) {
				IFile file = WorkspaceSynchronizer.getFile(res);
				if (file != null)
					files.add(file);
			}
			// Referencing files count only when references will be rewritten. With updateRefs
			// false the array holds just the contained files and the target's file.
			if (isUpdateRefs()) {
				files.addAll(getReferencingClosedModelFiles());
				files.addAll(getReferencingOpenedModelFiles());
				files.addAll(getModelFiles(getDirectlyReferencingOpenedModels()));
			}
			// The same array instance is returned until setAffectedFiles,
			// doNotUpdateReferencesInTheseFiles or cleanup replaces it.
			affectedFiles = (IFile[]) files.toArray(new IFile[files.size()]);
		}

		return affectedFiles;
	}

	/**
	 * Gets the model files affected by this change's references updates.
	 */
	public IFile[] getAffectedReferencingModelFiles()
			throws Exception {

		// The same kind of lazy union as getAffectedModelFiles, but it leaves out the contained
		// and target files and ignores updateRefs.
		if (referencingAffectedFiles == null) {

			Set files = new HashSet(getReferencingClosedModelFiles());
			files.addAll(getReferencingOpenedModelFiles());
			files.addAll(getModelFiles(getDirectlyReferencingOpenedModels()));

			referencingAffectedFiles = (IFile[]) files
					.toArray(new IFile[files.size()]);
		}
		return referencingAffectedFiles;

	}

	/**
	 * gets the execution status for this change.
	 * 
	 *  
	 */
	protected RefactoringStatus getExecutionStatus() {
		return executionStatus;
	}

	/**
	 * sets the execution status for this change.
	 * 
	 *  
	 */
	protected void setExecutionStatus(RefactoringStatus executionStatus) {
		this.executionStatus = executionStatus;
	}

	/**
	 * gets the closed workspace model files referencing the modified element
	 * 
	 * @return a collection of closed IFiles referencing the modified element
	 */
	protected Collection getReferencingClosedModelFiles()
			throws Exception {

		// The first call reads every closed model file from disk. Later calls reuse the result.
		if (referencingClosedModelFiles == null)
			referencingClosedModelFiles = getOptimizedReferencingClosedModelFiles();

		return referencingClosedModelFiles;
	}

	/**
	 * gets the open workspace model files referencing the modified element
	 * 
	 * @return a collection of opened IFiles referencing the modified element
	 */
	protected Collection getReferencingOpenedModelFiles()
			throws Exception {

		// Uses the scan mode that asks getURIString for every referenced object and never compares
		// resolved resource URIs.
		if (referencingOpenedModelFiles == null)
			referencingOpenedModelFiles = getOptimizedReferencingOpenModelFiles();

		return referencingOpenedModelFiles;
	}

	/**
	 * replace the original modified element ID references by the updated ones
	 * in closed model files
	 */
	protected void replaceStringsInClosedModels()
			throws Exception {
		// No closed file refers to the element, so nothing on disk needs rewriting.
		if (getReferencingClosedModelFiles().isEmpty())
			return;

		// Pairs from all referencing files go into one list. replaceStrings then rewrites each
		// file once and applies only the pairs labelled with that file.
		List pairs = new ArrayList();
		for (Iterator it = getUpdatedReferencingClosedModelFilesMap().entrySet()
				.iterator(); it.hasNext();) {
			Map.Entry next = (Map.Entry) it.next();
			// Old strings are computed as seen from the original file and new strings as seen from
			// its updated file. A referencing file that is itself moved therefore gets strings
			// relative to its new place.
			pairs.addAll(getReplacementStringPairs((IFile) next.getKey(),
					(IFile) next.getValue(), getOldStringHandlerNewStringHandlerMap()));
		}
		replaceStrings(pairs);
	}

	/**
	 * Gets a map for the closed files that reference the modified element
	 * (before and after the change).
	 * 
	 * @return map where keys are the original files and values are the new file
	 * @throws Exception
	 */
	protected Map getUpdatedReferencingClosedModelFilesMap()
			throws Exception {
		// Each closed referencing file maps to its new location if it is one of the moved
		// contained files, and to itself otherwise.
		if (updatedReferencingClosedModelFilesMap == null)
			updatedReferencingClosedModelFilesMap = updateFiles(getReferencingClosedModelFiles());

		return updatedReferencingClosedModelFilesMap;
	}

	/**
	 * Gets a map for the open files that reference the modified element (before
	 * and after the change).
	 * 
	 * @return map where keys are the original files and values are the new file
	 * @throws Exception
	 */
	protected Map getUpdatedReferencingOpenedModelFilesMap()
			throws Exception {
		if (updatedReferencingOpenedModelFilesMap == null)
			updatedReferencingOpenedModelFilesMap = updateFiles(getReferencingOpenedModelFiles());

		return updatedReferencingOpenedModelFilesMap;
	}

	/**
	 * Gets a map for the original resources that contain the modified element
	 * and are closed(before and after the change).
	 * 
	 * @return map where keys are the original files and values are the new file
	 * @throws Exception
	 */
	protected Map getUpdatedOriginalContainedClosedModelFilesMap()
			throws Exception {
		// Keeps only the entries of the subclass's contained-file map whose original file has no
		// loaded EMF resource. It is built once.
		if (updatedOriginalContainedClosedModelFilesMap == null) {
			updatedOriginalContainedClosedModelFilesMap = new HashMap();
			Iterator it = getUpdatedOriginalContainedModelFilesMap().entrySet()
					.iterator();
			Map.Entry entry = null;
			IFile originalFile = null;
			Collection originalClosedModelsFiles = getOriginalClosedModelsFiles();
			while (it.hasNext()) {
				entry = (Map.Entry) it.next();
				originalFile = (IFile) entry.getKey();
				// Membership is a hash lookup, since the closed files are gathered in a HashSet.
				if (originalClosedModelsFiles.contains(originalFile))
					updatedOriginalContainedClosedModelFilesMap.put(
							originalFile, entry.getValue());
			}
		}

		return updatedOriginalContainedClosedModelFilesMap;
	}

	/**
	 * Gets a map for the original resources that contain the modified element
	 * and are open(before and after the change).
	 * 
	 * @return map where keys are the original files and values are the new file
	 * @throws Exception
	 */
	protected Map getUpdatedOriginalContainedOpenModelFilesMap()
			throws Exception {
		// Keeps only the entries of the subclass's contained-file map whose original file is
		// loaded as an EMF resource. It is built once.
		if (updatedOriginalContainedOpenModelFilesMap == null) {
			updatedOriginalContainedOpenModelFilesMap = new HashMap();
			Iterator it = getUpdatedOriginalContainedModelFilesMap().entrySet()
					.iterator();
			Map.Entry entry = null;
			IFile originalFile = null;
			Collection originalOpenModelsFiles = getOriginalOpenedModelsFiles();
			while (it.hasNext()) {
				entry = (Map.Entry) it.next();
				originalFile = (IFile) entry.getKey();
				// The open files are the key set of the file-to-resource map, so this is a hash
				// lookup.
				if (originalOpenModelsFiles.contains(originalFile))
					updatedOriginalContainedOpenModelFilesMap.put(originalFile,
							entry.getValue());
			}
		}

		return updatedOriginalContainedOpenModelFilesMap;
	}

	/**
	 * Update the specified files using the map for the files that contain the
	 * modified element (before and after the change).
	 * 
	 * @param files
	 *            the files to update; if no updated file is found for a file,
	 *            the file itself is used as its own value
	 * @return map where keys are the original files and values are the new file
	 * @throws Exception
	 */

	protected Map updateFiles(Collection files)
			throws Exception {
		// Example: for files {a, b}, where the contained-file map holds a mapped to a2, the result
		// is {a mapped to a2, b mapped to b}.
		Map resourceOldToNewMap = new HashMap();
		Iterator it = files.iterator();
		for (; it.hasNext();) {

			IFile file = (IFile) it.next();
			// The subclass map is requested once per file, so any caching of it is left to the
			// subclass.
			IFile updatedFile = (IFile) getUpdatedOriginalContainedModelFilesMap()
					.get(file);
			if (updatedFile != null) {
				resourceOldToNewMap.put(file, updatedFile);

			} else {
				resourceOldToNewMap.put(file, file);

			}
		}
		return resourceOldToNewMap;
	}

	/**
	 * replace the original modified element ID references by the updated ones
	 * in open model files
	 */
	protected void replaceURIStringsInOpenModels()
			throws Exception {
		// Open referencing files have loaded resources, so their references are changed in memory
		// rather than in the file text.
		if (getReferencingOpenedModelFiles().isEmpty())
			return;

		List pairs = new ArrayList();
		// Only the new files are used. URI pairs do not depend on a file, and the file only tells
		// replaceURIStrings which loaded resource to edit.
		for (Iterator it = getUpdatedReferencingOpenedModelFilesMap().values()
				.iterator(); it.hasNext();)
			pairs.addAll(getReplacementURIStringPairs((IFile) it.next(), getOldStringHandlerNewStringHandlerMap()));

		replaceURIStrings(pairs);
	}

	/**
	 * replace the original modified element ID references by the updated ones
	 * in model files
	 */
	protected void replaceStrings()
			throws Exception {

		// Order: first the text of closed referencing files, then proxies in open referencing
		// files, then the subclass's updates of the element's own files. perform calls this after
		// the transactional command has committed.
		replaceStringsInClosedModels();
		replaceURIStringsInOpenModels();

		// update the references in the original models after the changed
		// element has been moved to a different file
		replaceURIStringOfUpdatedOriginalContainedOpenModels();
		// does the same for the closed models
		replaceStringsInUpdatedOriginalClosedModels();

	}

	/**
	 * returns the set of command options to pass to the transactional command.
	 * 
	 * @return command options map
	 */
	protected Map<String, Boolean> getCommandOptions() {
		// Null runs the transactional command with its default options. Subclasses can return
		// options for it.
		return null;
	}

	/**
	 * performs the change
	 */
	public Change perform(IProgressMonitor pm)
			throws CoreException {
		Change change = null;

		// Five units in all: one before doPerform, one after it, and two after the string
		// replacement. pm.done completes the rest.
		pm.beginTask(getName(), 5);

		// Stays empty unless file validation is requested. The list is passed to the command as
		// its affected files and to the approval request below.
		List files = Collections.EMPTY_LIST;

		try {
			// isNeedToValidateFiles is false by default, so by default no files are listed and
			// approval is asked for none.
			if (isNeedToValidateFiles()) {
				files = findAffectedFiles();
			}
		} catch (Exception e) {

			// A failure while computing the files is traced and rethrown as a CoreException before
			// any command exists, so no model has changed yet.
			Trace.catching(RumvUIPlugin.getInstance(),
					RumvUIDebugOptions.EXCEPTIONS_CATCHING, getClass(),
					"perform", //$NON-NLS-1$
					e);
			Trace.throwing(RumvUIPlugin.getInstance(),
					RumvUIDebugOptions.EXCEPTIONS_THROWING, getClass(),
					"perform", //$NON-NLS-1$
					e);
			String message = e.getMessage();
			if (message == null)
				message = RumvUIResourceManager.Refactoring_ErrorMessage;

			IStatus status = new Status(IStatus.ERROR,
					RumvUIPlugin.getPluginId(), IStatus.ERROR, message, e);
			throw new CoreException(status);
		}

		// The command has an empty label. The change's name is used only for the progress task.
		ICommand cmd = new AbstractTransactionalCommand(getEditingDomain(), "", //$NON-NLS-1$
				getCommandOptions(), files) {
			// Runs inside the write transaction: it caches the contained files, resets the status
			// to OK and calls doPerform. Exceptions become an error status instead of propagating,
			// so the command result always carries a status together with whatever undo change was
			// built.
			protected CommandResult doExecuteWithResult(IProgressMonitor monitor,
					IAdaptable info)
					throws ExecutionException {
				Change undo = null;
				IStatus status = Status.OK_STATUS;

				try {
					// Forces the contained-file set to be computed and cached from the workspace
					// before doPerform alters anything.
					getOriginalContainedModelFiles();

					// The reset lets doPerform signal failure by replacing the status without
					// throwing. perform checks the status after the command returns.
					setExecutionStatus(OK_STATUS);
					pm.worked(1);

					// doPerform does the model edit and returns the undo change. It shares this
					// command's progress monitor.
					undo = doPerform(pm);

					pm.worked(1);

					// Closed referencing files are offered for modification approval only when
					// doPerform reported success. A refused approval becomes the command status,
					// and perform then rolls back.
					if (getExecutionStatus().isOK()) {

						// ask for status approving the modification of the
						// closed edited files
						// in case these are under source configuration
						// management
						status = FileModificationValidator
								.approveFileModification((IFile[]) getReferencingClosedModelFiles()
										.toArray(
												new IFile[getReferencingClosedModelFiles()
														.size()]));
					}
				} catch (Exception e) {
					Trace
							.catching(
									RumvUIPlugin.getInstance(),
									RumvUIDebugOptions.EXCEPTIONS_CATCHING,
									getClass(), "perform", e); //$NON-NLS-1$
					Trace
							.throwing(
									RumvUIPlugin.getInstance(),
									RumvUIDebugOptions.EXCEPTIONS_THROWING,
									getClass(), "perform", e); //$NON-NLS-1$
					String message = e.getMessage();
					if (message == null)
						message = RumvUIResourceManager.Refactoring_ErrorMessage;

					status = new Status(IStatus.ERROR, RumvUIPlugin
							.getPluginId(), IStatus.ERROR, message, e);
				}

				// The undo change reaches perform as the command's return value.
				return new CommandResult(status, undo);
			}
		};

		// ask for status approving the modification of the open edited files
		// in case these are under source configuration management
		IStatus status = FileModificationValidator
				.approveFileModification((IFile[]) files.toArray(new IFile[files
						.size()]));

		// When approval is refused, the command never runs and the refused status is thrown below.
		if (status.isOK()) {
			try {
				// Running through the command commits doPerform's edits as one transaction before
				// any file text is rewritten.
				status = cmd.execute(pm, null);
				// The undo change from doPerform, or null if it threw.
				change = (Change) cmd.getCommandResult().getReturnValue();

				// Both the command status and doPerform's own execution status must be OK. A
				// subclass that sets an error status without throwing still causes the rollback
				// branch.
				if (status.isOK() && getExecutionStatus() != null
						&& getExecutionStatus().isOK()) {
					// Rewriting, post-processing and saving run outside the transaction. They
					// happen only when updateRefs is set and at least one affected file exists;
					// otherwise postProcess is not called either.
					if (isUpdateRefs() && getAffectedModelFiles().length > 0) {
						replaceStrings();

						pm.worked(2);

						// do a bit of post processing on the (transactional)
						// change
						postProcess();
						// preSaveModels touches the affected resources and returns them. A null
						// return from an override skips saving.
						Collection resourcesToSave = preSaveModels();
						if (resourcesToSave != null)
							saveModels(resourcesToSave);
					}
				} else {
					// Undoes the command with a fresh monitor, then lets the subclass revert work
					// done outside the transaction.
					cmd.undo(new NullProgressMonitor(), null);
					postRollback();
				}
			} catch (Exception e) {
				// An exception thrown after a successful command does not undo it. It only becomes
				// the error status thrown below.
				Trace.catching(RumvUIPlugin.getInstance(),
						RumvUIDebugOptions.EXCEPTIONS_CATCHING, getClass(),
						"perform", //$NON-NLS-1$
						e);
				Trace.throwing(RumvUIPlugin.getInstance(),
						RumvUIDebugOptions.EXCEPTIONS_THROWING, getClass(),
						"perform", //$NON-NLS-1$
						e);
				String message = e.getMessage();
				if (message == null)
					message = RumvUIResourceManager.Refactoring_ErrorMessage;

				status = new Status(IStatus.ERROR, RumvUIPlugin.getPluginId(),
						IStatus.ERROR, message, e);
			}
		}

		// Any non-OK status ends perform with a CoreException and skips cleanup, so cached state
		// survives a failure.
		if (!status.isOK())
			throw new CoreException(status);

		// After success, all cached collections and the descriptive fields are cleared, so getName
		// and getModifiedElement return null from then on.
		cleanup();

		pm.done();

		// The undo change built by doPerform.
		return change;
	}

	/**
	 * gets the editing domain used by this change to execute its main
	 * transactional command.
	 * <P>
	 * By default, this method returns {@link MEditingDomain#INSTANCE}. Most
	 * subclasses should generally not override this aspect of the default
	 * behavior.
	 * </P>
	 * 
	 * @return a transactional editing domain for mutation
	 */
	protected TransactionalEditingDomain getEditingDomain() {
		// The shared editing domain. An override runs the main command in a different domain.
		return MEditingDomain.INSTANCE;
	}

	/**
	 * Built freshly on each call, from the same sources as getAffectedModelFiles. It leaves out
	 * the closed referencing files, which the command asks approval for after doPerform.
	 */
	protected List findAffectedFiles()
			throws Exception {
		Set affected = new HashSet(getOriginalContainedModelFiles());

		Resource res = getTargetOpenedModel();
		if (res != null) {
			IFile file = WorkspaceSynchronizer.getFile(res);
			if (file != null)
				affected.add(file);
		}

		if (isUpdateRefs()) {
			affected.addAll(getReferencingOpenedModelFiles());
			affected.addAll(getModelFiles(getDirectlyReferencingOpenedModels()));
		}

		return new ArrayList(affected);
	}

	protected boolean isNeedToValidateFiles() {
		// False by default, so perform lists no files for the command or for the first approval
		// request.
		return false;
	}

	/**
	 * Returns the collection of resources to save. This method may be
	 * overridden by derived change classes to customize the behavior of
	 * refactoring actions.
	 * 
	 * @return the resources to save
	 * @throws Exception
	 */
	protected Collection<Resource> preSaveModels()
			throws Exception {
		// The cached set is passed to RefactoringHelper.touchResouce and then returned unchanged
		// for saving.
		Set<Resource> resources = getResourcesToBeTouchedByBaseChange();

		RefactoringHelper.touchResouce(resources);

		return resources;

	}

	/**
	 * Gets the resources to be touched by base change
	 * 
	 * @return
	 * @throws Exception
	 */
	protected Set<Resource> getResourcesToBeTouchedByBaseChange()
			throws Exception {
		// Keeps only affected files that have a loaded EMF resource; closed files are rewritten on
		// disk and need no save. Profile and empty resources are then dropped. Computed once.
		if (resourcesToBeTouchedByBaseChange == null) {
			Map fileToResMap = getOriginalOpenedModelsFilesToEResourceMap();
			resourcesToBeTouchedByBaseChange = new HashSet();
			IFile[] files = getAffectedModelFiles();

			for (int i = 0; i < files.length; i++) {
				Resource res = (Resource) fileToResMap.get(files[i]);
				if (res != null)
					resourcesToBeTouchedByBaseChange.add(res);
			}

			resourcesToBeTouchedByBaseChange = removeProfileModels(resourcesToBeTouchedByBaseChange);
		}
		return resourcesToBeTouchedByBaseChange;
	}

	/**
	 * Gets the logical models to be touched by base change
	 * 
	 * @return
	 * @throws Exception
	 */
	protected Set<ILogicalUMLResource> getLogicalModelsToBeTouchedByBaseChange()
			throws Exception {
		// Wraps each resource in its logical UML resource. The HashSet drops duplicates when the
		// provider returns the same logical resource for several fragments.
		if (logicalModelsToBeTouchedByBaseChange == null) {
			logicalModelsToBeTouchedByBaseChange = new HashSet();
			Set<Resource> resources = getResourcesToBeTouchedByBaseChange();
			Iterator<Resource> iterator = resources.iterator();
			while (iterator.hasNext()) {
				Resource resource = iterator.next();
				logicalModelsToBeTouchedByBaseChange
						.add(LogicalUMLResourceProvider
								.getLogicalUMLResource(resource));
			}
		}
		return logicalModelsToBeTouchedByBaseChange;
	}

	/**
	 * Gets the list (IEditorPart) of currently instantiated editors (in all
	 * workbench windows)
	 * 
	 * @return
	 */
	protected List getEditors() {
		// Walks every window, page and editor reference of the workbench, so it must run where the
		// workbench is available.
		List editors = new ArrayList(2);
		IWorkbenchWindow[] windows = PlatformUI.getWorkbench()
				.getWorkbenchWindows();
		for (int i = 0; i < windows.length; i++) {
			IWorkbenchPage[] pages = windows[i].getPages();
			for (int j = 0; j < pages.length; j++) {
				IEditorReference[] refs = pages[j].getEditorReferences();
				for (int k = 0; k < refs.length; k++) {
					// getEditor(false) returns null for an editor that is listed but not yet
					// created; such editors are skipped rather than restored.
					IEditorPart editor = refs[k].getEditor(false);
					if (editor != null)
						editors.add(editor);
				}
			}
		}
		return editors;
	}

	/**
	 * Find the matching editors (IEditorpart) for specified modelFile and list
	 * of editors.
	 * 
	 * @param modelFile
	 * @param editors
	 * @return List of editors (IEditorpart)
	 */
	protected List findMatchingEditors(IFile modelFile, List editors) {
		// Matches on the file of an IFileEditorInput, so editors whose input is not a workspace
		// file never match.
		List matchingEditors = new ArrayList();
		for (Iterator it = editors.iterator(); it.hasNext();) {

			IEditorPart editor = (IEditorPart) it.next();
			if (editor != null && editor.getEditorInput() instanceof IFileEditorInput) {
				IFileEditorInput input = (IFileEditorInput) editor
						.getEditorInput();
				IFile file = input.getFile();
				if (modelFile.equals(file))
					matchingEditors.add(editor);
			}
		}
		return matchingEditors;
	}

	/**
	 * Save the specified model (EMF model) resources. Unmanaged modified
	 * models are first saved through their matching editors; the models that
	 * remain modified are then saved, or collected for a later save if
	 * {@link #saveResources()} returns false.
	 * 
	 * @param resources
	 *            the EMF resources to save
	 */
	protected void saveModels(Collection resources)
			throws Exception {

		// With no active window or page, unmanaged models cannot be saved through editors and are
		// saved directly below if they are still modified.
		IWorkbenchWindow workbenchWindow = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow();
		IWorkbenchPage workbenchPage = workbenchWindow != null ? workbenchWindow
				.getActivePage()
				: null;
		List editors = getEditors();

		// Despite its name, collects every logical resource still left to save, both managed ones
		// and unmanaged ones that stayed modified.
		Set<ILogicalUMLResource> managedResources = new HashSet<ILogicalUMLResource>();

		for (Iterator it = resources.iterator(); it.hasNext();) {

			// Several EMF resources can belong to one logical resource. The contains check below
			// handles each logical resource only once.
			Resource eResource = (Resource) it.next();
			ILogicalUMLResource lResource = LogicalUMLResourceProvider
					.getLogicalUMLResource(eResource);

			// skip resources already collected or not dirty
			if (managedResources.contains(lResource))
				continue;
			// Unmodified logical resources are skipped.
			if (lResource.isModified()) {
				// if the model is managed then let the resource management take
				// care of things
				if (lResource.isManaged())
					managedResources.add(lResource);
				else {
					// Saves each editor open on this file without a confirmation prompt, and stops
					// once the logical resource is no longer modified.
					if (workbenchPage != null) {
						// save the associated open editors
						IFile file = WorkspaceSynchronizer.getFile(eResource);
						if (file != null)
							for (Iterator matchingEditorsIt = findMatchingEditors(
									file, editors).iterator(); matchingEditorsIt
									.hasNext()
									&& lResource.isModified();)
								workbenchPage.saveEditor(
										(IEditorPart) matchingEditorsIt.next(),
										false);
					}
					// If saving the editors did not clear the modified state, the resource is
					// saved with the rest below.
					if (lResource.isModified())
						managedResources.add(lResource);
				}
			}
		}

		// saveResources is asked for each entry. When it returns false, the entry goes to
		// getResourcesToSave for a later save instead.
		for (Iterator<ILogicalUMLResource> iterator = managedResources.iterator(); iterator
				.hasNext();) {

			if (saveResources()) {
				LogicalUMLResourceProvider
						.saveResource(iterator.next());
			} else {
				getResourcesToSave().add(iterator.next());
			}
		}
	}

	/**
	 * tells whether the modified resources should be saved by this change
	 */
	protected boolean saveResources() {

		// True by default, so saveModels saves immediately and getResourcesToSave stays empty.
		return true;

	}

	/**
	 * @return Returns the resourcesToSave.
	 */
	public Set<ILogicalUMLResource> getResourcesToSave() {
		// Created on first access, so callers always get a set they can add to.
		if (resourcesToSave == null)
			resourcesToSave = new HashSet();
		return resourcesToSave;
	}

	/**
	 * Remove the profile models, i.e. keep those whose top element is not a
	 * profile. Resources without contents are dropped as well.
	 * 
	 * @param models
	 * @return the set of non-profile models
	 */
	protected Set removeProfileModels(Collection models) {

		// A resource counts as a profile when its first root object is a UML Profile. A resource
		// with no contents is also left out, since there is nothing to test.
		Set nonProfileModels = new HashSet();

		for (Iterator it = models.iterator(); it.hasNext();) {
			Resource eResource = (Resource) it.next();

			List contents = eResource.getContents();
			if (contents.size() > 0)
				if (!(contents.get(0) instanceof Profile))
					nonProfileModels.add(eResource);
		}

		return nonProfileModels;
	}

	protected Collection getOriginalWorkspaceResources() {
		return originalWorkspaceResources;
	}

	// ====================================================================
	// Commonly used queries *****
	// ====================================================================

	/**
	 * gets the workspace model files originally containing the modified
	 * element.
	 * 
	 * @return a collection of IFiles containing the modified element
	 */
	protected Collection<IFile> getOriginalContainedModelFiles()
			throws Exception {
		// Built once. It is a mutable HashSet, which doNotUpdateReferencesInTheseFiles later
		// removes files from.
		if (originalContainedModels == null) {
			originalContainedModels = getContainedModelFiles((IResource[]) getOriginalWorkspaceResources()
					.toArray(
							new IResource[getOriginalWorkspaceResources()
									.size()]));
		}

		return originalContainedModels;
	}

	/**
	 * Gets a map made of keys corresponding to the values of the entries in the
	 * old string handler map and of value corresponding to the values of the
	 * new sting handler map.
	 */
	protected Map getOldStringHandlerNewStringHandlerMap()
			throws Exception {
		// Joins the subclass maps on their keys. For each key of the new map, the old map's value
		// becomes a key and the new map's value its value, and keys missing from the old map are
		// dropped. Example: old {k:h1} and new {k:h2, j:h3} give {h1:h2}. Computed once.
		if (oldStringNewStringMap == null) {
			oldStringNewStringMap = new HashMap();

			Iterator entriesIt = getNewStringHandlerMap().entrySet().iterator();
			Map.Entry entry = null;

			while (entriesIt.hasNext()) {
				entry = (Map.Entry) entriesIt.next();

				// The old map is requested again for every entry.
				Object oldString = getOldStringHandlerMap().get(entry.getKey());
				if (oldString != null)
					oldStringNewStringMap.put(oldString, entry.getValue());

			}

		}

		return oldStringNewStringMap;
	}

	/**
	 * gets the pairs of old and new strings to be replaced in the specified
	 * file
	 * 
	 * @param oldFile
	 *            the file before the change
	 * @param newFile
	 *            the file after the change
	 * @param old2NewStringMap
	 *            map of old string handlers to new string handlers
	 * @return Collection of string pairs
	 */
	protected Collection getReplacementStringPairs(
			IFile oldFile,
			IFile newFile,
			Map old2NewStringMap) {
		// For each entry, one new string is chosen, and every handler in the old handler's chain
		// contributes its plain and path-map old strings. Plain old strings share one pair and
		// path-map old strings another, both mapping to that new string. An old string equal to
		// the new one is not added.
		List stringPairs = new ArrayList();
		Iterator handlersIt = old2NewStringMap.entrySet().iterator();
		Map.Entry entry = null;

		while (handlersIt.hasNext()) {
			entry = (Map.Entry) handlersIt.next();

			IStringHandler oldStringHandler = (IStringHandler) entry.getKey();
			IStringHandler newStringHandler = (IStringHandler) entry.getValue();

			// The path-map form is preferred, so a reference is written in path-map form whenever
			// the new file has one.
			String newString = newStringHandler.getPathMapString(newFile);
			if (newString == null)
				newString = newStringHandler.getString(newFile);

			StringPair uriPair = null;
			StringPair pathmapPair = null;
			String oldString;

			// for each string handler of the entry, collect the old string
			for (; oldStringHandler != null; oldStringHandler = oldStringHandler
					.next()) {
				oldString = oldStringHandler.getString(oldFile);

				// Example: a chain h1 then h1b with plain strings "a" and "b" and new string "c"
				// gives one pair with old "a" plus extra "b", both replaced by "c".
				if (!oldString.equals(newString))
					if (uriPair == null) {
						uriPair = new StringPair(newFile, oldString, newString);
						stringPairs.add(uriPair);
					} else {
						uriPair.addOldString(oldString);
					}

				// A handler without a path-map form returns null here and adds nothing to the
				// path-map pair.
				oldString = oldStringHandler.getPathMapString(oldFile);
				if (oldString != null)
					if (!oldString.equals(newString))
						if (pathmapPair == null) {
							pathmapPair = new StringPair(newFile, oldString,
									newString);
							stringPairs.add(pathmapPair);
						} else {
							pathmapPair.addOldString(oldString);
						}
			}
		}
		return stringPairs;
	}

	/**
	 * gets the pairs of old and new URI strings to be replaced in the
	 * specified file
	 * 
	 * @param file
	 *            the file in which the strings are replaced
	 * @param old2NewStringMap
	 *            map of old string handlers to new string handlers
	 * @return Collection of string pairs
	 */
	protected Collection getReplacementURIStringPairs(
			IFile file,
			Map old2NewStringMap) {
		// Same pairing rules as getReplacementStringPairs, but using the file-independent URI
		// strings. The file only labels the pairs for replaceURIStrings.
		List stringPairs = new ArrayList();
		Iterator handlersIt = old2NewStringMap.entrySet().iterator();
		Map.Entry entry = null;

		while (handlersIt.hasNext()) {
			entry = (Map.Entry) handlersIt.next();

			IStringHandler oldStringHandler = (IStringHandler) entry.getKey();
			IStringHandler newStringHandler = (IStringHandler) entry.getValue();

			// The path-map URI form is preferred when the new handler has one.
			String newString = newStringHandler.getPathMapURIString();
			if (newString == null)
				newString = newStringHandler.getURIString();

			StringPair uriPair = null;
			StringPair pathmapPair = null;
			String oldString;

			// for each string handler of the entry, collect the old string
			for (; oldStringHandler != null; oldStringHandler = oldStringHandler
					.next()) {
				oldString = oldStringHandler.getURIString();

				if (!oldString.equals(newString))
					if (uriPair == null) {
						uriPair = new StringPair(file, oldString, newString);
						stringPairs.add(uriPair);
					} else {
						uriPair.addOldString(oldString);
					}

				oldString = oldStringHandler.getPathMapURIString();
				if (oldString != null)
					if (!oldString.equals(newString))
						if (pathmapPair == null) {
							pathmapPair = new StringPair(file, oldString,
									newString);
							stringPairs.add(pathmapPair);
						} else {
							pathmapPair.addOldString(oldString);
						}
			}
		}
		return stringPairs;
	}

	/**
	 * Looks through the closed model files, checking the files one by one for
	 * references to the contents of the original contained model files.
	 */
	protected Set getOptimizedReferencingClosedModelFiles()
			throws Exception {
		// Two-stage test. A file is kept only if some line contains a string of one of the
		// contained files and that same line also contains one of the modified element's old
		// strings.
		Collection closedModelsFiles = getOriginalClosedModelsFiles();
		if (!closedModelsFiles.isEmpty()) {
			// One handler per original contained file. With none, no closed file can refer to
			// them.
			Set oldStringHandlers = getContentOldHandlerSet();
			if (!oldStringHandlers.isEmpty()) {
				Set referencingClosedModelResource = new HashSet();
				Iterator it = closedModelsFiles.iterator();
				IFile file;
				while (it.hasNext()) {
					file = (IFile) it.next();

					// Strings are recomputed for each file, because a handler's strings depend on
					// the file they are seen from.
					if (containsAnyString(file, getContainedStrings(file,
							oldStringHandlers))) {
						referencingClosedModelResource.add(file);
					}
				}
				return referencingClosedModelResource;
			}
		}

		// Returned when there are no closed files or no contained files.
		return Collections.EMPTY_SET;
	}

	// Optimization: we only need this to take place once per change
	private Collection allOldURIStrings;

	// computed once and cached
	private Collection allOldURIStrings()
			throws Exception {
		// Computed on first use and kept until cleanup. Unlike the per-file strings, URI strings
		// do not depend on a file.
		if (allOldURIStrings == null) {
			allOldURIStrings = getContainedURIString(getOldStringHandlerMap()
					.values());
		}
		return allOldURIStrings;
	}

	private Collection allOldStrings(IFile file)
			throws Exception {
		// Not cached. containsAnyString calls it at most once per scanned file.
		return getContainedStrings(file, getOldStringHandlerMap().values());
	}

	/**
	 * gets a set of content old handlers for the all the original workspace
	 * contained model files of the modified element
	 * 
	 * @return Set
	 * @throws Exception
	 */
	protected Set getContentOldHandlerSet()
			throws Exception {
		// Each contained file gets a handler built with that file as both of its arguments. The
		// set is rebuilt on every call.
		Set contentOldHandlerSet = new HashSet();
		Collection containedModelFiles = getOriginalContainedModelFiles();

		IFile file;
		for (Iterator it = containedModelFiles.iterator(); it.hasNext();) {

			file = (IFile) it.next();
			contentOldHandlerSet.add(new ResourceChangeStringHandler(file, file));
		}
		return contentOldHandlerSet;
	}

	/**
	 * gets the strings of the specified string handlers (and of their chained
	 * handlers) for the specified file, including the path mapped strings
	 * 
	 * @param file
	 *            the file
	 * @param oldStringHandlers
	 *            the string handlers
	 * @return Collection of strings
	 */
	protected Collection getContainedStrings(
			IFile file,
			Collection oldStringHandlers) {
		// Walks each handler's whole chain. Each handler adds its plain string and, when it has
		// one, its path-map string, so the list can hold duplicates.
		List strings = new ArrayList();
		Iterator handlersIt = oldStringHandlers.iterator();
		while (handlersIt.hasNext()) {
			for (IStringHandler next = (IStringHandler) handlersIt.next(); next != null; next = next
					.next()) {
				strings.add(next.getString(file));
				String pathmapString = next.getPathMapString(file);
				if (pathmapString != null)
					strings.add(pathmapString);
			}
		}
		return strings;
	}

	/**
	 * gets the URI strings of the specified string handlers (and of their
	 * chained handlers), including the path mapped URI strings
	 * 
	 * @param oldStringHandlers
	 *            the string handlers
	 * @return Collection of URI strings
	 */
	protected Collection getContainedURIString(Collection oldStringHandlers) {
		// Same walk as getContainedStrings but with URI strings, which do not depend on a file.
		List strings = new ArrayList();
		Iterator handlersIt = oldStringHandlers.iterator();
		while (handlersIt.hasNext()) {
			for (IStringHandler next = (IStringHandler) handlersIt.next(); next != null; next = next
					.next()) {
				strings.add(next.getURIString());
				String pathmapURI = next.getPathMapURIString();
				if (pathmapURI != null)
					strings.add(pathmapURI);
			}
		}
		return strings;
	}

	/**
	 * Gets the open referencing files, also checking resolved references
	 * 
	 * @return
	 * @throws Exception
	 */
	Set getCompleteReferencingOpenModelFiles()
			throws Exception {
		// Complete mode also compares the resource URIs of referenced objects that are already
		// resolved, not only proxy URI strings.
		return getOptimizedReferencingOpenModelFiles(true);
	}

	/**
	 * Gets the optimized referencing open model files
	 * 
	 * @return
	 * @throws Exception
	 */

	protected Set getOptimizedReferencingOpenModelFiles()
			throws Exception {
		return getOptimizedReferencingOpenModelFiles(false);

	}

	/**
	 * Gets the optimized referencing open model files
	 * 
	 * @param complete
	 * @return
	 * @throws Exception
	 */
	protected Set getOptimizedReferencingOpenModelFiles(boolean complete)
			throws Exception {
		Set referencingOpenedModels = new HashSet();
		// with a single original contained model file, that file's own open
		// model does not need to be checked
		Collection openedModels = new ArrayList();
		// With exactly one contained file, that file's own loaded resource is left out, so its
		// internal references do not make it count as referencing. With several contained files,
		// every loaded model is scanned.
		if (getOriginalContainedModelFiles().size() == 1) {
			Object originalContainedModelFile = getOriginalContainedModelFiles()
					.iterator().next();
			for (Iterator iterator = getOriginalOpenedModels().iterator(); iterator
					.hasNext();) {
				Resource resource = (Resource) iterator.next();
				IFile file = WorkspaceSynchronizer.getFile(resource);
				// A resource with no workspace file gives null here, which never equals the file,
				// so it stays in the scan.
				if (!originalContainedModelFile.equals(file))
					openedModels.add(resource);
			}
		} else
			openedModels = getOriginalOpenedModels();

		if (!openedModels.isEmpty()) {
			Iterator it = openedModels.iterator();
			Resource eResource = null;
			// One list of URI strings for all contained files, reused for every loaded model.
			Collection strings = getContainedURIString(getContentOldHandlerSet());
			while (it.hasNext()) {
				eResource = (Resource) it.next();

				if (containsAnyURIString(eResource, strings, complete))
					referencingOpenedModels.add(eResource);
			}
		}
		// Converted back to workspace files, and resources without one drop out.
		return getModelFiles(referencingOpenedModels);
	}

	/**
	 * tells whether the specified resource (EMF model) contains some of the
	 * original strings (e.g. IDs) of the containing resource(s) (EMF models) of
	 * the modified/moved model elements. This will help evaluate the necessity
	 * update the reference strings in other EMF models
	 * 
	 * @param eResource
	 *            the resource to search
	 * @param stringsSet
	 *            the URI strings to look for
	 * @return boolean
	 * @throws Exception
	 */
	protected boolean containsAnyURIString(
			Resource eResource,
			Collection stringsSet)
			throws Exception {
		return containsAnyURIString(eResource, stringsSet, false);
	}

	/**
	 * Returns the decoded URI of the object's resource, so escaped characters compare equal to
	 * plain search strings. Returns null when there is no object, resource or URI.
	 */
	private String getResolvedURI(EObject eObj) {
		if (eObj != null) {
			Resource res = eObj.eResource();
			if (res != null) {
				URI uri = res.getURI();
				if (uri != null)
					return URI.decode(uri.toString());
			}
		}
		return null;
	}

	/**
	 * tells whether the specified resource (EMF model) contains some of the
	 * original strings (e.g. IDs) of the containing resource(s) (EMF models) of
	 * the modified/moved model elements. This will help evaluate the necessity
	 * update the reference strings in other EMF models
	 * 
	 * @param eResource
	 *            the resource to search
	 * @param stringsSet
	 *            the URI strings to look for
	 * @param includeResolved
	 *            if true, the URIs of the resources of resolved referenced
	 *            objects are checked as well
	 * @return boolean
	 * @throws Exception
	 */
	protected boolean containsAnyURIString(
			Resource eResource,
			Collection stringsSet,
			boolean includeResolved)
			throws Exception {
		// No strings means no match, and the resource is not walked.
		if (stringsSet.isEmpty())
			return false;

		String[] strings = (String[]) stringsSet.toArray(new String[stringsSet
				.size()]);

		// Walks every contained object without resolving proxies and checks each set reference
		// that is changeable, not containment and not derived.
		for (Iterator it = EcoreUtil.getAllProperContents(eResource, false); it
				.hasNext();) {

			EObject eObject = (EObject) it.next();
			for (Iterator refIt = eObject.eClass().getEAllReferences()
					.iterator(); refIt.hasNext();) {
				EReference reference = (EReference) refIt.next();

				if (!isValidReference(reference))
					continue;

				// Unset references are skipped, so default values and empty lists are never
				// fetched.
				if (!eObject.eIsSet(reference))
					continue;

				InternalEObject eObj;
				String uriPath;

				// eGet with resolve false keeps proxies unresolved, so their URIs still show how
				// the reference is written.
				if (reference.isMany()) {
					EList objects = (EList) eObject.eGet(reference, false);

					// getIterator gives a non-resolving iterator where the list supports one, so
					// reading the elements loads no other resource.
					for (Iterator objIt = getIterator(objects); objIt.hasNext();) {

						eObj = (InternalEObject) objIt.next();
						// In complete mode a resolved target is identified by its resource URI.
						// Otherwise, and for proxies, the subclass's getURIString supplies the
						// string.
						uriPath = (includeResolved && eObj != null && !eObj
								.eIsProxy()) ? getResolvedURI(eObj)
								: getURIString(eObj, eResource);
						// A hit needs a contained-file string and one of the modified element's
						// old URI strings in the same URI. The second check narrows a file-level
						// match to the changed element.
						if (uriPath != null)
							for (int i = 0; i < strings.length; i++)
								if (uriPath.indexOf(strings[i]) != -1
										&& containsString(allOldURIStrings(),
												uriPath))
									return true;
					}
				} else {
					// Single-valued reference: same test as for each element of a list, on the one
					// referenced object.
					eObj = (InternalEObject) eObject.eGet(reference, false);
					uriPath = (includeResolved && eObj != null && !eObj
							.eIsProxy()) ? getResolvedURI(eObj) : getURIString(
							eObj, eResource);
					if (uriPath != null)
						for (int i = 0; i < strings.length; i++)
							if (uriPath.indexOf(strings[i]) != -1
									&& containsString(allOldURIStrings(),
											uriPath))
								return true;
				}
			}
		}
		return false;
	}

	/**
	 * Tells whether the specified string contains any of the specified search
	 * strings
	 * 
	 * @param searchStrings
	 * @param string
	 * @return
	 */
	protected boolean containsString(Collection searchStrings, String string) {
		// Plain substring test, so a search string that is a prefix of a longer identifier also
		// matches.
		for (Iterator iterator = searchStrings.iterator(); iterator.hasNext();)
			if (string.indexOf((String) iterator.next()) != -1)
				return true;
		return false;
	}

	/**
	 * tells whether the specified file contains some of the specified
	 * strings. In the UML2 case these are the IDs of the modified model
	 * elements. By default this method uses a buffered reader with a large
	 * buffer
	 * 
	 * @param file
	 *            the file to search
	 * @param stringsSet
	 *            the strings to look for
	 * @return boolean
	 * @throws Exception
	 */
	protected boolean containsAnyString(IFile file, Collection stringsSet)
			throws Exception {

		// no changed string, no affected file
		if (stringsSet.isEmpty())
			return false;

		String[] strings = (String[]) stringsSet.toArray(new String[stringsSet
				.size()]);
		File ioFile = file.getLocation().toFile();
		// A file whose local copy does not exist is treated as not referencing.
		if (!ioFile.exists())
			return false;

		// The file is read in its declared XML encoding, so identifiers with non-ASCII characters
		// compare correctly.
		String encoding = getFileEncodingDetector().getEncoding(file);
		FileInputStream input = new FileInputStream(ioFile);
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(input, encoding),
					BUFFER_SIZE);
			String line;
			Collection allOldStrings = null;
			// Matching is per line, so the contained-file string and the old string must appear on
			// the same line.
			for (line = reader.readLine(); line != null; line = reader
					.readLine())
				for (int i = 0; i < strings.length; i++)
					if (line.indexOf(strings[i]) != -1) {
						// the old strings are computed only once per file
						if (allOldStrings == null)
							allOldStrings = allOldStrings(file);
						if (containsString(allOldStrings, line))
							return true;
					}

		} finally {
			// Closing in finally also runs on the early true return. The stream alone is closed
			// when the declared encoding is not supported and no reader was made.
			if (reader != null)
				reader.close();
			else
				input.close();
			reader = null;
		}
		return false;
	}

	/**
	 * gets the collection of original EMF models that are open.
	 * 
	 * @return the open EMF models
	 */
	protected Collection getOriginalOpenedModels() {
		// A view of the map's values, cached on first use.
		if (originalOpenedModels == null)
			originalOpenedModels = getOriginalOpenedModelsFilesToEResourceMap()
					.values();

		return originalOpenedModels;
	}

	/**
	 * gets the collection of files of opened original EMF models.
	 * 
	 * @return the files of the open EMF models
	 */
	protected Collection getOriginalOpenedModelsFiles() {
		// A view of the map's key set, cached on first use.
		if (originalOpenedModelFiles == null)
			originalOpenedModelFiles = getOriginalOpenedModelsFilesToEResourceMap()
					.keySet();

		return originalOpenedModelFiles;
	}

	/**
	 * gets the collection of model files of the open projects that are not
	 * open as EMF models.
	 * 
	 * @return the closed model files
	 */
	protected Collection getOriginalClosedModelsFiles()
			throws CoreException {
		// Closed projects are skipped. In open projects every supported model file without a
		// loaded resource counts as closed. Computed once.
		if (originalClosedModelFiles == null) {
			originalClosedModelFiles = new HashSet();
			IProject[] projects = ResourcesPlugin.getWorkspace().getRoot()
					.getProjects();
			Collection openModelsFiles = getOriginalOpenedModelsFiles();
			for (int i = 0; i < projects.length; i++)
				if (projects[i].isOpen())
					getClosedModelsFiles(projects[i], openModelsFiles,
							originalClosedModelFiles);
		}
		return originalClosedModelFiles;
	}

	/**
	 * adds the model files of the specified container that are not among the
	 * open model files to the specified collection of closed model files
	 */
	protected void getClosedModelsFiles(IContainer container,
			Collection openModelsFiles, Collection closedModelsFiles)
			throws CoreException {
		// Gathers all model files of the container first, then copies only those not in the open
		// set.
		Set containedModels = new HashSet();
		getContainedModelFiles(container, containedModels);
		IFile file = null;
		for (Iterator it = containedModels.iterator(); it.hasNext();) {

			file = (IFile) it.next();
			if (!openModelsFiles.contains(file))
				closedModelsFiles.add(file);
		}
	}

	/**
	 * gets the files containing the specified model elements
	 * 
	 * @param eObjects
	 *            the model elements
	 * @return a set of IFiles containing the specified model elements
	 */
	protected static Set getModelFiles(EObject[] eObjects) {
		// Objects outside any resource, or in a resource with no workspace file, add nothing.
		Set files = new HashSet();
		Resource r;
		IFile file = null;
		for (int i = 0; i < eObjects.length; i++) {
			r = eObjects[i].eResource();
			if (r != null) {
				file = WorkspaceSynchronizer.getFile(r);
				if (file != null)
					files.add(file);
			}
		}
		return files;
	}

	protected Set getModelFiles(Collection eResources) {
		Set files = new HashSet();
		Iterator it = eResources.iterator();
		IFile file = null;
		while (it.hasNext()) {
			// Resources with no workspace file are left out.
			file = WorkspaceSynchronizer.getFile((Resource) it.next());
			if (file != null)
				files.add(file);
		}
		return files;
	}

	protected ListIterator getIterator(EList objects) {

		// An InternalEList's basic iterator does not resolve proxies. A BasicEList's backing array
		// is iterated directly, and other lists use their own iterator.
		if (objects instanceof InternalEList)
			return ((InternalEList) objects).basicListIterator();
		if (objects instanceof BasicEList)
			return Arrays.asList(((BasicEList) objects).data()).listIterator();

		return objects.listIterator();

	}

	/**
	 * replaces the old URI strings by the new ones in the proxies referenced
	 * from the loaded resources of the specified string pairs' files
	 * 
	 * @param stringPairs
	 *            the string pairs
	 * @throws Exception
	 */
	protected void replaceURIStrings(Collection stringPairs)
			throws Exception {

		// Each file is processed once: the first pair seen for a file triggers a full pass that
		// applies every pair for that file, and later pairs for it are skipped. Profile files are
		// skipped and never marked visited.
		Set visitedFiles = new HashSet();
		Iterator it = stringPairs.iterator();
		StringPair stringPair;
		InternalEObject eObj = null;
		String uriPath;
		while (it.hasNext()) {
			stringPair = (StringPair) it.next();
			if (!visitedFiles.contains(stringPair.file)) {

				if (!isProfile(stringPair.file)) {
					visitedFiles.add(stringPair.file);
					// The resource is looked up by the file's location string. Only a resource
					// that is found and loaded is edited in memory, so files without one are left
					// alone.
					Resource eResource = ResourceUtil
							.findResource(stringPair.file.getLocation()
									.toString());

					// for opened files, the Ecore Resource should be loaded
					if (eResource != null && eResource.isLoaded()) {
						for (Iterator resIt = EcoreUtil.getAllProperContents(
								eResource, false); resIt.hasNext();) {
							EObject eObject = (EObject) resIt.next();

							// Same reference filter as containsAnyURIString, so exactly the
							// references that scan examined are candidates for rewriting.
							for (Iterator refIt = eObject.eClass()
									.getEAllReferences().iterator(); refIt
									.hasNext();) {
								EReference reference = (EReference) refIt.next();

								if (!isValidReference(reference))
									continue;

								if (!eObject.eIsSet(reference))
									continue;

								if (reference.isMany()) {
									EList objects = (EList) eObject.eGet(
											reference, false);
									// A ListIterator is needed so a replacement object can be set
									// at the current position.
									for (ListIterator objIt = getIterator(objects); objIt
											.hasNext();) {

										eObj = (InternalEObject) objIt.next();
										// A null URI string means the reference is left untouched.
										uriPath = getURIString(eObj, eResource);
										if (uriPath != null) {
											EObject replacement = replaceProxyURI(
													stringPairs, stringPair,
													eObj, eObject, reference,
													uriPath);
											// The base replaceProxyURI edits the proxy in place
											// and returns it, so set runs only when an override
											// returns a different object.
											if (replacement != eObj) {
												// set the replacement
												objIt.set(replacement);
											}

										}
									}
								} else {
									eObj = (InternalEObject) eObject.eGet(
											reference, false);
									uriPath = getURIString(eObj, eResource);
									if (uriPath != null) {
										EObject replacement = replaceProxyURI(
												stringPairs, stringPair, eObj,
												eObject, reference, uriPath);
										// Same in-place rule as the list case, for single-valued
										// references.
										if (replacement != eObj) {
											// set the replacement
											eObject.eSet(reference, replacement);
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * replaces the old strings in the proxy URI of the specified object with
	 * the new ones of the matching string pairs
	 * 
	 * @return the object to be referenced
	 */
	protected EObject replaceProxyURI(
			Collection<StringPair> pairs,
			StringPair pair,
			InternalEObject proxy,
			EObject owner,
			EReference reference,
			String uri) {
		// Applies every pair for this file to the URI string. Null means no old string occurred,
		// and the proxy stays as it is. Otherwise the old proxy fragment is kept and passed to
		// makeURI with the rewritten string.
		StringBuffer stringBuffer = getReplacementStringBuffer(pair.file, uri,
				pairs);
		if (stringBuffer != null)
			proxy.eSetProxyURI(makeURI(proxy.eProxyURI().fragment(),
					stringBuffer.toString()));

		return proxy;
	}

	/**
	 * tells whether the specified EReference is a valid one for assessing this
	 * kind of change i.e. changeable and neither containment nor derived
	 * 
	 * @param reference
	 *            the sample reference being tested for suitability
	 * @return boolean
	 */
	protected boolean isValidReference(EReference reference) {
		// Containment references hold owned objects rather than cross references, and derived or
		// unchangeable ones cannot be set, so they are neither scanned nor rewritten.
		return reference.isChangeable() && !reference.isContainment()
				&& !reference.isDerived();
	}

	/**
	 * pair of strings in a resource in which one should replace the former with
	 * the latter
	 */
	public static class StringPair {
		/**
		 * The file whose content or loaded resource the pair rewrites. Both replacement passes
		 * group their work by it.
		 */
		IFile file;

		String oldString;
		/**
		 * Extra old spellings added by addOldString. Null until the first one, and tried only when
		 * oldString is not found.
		 */
		private String[] moreOldStrings;

		/**
		 * Set by indexOfOldString to the old string that matched, so the caller knows how many
		 * characters to replace. Unchanged when a search finds nothing.
		 */
		String match;
		String newString;

		/**
		 * constructs an initialized StringPair.
		 * 
		 * @param file
		 *            the file in which the string pair occurs
		 * @param oldString
		 *            the old string to be replaced
		 * @param newString
		 *            the new string to be inserted
		 */
		public StringPair(IFile file, String oldString, String newString) {
			this.file = file;

			this.oldString = oldString;
			this.newString = newString;
		}

		/**
		 * adds the specified string of the pair to the collection of old
		 * strings handled by the receiver.
		 * 
		 * @param string
		 */
		void addOldString(String string) {
			// Grows the array by exactly one per call, copying the existing entries: {"a"} plus
			// "b" becomes {"a","b"}.
			int length;
			if (moreOldStrings == null) {
				length = 0;
				moreOldStrings = new String[1];
			} else {
				length = moreOldStrings.length;
				String[] newArray = new String[length + 1];
				System.arraycopy(moreOldStrings, 0, newArray, 0, length);
				moreOldStrings = newArray;
			}
			moreOldStrings[length] = string;
		}

		/**
		 * gets the index of the pair's old string within the specified string.
		 * 
		 * @param string
		 * @return
		 */
		public final int indexOfOldString(String string) {
			// Tries oldString first, then the extras in insertion order. It returns the first
			// hit's index or -1 and records the matching text in match.
			int result = string.indexOf(oldString);
			if (result >= 0)
				match = oldString;
			else if (moreOldStrings != null) {
				for (String old : moreOldStrings) {
					result = string.indexOf(old);
					if (result >= 0) {
						match = old;
						break;
					}
				}
			}
			return result;
		}

		/**
		 * gets the index of the pair's old string within the specified string
		 * buffer starting at the specified offset.
		 * 
		 * @param string
		 * @param offset
		 * @return
		 */
		public final int indexOfOldString(StringBuffer string, int offset) {
			// oldString is searched from offset, while the extra old strings are searched from the
			// start of the buffer.
			int result = string.indexOf(oldString, offset);
			if (result >= 0)
				match = oldString;
			else if (moreOldStrings != null) {
				for (String old : moreOldStrings) {
					result = string.indexOf(old);
					if (result >= 0) {
						match = old;
						break;
					}
				}
			}
			return result;
		}

		/**
		 * gets the index of the pair's old string within the specified string
		 * buffer.
		 * 
		 * @param string
		 * @return
		 */
		public final int indexOfOldString(StringBuffer string) {
			// Searches the whole buffer.
			return indexOfOldString(string, 0);
		}

	}

	/**
	 * gets the specified string with each matching pair's old string
	 * (using pair's matched string) replaced with the pair's new string.
	 * 
	 * @param file
	 *            the model file
	 * @param string
	 *            the model file content
	 * @param stringPairs
	 *            the string pairs
	 * @return the replaced string, or null if nothing was replaced
	 */
	protected StringBuffer getReplacementStringBuffer(
			IFile file,
			String string,
			Collection stringPairs) {
		// Applies each pair labelled with this file in turn. The first hit searches the original
		// string and later pairs search the growing buffer, so text written by one pair can be
		// matched by a later one.
		StringBuffer stringBuffer = null;
		Iterator it = stringPairs.iterator();
		StringPair pair = null;
		int next;
		while (it.hasNext()) {

			pair = (StringPair) it.next();
			if (pair.file.equals(file)) {
				// NONE is -1, the same value indexOf returns when nothing is found.
				int index = (stringBuffer == null) ? pair
						.indexOfOldString(string) : pair
						.indexOfOldString(stringBuffer);

				// only instantiate the string buffer if needed
				if (index != NONE) {

					// The buffer is created only on the first hit. A string with no old text costs
					// no copy, and the method returns null.
					if (stringBuffer == null)
						stringBuffer = new StringBuffer(string);

					do {
						// Replaces the matched text, then searches again from just past the
						// inserted text, so the new string is never rescanned. Example: in "x/a/a"
						// with match "a" and new "bb", index 2 becomes "x/bb/a", and the search
						// resumes at 4 and finds 5.
						stringBuffer.replace(index, index
								+ pair.match.length(), pair.newString);

						// only consider the remaining matches, keeping
						// the previously replaced string
						next = stringBuffer.indexOf(pair.match, index
								+ pair.newString.length());
						// Only the spelling recorded in match is searched for further occurrences
						// within this pair.
						if (next != NONE)
							index = next;
					} while (next != NONE);
				}
			}
		}
		return stringBuffer;
	}

	/**
	 * tells whether the specified file is a profile one.
	 * 
	 * @param file :
	 *            the file to be tested
	 * @return boolean
	 */
	protected boolean isProfile(IFile file) {

		// Exact, case-sensitive comparison of the extension.
		return file.getFileExtension().equals(UmlConstants.PROFILE_EXTENSION);
	}

	/**
	 * replaces all occurrences of the old strings by the new strings in
	 * the files of the specified string pairs
	 * 
	 * @param stringPairs
	 * @throws Exception
	 */
	protected void replaceStrings(Collection stringPairs)
			throws Exception {

		// Each file is rewritten once. All pairs for the first-seen file are applied line by line
		// into a temporary file, and the result becomes the file's new contents. Profiles are
		// skipped and never marked visited.
		Set visitedFiles = new HashSet();
		Iterator it = stringPairs.iterator();
		StringPair stringPair;
		String encoding;
		FileInputStream input = null;
		BufferedReader reader = null;
		BufferedWriter writer = null;
		File tempFile = null;

		while (it.hasNext()) {
			stringPair = (StringPair) it.next();
			if (!visitedFiles.contains(stringPair.file)) {
				if (!isProfile(stringPair.file)) {
					visitedFiles.add(stringPair.file);
					// The declared XML encoding is used for both reading and writing, so the
					// rewritten file keeps its encoding.
					encoding = getFileEncodingDetector()
							.getEncoding(stringPair.file);

					try {
						input = new FileInputStream(stringPair.file
								.getLocation().toFile());
						reader = new BufferedReader(new InputStreamReader(
								input, encoding), BUFFER_SIZE);
						// perform the replacement and write to a new temporary
						// file
						tempFile = File.createTempFile(stringPair.file
								.getName(), null);
						// deleteOnExit is a fallback in case the explicit delete below is not
						// reached.
						tempFile.deleteOnExit();
						writer = new BufferedWriter(new OutputStreamWriter(
								new FileOutputStream(tempFile), encoding));
						// write the replaced content to the new file
						String line;
						StringBuffer stringBuffer;
						for (line = reader.readLine(); line != null; line = reader
								.readLine()) {

							stringBuffer = null;
							// Only lines containing "href", the XMI form of a cross-document
							// reference, are rewritten; other lines are copied unchanged.
							if (line.indexOf("href") > -1)
								stringBuffer = getReplacementStringBuffer(
										stringPair.file, line, stringPairs);

							if (stringBuffer != null)
								writer.write(stringBuffer.toString());
							else
								writer.write(line);
							// newLine writes the platform line separator after every line.
							writer.newLine();
						}
						// Both streams are closed before setContents, so the temporary file is
						// complete and the original is no longer open. setContents then forces the
						// write even if the workspace is out of sync, and keeps no local history.
						writer.close();
						writer = null;
						reader.close();
						reader = null;
						// set the new content to the file
						stringPair.file.setContents(
								new BufferedInputStream(new FileInputStream(
										tempFile)), true, false,
								NULL_PROGRESS_MONITOR);
						// remove the temporary file now
						tempFile.delete();
						// Nulling the reference stops the catch block from deleting a temporary
						// file that was already handled.
						tempFile = null;
					} catch (Exception ex) {
						// cleanup before continuing
						if (writer != null)
							writer.close();
						if (reader != null)
							reader.close();
						else if (input != null)
							input.close();
						if (tempFile != null)
							tempFile.delete();
						// The failing file's streams and temporary file are released before
						// rethrowing. Files rewritten earlier in the loop stay rewritten.
						throw ex;
					}
				}
			}
		}
	}

	// =========================================================================
	// Utils
	// =========================================================================

	/**
	 * gets the supported model files contained in the specified resources. If a
	 * file in the list is unsupported or if a folder contains no supported
	 * model files, that file or folder is ignored.
	 * 
	 * @param resources
	 *            the resources which should be checked for contained model
	 *            files.
	 * @return the contained model files.
	 */
	public static Set<IFile> getContainedModelFiles(IResource[] resources)
			throws CoreException {
		// Files are kept only with a supported extension. Any other resource is treated as a
		// container and walked recursively.
		Set<IFile> containedModels = new HashSet();

		for (int i = 0; i < resources.length; i++)
			if (resources[i].getType() == IResource.FILE) {
				if (isSupportedFileExtension(resources[i].getFileExtension()))
					containedModels.add((IFile) resources[i]);
			} else // container
				getContainedModelFiles((IContainer) resources[i],
						containedModels);

		return containedModels;
	}

	/**
	 * gets the set of model files contained in the supplied container
	 * 
	 * @param container
	 *            a parent for the model files
	 *  
	 */
	public static void getContainedModelFiles(IContainer container,
			Collection models)
			throws CoreException {
		// Inaccessible containers, such as closed projects or missing folders, add nothing.
		if (!container.isAccessible())
			return;
		IResource[] members = container.members();
		for (int i = 0; i < members.length; i++)
			if (members[i] instanceof IFile) {
				// Only files with a supported extension are collected. Folders are walked
				// recursively to any depth.
				if (isSupportedFileExtension(members[i].getFileExtension()))
					models.add(members[i]);
			} else // folder
				getContainedModelFiles((IContainer) members[i], models);
	}

	/**
	 * gets a map for the workspace model files of the loaded EMF models,
	 * the key being the file and the value the loaded EMF resource
	 * 
	 * @return a map of files to EMF Resources
	 */
	protected Map getOriginalOpenedModelsFilesToEResourceMap() {
		// Scans the shared resource set once. A resource is included only if it is loaded, maps to
		// a workspace file, and that file is in the workspace with a supported extension.
		if (originalOpenedModelsFilesToEResourceMap == null) {
			// initialize the structures of the change
			originalOpenedModelsFilesToEResourceMap = new HashMap();

			Resource eResource;
			IResource memberResource;
			IFile file;

			IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace()
					.getRoot();
			for (Iterator it = ResourceUtil.getResourceSet().getResources()
					.iterator(); it.hasNext();) {
				eResource = (Resource) it.next();
				if (eResource.isLoaded()) {

					file = WorkspaceSynchronizer.getFile(eResource);
					if (file != null) {
						// findMember returns null when the file is not present in the workspace,
						// so such resources are left out.
						memberResource = workspaceRoot.findMember(file
								.getFullPath());
						if (memberResource != null
								&& isSupportedFileExtension(memberResource
										.getFileExtension()))
							originalOpenedModelsFilesToEResourceMap.put(
									memberResource, eResource);

					}
				}

			}
		}

		return originalOpenedModelsFilesToEResourceMap;
	}

	/**
	 * a progress monitor that ignores progress reports
	 */
	protected final static IProgressMonitor NULL_PROGRESS_MONITOR = new NullProgressMonitor();

	/**
	 * indicates whether the referencing models should be updated to reflect the
	 * changed element
	 */
	public final boolean isUpdateRefs() {

		// Final, so the choice made at construction cannot be changed by subclasses.
		return updateRefs;
	}

	/**
	 * the status of a successful execution
	 */
	protected final static RefactoringStatus OK_STATUS = new RefactoringStatus();

	/**
	 * Gets the affected model files, may return null if they were not yet
	 * initialized.
	 */
	protected IFile[] getAffectedFiles() {

		// Unlike getAffectedModelFiles, this never computes the array.
		return affectedFiles;
	}

	/**
	 * Sets the updated affected model files.
	 * 
	 * @param affectedFiles
	 */
	protected void setAffectedFiles(IFile[] affectedFiles) {

		// The new array is what getAffectedModelFiles returns from now on, and so it decides
		// whether perform rewrites references and which resources are touched if they are not yet
		// cached.
		this.affectedFiles = affectedFiles;
	}

	/**
	 * Request the operation to not update references in the specified files.
	 * 
	 * @param c
	 *            the files for which reference updates should be suppressed
	 */
	public void doNotUpdateReferencesInTheseFiles(Collection<IFile> c) {

		// Removes the files from the cached contained and referencing sets, computing them first
		// if needed, then rebuilds both affected-file arrays from the reduced sets. Maps and
		// resource sets already cached are not rebuilt.
		try {
			getOriginalContainedModelFiles().removeAll(c);
			getReferencingClosedModelFiles().removeAll(c);
			getReferencingOpenedModelFiles().removeAll(c);
			affectedFiles = null;
			getAffectedModelFiles();

			referencingAffectedFiles = null;
			getAffectedReferencingModelFiles();

		} catch (Exception e) {
			// A failure is logged, not thrown. The sets keep whatever removals were done before
			// it.
			Log.error(RumvUIPlugin.getInstance(), 5,
					"Unable to update the referenced files to be updated", e); //$NON-NLS-1$
		}

	}

	/**
	 * For cleaning up and freeing up memory, remove any cached stuff anyway
	 */
	private void cleanup() {

		// Runs only after a successful perform. Since the name, element and original resources are
		// cleared too, the instance should not be performed again. The resources set aside for a
		// later save are kept, so the caller can still read them through getResourcesToSave.
		this.fileEncodingDetector = null;
		this.name = null;
		this.modifiedElement = null;
		this.referencingClosedModelFiles = null;
		this.referencingOpenedModelFiles = null;
		this.executionStatus = null;
		this.originalWorkspaceResources = null;
		this.originalContainedModels = null;
		this.originalOpenedModels = null;
		this.originalOpenedModelsFilesToEResourceMap = null;
		this.originalOpenedModelFiles = null;
		this.originalClosedModelFiles = null;
		this.oldStringNewStringMap = null;
		this.affectedFiles = null;
		this.updatedReferencingClosedModelFilesMap = null;
		this.updatedReferencingOpenedModelFilesMap = null;
		this.updatedOriginalContainedOpenModelFilesMap = null;
		this.updatedOriginalContainedClosedModelFilesMap = null;
		this.resourcesToBeTouchedByBaseChange = null;
		this.logicalModelsToBeTouchedByBaseChange = null;
		this.allOldURIStrings = null;
		this.referencingAffectedFiles = null;

	}

}
