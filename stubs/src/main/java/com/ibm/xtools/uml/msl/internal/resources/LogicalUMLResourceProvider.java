/*
 * Stand-in for the modeling tool's LogicalUMLResourceProvider: one logical resource per EMF
 * resource, kept as an adapter of that resource, and saved as that resource.
 */
package com.ibm.xtools.uml.msl.internal.resources;

import java.io.IOException;
import java.util.Collections;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.gmf.runtime.emf.core.util.ResourceUtil;

public class LogicalUMLResourceProvider {

	public static synchronized ILogicalUMLResource getLogicalUMLResource(Resource resource) {
		for (Adapter adapter : resource.eAdapters()) {
			if (adapter instanceof LogicalResource) {
				return (LogicalResource) adapter;
			}
		}
		LogicalResource logicalResource = new LogicalResource(resource);
		resource.eAdapters().add(logicalResource);
		return logicalResource;
	}

	public static void saveResource(ILogicalUMLResource logicalResource) throws IOException {
		((LogicalResource) logicalResource).resource.save(Collections.EMPTY_MAP);
	}

	private static class LogicalResource extends AdapterImpl implements ILogicalUMLResource {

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
