/*
 * Labels the navigator's diagram folder with a fixed localized name and icon, and labels model
 * file elements by the IFile they wrap through workbench label providers, falling back to the UML
 * label provider for everything else. The constructor registers an adapter factory so that a
 * FileViewerElement can be adapted to IFile, IResource or itself.
 */
package com.ibm.xtools.rumv.ui.internal.navigator.providers;

import com.ibm.xtools.rumv.ui.internal.l10n.RumvUIResourceManager;
import com.ibm.xtools.uml.navigator.FileViewerElement;
import com.ibm.xtools.uml.navigator.IDiagramFolderViewerElement;
import com.ibm.xtools.uml.navigator.IFileViewerElement;
import com.ibm.xtools.uml.ui.internal.providers.labels.UMLLabelProvider;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * Provides the labels of the nodes displayed in the navigator.
 * 
 * @see org.eclipse.jface.viewers.TreeViewer
 */
public class UMLVizNavigatorLabelProvider extends UMLLabelProvider {
	/**
	 * Read once for each provider instance, so a folder's text stays the same for as long as the
	 * provider lives.
	 */
	private final String diagramFolderLabel = RumvUIResourceManager.UMLDiagramFolderName;

	private IAdapterFactory fileViewerElementAdapter;

	/**
	 * Gives file nodes their decorated workbench images, which live as long as it does; made on
	 * first use and disposed with this provider.
	 */
	private ILabelProvider decoratingWorkbenchLabelProvider;

	public UMLVizNavigatorLabelProvider() {
		registerAdapters();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.ILabelProvider#getText(java.lang.Object)
	 */
	@Override
	public String getText(Object element) {
		if (element instanceof IDiagramFolderViewerElement) {
			return diagramFolderLabel;
		} else if (element instanceof IFileViewerElement) {
            IFileViewerElement fileViewer = (IFileViewerElement) element;
            IFile file = (IFile) fileViewer.getElement();
            // A new workbench label provider is created on every call and gives the file's text as
            // the workbench shows it; it is disposed at once, so its workbench listeners go too.
            ILabelProvider lp = new WorkbenchLabelProvider();
            try {
                return lp.getText(file);
            } finally {
                lp.dispose();
            }
		}
		return super.getText(element);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.ILabelProvider#getImage(java.lang.Object)
	 */
	@Override
	public Image getImage(Object element) {
		if (element instanceof IDiagramFolderViewerElement) {
			return RumvUIResourceManager.getInstance().getImage(
					"diagrams_folder.gif");
		} else if (element instanceof IFileViewerElement) {
            IFileViewerElement fileViewer = (IFileViewerElement) element;
            IFile file = (IFile) fileViewer.getElement();
			// This provider's decorating workbench provider adds workbench decorations to the
			// file's icon.
			if (decoratingWorkbenchLabelProvider == null)
				decoratingWorkbenchLabelProvider = WorkbenchLabelProvider
						.getDecoratingWorkbenchLabelProvider();
			return decoratingWorkbenchLabelProvider.getImage(file);
		}
		return super.getImage(element);
	}

	/**
	 * Listener registration does nothing, and isLabelProperty answers false, so no property change
	 * makes the viewer update a label through this provider. dispose releases the decorating
	 * workbench provider and unregisters the adapter factory this provider registered.
	 */
	public void addListener(ILabelProviderListener listener) {
	}

	public void dispose() {
		if (decoratingWorkbenchLabelProvider != null)
			decoratingWorkbenchLabelProvider.dispose();
		Platform.getAdapterManager().unregisterAdapters(
				fileViewerElementAdapter, FileViewerElement.class);
	}

	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	public void removeListener(ILabelProviderListener listener) {
	}

	/*
	 * Register adapters for core IDE types that our label provider should
	 * support.
	 */
	private void registerAdapters() {
		// Adaptation yields null once the wrapper is disposed; IFile and IResource both map to the
		// wrapped file, and FileViewerElement maps to the wrapper itself. The adaptable is cast to
		// FileViewerElement, the type this factory is registered for.
		fileViewerElementAdapter = new IAdapterFactory() {
			public Object getAdapter(Object adaptableObject, Class adapter) {
				FileViewerElement modelFileElement = (FileViewerElement) adaptableObject;

				if (modelFileElement.isDisposed()) {
					return null;
				}

				if (adapter == IFile.class) {
					return modelFileElement.getElement();
				} else if (adapter == IResource.class) {
					return modelFileElement.getElement();
				} else if (adapter == FileViewerElement.class) {
					return modelFileElement;
				}

				return null;
			}

			public Class[] getAdapterList() {
				return new Class[] { IFile.class, IResource.class,
						FileViewerElement.class };
			}
		};
		// Each constructed provider registers its own factory for FileViewerElement with the
		// platform adapter manager.
		Platform.getAdapterManager().registerAdapters(
				fileViewerElementAdapter, FileViewerElement.class);
	}
}
