/*
 * Listens to the workbench decorator manager and hands each diagram file whose decoration changed
 * to the content handler, so that its node is refreshed.
 */
package com.ibm.xtools.rumv.ui.internal.navigator.providers;

import com.ibm.xtools.rumv.ui.internal.util.DiagramFileUtil;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;

public class ViewerDecorationHandler implements ILabelProviderListener {

	private final IViewerContentHandler handler;

	public ViewerDecorationHandler(IViewerContentHandler handler) {
		this.handler = handler;
	}

	public void labelProviderChanged(LabelProviderChangedEvent event) {
		Object[] elements = event.getElements();
		if (elements == null) {
			return;
		}
		for (int i = 0; i < elements.length; i++) {
			if (elements[i] instanceof IFile
					&& DiagramFileUtil.isDiagramFileExtension(((IFile) elements[i]).getFileExtension())) {
				handler.updateViewerElement(elements[i]);
			}
		}
	}
}
