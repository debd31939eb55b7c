/*
 * Stand-in for the modeling tool's UMLNavigatorConstants: the kinds of a project's folder nodes.
 */
package com.ibm.xtools.uml.navigator.factory;

public interface UMLNavigatorConstants {

	String DIAGRAMS_FOLDER = "diagrams"; //$NON-NLS-1$
}
