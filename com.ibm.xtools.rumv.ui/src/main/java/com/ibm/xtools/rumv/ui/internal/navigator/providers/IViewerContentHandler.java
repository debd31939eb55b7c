/*
 * A navigator content provider that can refresh the node of one element on request.
 */
package com.ibm.xtools.rumv.ui.internal.navigator.providers;

public interface IViewerContentHandler {

	/**
	 * Refresh the node that shows the given element.
	 * 
	 * @param obj the element, a diagram IFile
	 */
	void updateViewerElement(Object obj);
}
