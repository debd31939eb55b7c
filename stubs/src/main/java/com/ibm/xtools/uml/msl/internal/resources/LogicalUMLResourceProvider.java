/*
 * Stand-in for the modeling tool's LogicalUMLResourceProvider: one logical resource per EMF
 * resource, saved as that resource.
 */
package com.ibm.xtools.uml.msl.internal.resources;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.gmf.runtime.emf.core.util.ResourceUtil;

public class LogicalUMLResourceProvider {

	private static final Map<Resource, LogicalResource> LOGICAL_RESOURCES = new WeakHashMap<Resource, LogicalResource>();

	public static synchronized ILogicalUMLResource getLogicalUMLResource(Resource resource) {
		return LOGICAL_RESOURCES.computeIfAbsent(resource, LogicalResource::new);
	}

	public static void saveResource(ILogicalUMLResource logicalResource) throws IOException {
		((LogicalResource) logicalResource).resource.save(Collections.EMPTY_MAP);
	}

	private static class LogicalResource implements ILogicalUMLResource {

		private final Resource resource;

		LogicalResource(Resource resource) {
			this.resource = resource;
		}

		public boolean isModified() {
			return resource.isModified();
		}

		public boolean isManaged() {
			return resource.getResourceSet() == ResourceUtil.getResourceSet();
		}
	}
}
