/*
 * Stand-in for the modeling tool's RMPResource: the key of a save option.
 */
package com.ibm.xtools.emf.core.internal.resource;

public interface RMPResource {

	String OPTION_PRESERVE_CONTENT_VERSION = "PRESERVE_CONTENT_VERSION"; //$NON-NLS-1$
}
