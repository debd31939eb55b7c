/*
 * Stand-in for the modeling tool's ILogicalUMLResource: a model as one logical resource.
 */
package com.ibm.xtools.uml.msl.internal.resources;

public interface ILogicalUMLResource {

	boolean isModified();

	/**
	 * Whether the host's resource management (the shared editing domain) holds the model.
	 */
	boolean isManaged();
}
