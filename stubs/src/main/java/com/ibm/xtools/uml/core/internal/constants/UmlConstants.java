/*
 * Stand-in for the modeling tool's UmlConstants: the model file extensions.
 */
package com.ibm.xtools.uml.core.internal.constants;

public interface UmlConstants {

	String MODEL_EXTENSION = "emx"; //$NON-NLS-1$

	String MODEL_FRAGMENT_EXTENSION = "efx"; //$NON-NLS-1$

	String PROFILE_EXTENSION = "epx"; //$NON-NLS-1$
}
