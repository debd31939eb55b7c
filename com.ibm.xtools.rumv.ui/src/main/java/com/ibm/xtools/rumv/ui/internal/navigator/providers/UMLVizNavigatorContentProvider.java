/*
 * Supplies a navigator tree with one node for each non-derived tpx or dnx file under a diagram
 * folder element, and keeps that tree current as the workspace and working sets change.
 * inputChanged records the viewer, moves a POST_CHANGE resource listener to the workspace of the
 * input, and passes the working set's files to the model file tracker. getChildren asks that
 * tracker for the folder's model files and wraps each one in a cached FileViewerElement. Resource
 * deltas and decorator updates both feed batchRefreshTreeElement, which collects tree elements in
 * a shared set and refreshes them together in one UI-thread task. dispose undoes the listener
 * registrations made by the constructor and by inputChanged.
 */
package com.ibm.xtools.rumv.ui.internal.navigator.providers;

import com.ibm.xtools.uml.navigator.FileViewerElement;
import com.ibm.xtools.uml.navigator.IBaseViewerElement;
import com.ibm.xtools.uml.navigator.IDiagramFolderViewerElement;
import com.ibm.xtools.uml.navigator.IFileViewerElement;
import com.ibm.xtools.uml.navigator.factory.UMLNavigatorConstants;
import com.ibm.xtools.uml.navigator.factory.UMLNavigatorWrapperFactory;
import com.ibm.xtools.uml.navigator.internal.util.ContentProviderModelFileUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IDecoratorManager;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.IWorkingSetManager;
import org.eclipse.ui.PlatformUI;

/**
 * The provider of basic navigator information content.
 * 
 * @see org.eclipse.jface.viewers.TreeViewer
 */
