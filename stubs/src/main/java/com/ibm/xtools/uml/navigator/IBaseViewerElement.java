/*
 * Stand-in for the modeling tool's IBaseViewerElement: a navigator node wrapping an element.
 */
package com.ibm.xtools.uml.navigator;

public interface IBaseViewerElement {

	Object getElement();

	boolean isDisposed();
}
