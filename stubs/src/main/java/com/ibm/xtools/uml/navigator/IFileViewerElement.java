/*
 * Stand-in for the modeling tool's IFileViewerElement: a navigator node wrapping a file.
 */
package com.ibm.xtools.uml.navigator;

public interface IFileViewerElement extends IBaseViewerElement {
}