public class UMLVizNavigatorContentProvider
		implements ITreeContentProvider, IViewerContentHandler {
	/**
	 * Extensions the model file tracker matches; interestedResource tests the same two extensions
	 * with its own literals, so the two places must change together.
	 */
	private final static String[] FILE_EXTENSIONS = new String[] {
			"tpx", "dnx" };

	/**
	 * Shared zero-length result returned for every element that is not a diagram folder.
	 */
	public static final Object[] EMPTY_ELEMENT_ARRAY = new Object[0];

	private Viewer viewer;

	/**
	 * Created lazily by getFileToFileViewerElement; maps each IFile to the single wrapper handed
	 * to the viewer, and an entry is dropped when a delta removes or changes its file.
	 */
	private Map fileToFileViewerElement;
	/**
	 * Set by the first inputChanged and cleared by dispose, so the decorator manager gets at most
	 * one listener from each provider.
	 */
	private ILabelProviderListener decoratorListener;

	private final ContentProviderModelFileUtil modelFileTracker;

	/**
	 * wraps the providers to have meaningful tree structures. It either get the
	 * children from the base content provider or it builds them for its own
	 * implementation.
	 */
	private UMLNavigatorWrapperFactory wrapperFactory = UMLNavigatorWrapperFactory
			.getInstance();

	/**
	 * Create a new {@link UMLVizNavigatorContentProvider} instance.
	 */
	public UMLVizNavigatorContentProvider() {
		// Field initializers run before this body, so workingSetContentChanged already exists when
		// it is registered below; dispose removes that registration.
		modelFileTracker = new ContentProviderModelFileUtil(
				ContentProviderModelFileUtil.makeMatchers(FILE_EXTENSIONS));
		IWorkingSetManager workingSetManager = PlatformUI.getWorkbench()
				.getWorkingSetManager();
		workingSetManager.addPropertyChangeListener(workingSetContentChanged);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#getChildren(java.lang.Object)
	 */
	public Object[] getChildren(Object parentElement) {
		// Only diagram folder elements have children here; projects, files and any other element
		// yield an empty array.
		if (parentElement instanceof IDiagramFolderViewerElement) {
			IDiagramFolderViewerElement folder = (IDiagramFolderViewerElement) parentElement;

			List viewerChildren = new ArrayList();

			List files = modelFileTracker
					.getModelFileChildren(((IContainer) folder.getElement()));
			for (int i = 0; i < files.size(); i++) {

				final IFile file = (IFile) files.get(i);

				// Derived files are skipped, so a folder that holds only derived model files shows
				// no children.
				if (!file.isDerived()) {
					// Going through the cache returns the same wrapper object on every call, so
					// the viewer can match a returned element to its existing tree item.
					viewerChildren.add(getFileViewerElementForFile(file));
				}

			}

			return viewerChildren.toArray();
		}
		return EMPTY_ELEMENT_ARRAY;
	}

	/**
	 * Listen for working set changes
	 */
	private IPropertyChangeListener workingSetContentChanged = new IPropertyChangeListener() {
		// Synchronized on the listener object, so two working set notifications are handled one
		// after the other.
		public synchronized void propertyChange(PropertyChangeEvent event) {
			String property = event.getProperty();

			// If the working set changes, update the 'input' to be the viewer.
			// This will cause the viewer to requery this class' 'getElements()'
			if (IWorkingSetManager.CHANGE_WORKING_SET_CONTENT_CHANGE
					.equals(property)
					&& event.getNewValue() instanceof IWorkingSet) {
				// The event's old and new values are passed as the inputs, so inputChanged sees a
				// working set, leaves the workspace listener alone and rebuilds the tracker's
				// working-set file map.
				inputChanged(viewer, event.getOldValue(), event.getNewValue());
				// trigger a full refresh
				if (viewer != null) {
					viewer.refresh();
				}
			}
		}
	};

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#getParent(java.lang.Object)
	 */
	public Object getParent(Object element) {
		// A folder's parent is the element it wraps, and a file's parent is its project's diagram
		// folder from the wrapper factory; every other element gets null.
		if (element instanceof IDiagramFolderViewerElement) {
			return ((IDiagramFolderViewerElement) element).getElement();

		} else if (element instanceof IFileViewerElement) {
			IFileViewerElement fileViewer = (IFileViewerElement) element;
			IFile file = (IFile) fileViewer.getElement();

			return wrapperFactory.getFolderElementForProject(file.getProject(),
					UMLNavigatorConstants.DIAGRAMS_FOLDER);
		}

		// parent for projects is not supported.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.ITreeContentProvider#hasChildren(java.lang.Object)
	 */
	public boolean hasChildren(Object element) {
		IProject project = null;
		// Answers from the tracker's model files for a project given directly or wrapped by a
		// diagram folder, without building any wrappers; the folder's element is cast to IProject
		// here.
		if (element instanceof IProject) {
			project = (IProject) element;
		} else if (element instanceof IDiagramFolderViewerElement) {
			IDiagramFolderViewerElement folder = (IDiagramFolderViewerElement) element;
			project = (IProject) folder.getElement();
		}
		if (project != null) {
			return !modelFileTracker.getModelFileChildren(project).isEmpty();
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
	 */
	public Object[] getElements(Object inputElement) {
		// The root elements are the input's children, so an input that is not a diagram folder
		// shows an empty tree.
		return getChildren(inputElement);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.IContentProvider#dispose()
	 */
	public void dispose() {
		// The resource listener was added to the workspace of the viewer's input, so that same
		// workspace is derived here in order to remove it.
		if (viewer != null) {
			IWorkspace workspace = null;
			Object obj = viewer.getInput();
			if (obj instanceof IWorkspace) {
				workspace = (IWorkspace) obj;
			} else if (obj instanceof IContainer) {
				workspace = ((IContainer) obj).getWorkspace();
			}
			if (workspace != null) {
				workspace.removeResourceChangeListener(resourceChangeListener);
			}
		}
		IDecoratorManager decoratorMgr = PlatformUI.getWorkbench()
				.getDecoratorManager();
		if (decoratorMgr != null && decoratorListener != null) {
			decoratorMgr.removeListener(decoratorListener);
			decoratorListener = null;
		}

		// Releases the tracker's state, then removes the working set listener added in the
		// constructor.
		modelFileTracker.dispose();
		IWorkingSetManager workingSetManager = PlatformUI.getWorkbench()
				.getWorkingSetManager();
		workingSetManager
				.removePropertyChangeListener(workingSetContentChanged);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer,
	 *      java.lang.Object, java.lang.Object)
	 */
	public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		// Stored first, because the working set listener and the batched refresh task read this
		// field later.
		viewer = v;
		// Cleared only when the new input is a working set, which leaves the resource listener and
		// the tracker's workspace caches untouched.
		boolean workspaceChanged = true;
		IWorkspace oldWorkspace = null;
		IWorkspace newWorkspace = null;
		IWorkingSet newWorkingSet = null;
		if (oldInput instanceof IWorkspace) {
			oldWorkspace = (IWorkspace) oldInput;
		} else if (oldInput instanceof IContainer) {
			oldWorkspace = ((IContainer) oldInput).getWorkspace();
		}
		if (newInput instanceof IWorkspace) {
			newWorkspace = (IWorkspace) newInput;
		} else if (newInput instanceof IContainer) {
			newWorkspace = ((IContainer) newInput).getWorkspace();
		} else if (newInput instanceof IWorkingSet) {
			workspaceChanged = false;
			newWorkingSet = (IWorkingSet) newInput;
		}
		// If the workspace is changed, clear the cached resources.
		if (oldWorkspace != newWorkspace && workspaceChanged) {
			// Example: changing the input from a workspace W to null clears the tracker and
			// removes the listener from W without adding one; changing between two containers of
			// the same workspace does nothing here.
			modelFileTracker.handleWorkspaceChanged();
			if (oldWorkspace != null) {
				oldWorkspace.removeResourceChangeListener(resourceChangeListener);
			}
			if (newWorkspace != null) {
				// Only POST_CHANGE events are requested, which matches the type check in
				// resourceChanged.
				newWorkspace.addResourceChangeListener(resourceChangeListener,
						IResourceChangeEvent.POST_CHANGE);
			}
		}

		// Built only for a working set input, keyed by each IFile's toString; for any other input
		// the tracker receives null.
		HashMap wsElements = null;
		if (null != newWorkingSet) {
			wsElements = new HashMap();
			Object[] elem = newWorkingSet.getElements();
			for (int i = 0; i < elem.length; i++) {
				if (elem[i] instanceof IFile) {
					wsElements.put(elem[i].toString(), elem[i]);
				}
			}
		}
		modelFileTracker.handleWorkingSetChanged(wsElements);

		IDecoratorManager decoratorMgr = PlatformUI.getWorkbench()
				.getDecoratorManager();
		// Added only once; later calls find decoratorListener already set and skip this.
		if (decoratorMgr != null && decoratorListener == null) {
			decoratorListener = new ViewerDecorationHandler(this);
			decoratorMgr.addListener(decoratorListener);
		}
	}

	// Cache of IFileViewerElement, we need this to ensure that the elements returned
	// by getChildren are always the same implementations so that we get appropriate
	// behavior when implementing getParent.
	private Map getFileToFileViewerElement() {
		if (fileToFileViewerElement == null) {
			fileToFileViewerElement = new HashMap();
		}
		return fileToFileViewerElement;
	}

	private IFileViewerElement getFileViewerElementForFile(IFile file) {
		IFileViewerElement fileElement = (IFileViewerElement) getFileToFileViewerElement()
				.get(file);

		// A miss creates and stores a new wrapper, so after updateCache evicts a file the next
		// lookup produces a fresh FileViewerElement.
		if (fileElement == null) {
			fileElement = new FileViewerElement(file);
			getFileToFileViewerElement().put(file, fileElement);
		}

		return fileElement;
	}

	private void updateCache(IFile file) {
		getFileToFileViewerElement().remove(file);
	}

	/**
	 * True only for files whose extension is exactly tpx or dnx; folders and projects in the delta
	 * are ignored.
	 */
	private boolean interestedResource(IResource res) {
		if (res instanceof IFile) {
			if ("tpx".equals(res
					.getFileExtension())
					|| "dnx".equals(res
							.getFileExtension())) {
				return true;
			}
		}
		return false;
	}

	public void handleResourceEvent(IResourceDelta delta) {
		final int eventType = delta.getKind();
		final IResource resource = delta.getResource();

		// Only ADDED, REMOVED and CHANGED deltas on tpx or dnx files pass; every other delta kind
		// is ignored.
		if ((eventType == IResourceDelta.REMOVED
				|| eventType == IResourceDelta.CHANGED || eventType == IResourceDelta.ADDED)
				&& interestedResource(resource)) {
			// Only removed or changed files are evicted, so the next getChildren builds new
			// wrappers for them.
			if ((eventType == IResourceDelta.REMOVED || eventType == IResourceDelta.CHANGED)) {
				updateCache((IFile) resource);
			}

			final IProject project = resource.getProject();

			// Files in a closed project do not trigger a refresh.
			if (!project.isOpen()) {
				return;
			}

			final Object folder = wrapperFactory.getFolderElementForProject(
					project, UMLNavigatorConstants.DIAGRAMS_FOLDER);

			// The diagram folder is refreshed when the viewer already shows it; otherwise the
			// whole project node is refreshed so the folder can appear, for example when a
			// project's first tpx file is added. The refresh task decides which, on the UI
			// thread, since resource events arrive on any thread.
			batchRefreshTreeElement(folder);
		}
	}

	/**
	 * Pending refresh targets shared by the resource-event thread and the UI thread; the
	 * LinkedHashSet drops duplicates and keeps arrival order.
	 */
	private final Set batch = Collections
			.synchronizedSet(new LinkedHashSet());

	/**
	 * Add the events associated with the current resource change to the batch
	 * for delayed viewer refresh.
	 */
	private void batchRefreshTreeElement(Object treeElement) {
		if (treeElement == null) {
			return;
		}
		boolean fireBatch = false;
		synchronized (batch) {
			// Only an add that finds the set empty schedules a UI task, and later adds made before
			// that task runs join the same batch. Example: three changed dnx files in one project
			// add the same folder once and cause a single refresh.
			fireBatch = batch.isEmpty();
			batch.add(treeElement);
		}
		if (fireBatch) {
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					List list = null;
					synchronized (batch) {
						// Copying and clearing under the lock means elements added after this
						// point start a new batch and schedule a new task.
						list = new ArrayList(batch);
						batch.clear();
					}
					StructuredViewer cViewer = (StructuredViewer) viewer;
					Control control = cViewer != null ? cViewer.getControl()
							: null;
					// Pending elements are dropped when there is no viewer, no control, or a
					// disposed control.
					if (control == null || control.isDisposed()
							|| list.isEmpty()) {
						return;
					}
					for (Iterator i = list.iterator(); i.hasNext();) {
						Object element = i.next();
						if (element instanceof IDiagramFolderViewerElement
								&& cViewer.testFindItem(element) == null) {
							element = ((IDiagramFolderViewerElement) element).getElement();
						}
						// Wrappers that are already disposed are skipped rather than refreshed.
						if (element instanceof IBaseViewerElement) {
							if (((IBaseViewerElement) element).isDisposed()) {
								continue;
							}
						}
						cViewer.refresh(element);
					}
				}
			});
		}
	}

	private IResourceChangeListener resourceChangeListener = new IResourceChangeListener() {
		IResourceDeltaVisitor resourceDeltaVisitor = new IResourceDeltaVisitor() {
			public final boolean visit(IResourceDelta delta) {
				handleResourceEvent(delta);
				// Returning true makes the visitor descend into every child delta, so each changed
				// file reaches handleResourceEvent.
				return true;
			}
		};

		public void resourceChanged(IResourceChangeEvent event) {
			if (event.getType() == IResourceChangeEvent.POST_CHANGE) {
				try {
					// The tracker is updated before any refresh is queued; those refreshes run
					// later on the UI thread and read the tracker through getChildren.
					modelFileTracker.handleResourceChanged(event);
					event.getDelta().accept(resourceDeltaVisitor);
				} catch (CoreException ce) {
				}
			}
		}
	};

	/**
	 * update the given model unit element in the navigator tree
	 * 
	 * @param obj
	 */
	public void updateViewerElement(Object obj) {
		// The argument must be an IFile; its cached wrapper is reused or created, then queued for
		// a batched refresh.
		IFileViewerElement viewerElement = getFileViewerElementForFile((IFile) obj);
		batchRefreshTreeElement(viewerElement);
	}
}
