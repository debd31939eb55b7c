/*
 * Stand-in for the modeling tool's IDiagramFolderViewerElement: a project's diagram folder node.
 */
package com.ibm.xtools.uml.navigator;

public interface IDiagramFolderViewerElement extends IBaseViewerElement {
}
