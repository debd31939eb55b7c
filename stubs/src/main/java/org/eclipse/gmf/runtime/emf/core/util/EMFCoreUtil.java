/*
 * Stand-in for the GMF runtime's EMFCoreUtil: the other loaded resources that reference objects
 * of a resource.
 */
package org.eclipse.gmf.runtime.emf.core.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;

public class EMFCoreUtil {

	public static Collection getExports(Resource resource) {
		Set<Resource> exports = new HashSet<Resource>();
		for (Resource other : resource.getResourceSet().getResources()) {
			if (other != resource && other.isLoaded() && references(other, resource)) {
				exports.add(other);
			}
		}
		return exports;
	}

	/**
	 * Whether an object of from has a cross reference, resolved or proxy, into to; proxies are not
	 * resolved.
	 */
	private static boolean references(Resource from, Resource to) {
		for (Iterator<EObject> it = from.getAllContents(); it.hasNext();) {
			EObject eObject = it.next();
			for (EReference reference : eObject.eClass().getEAllReferences()) {
				if (reference.isContainment() || reference.isContainer()
						|| reference.isDerived() || !eObject.eIsSet(reference)) {
					continue;
				}
				Object value = eObject.eGet(reference, false);
				for (Object target : value instanceof List ? (List) value : List.of(value)) {
					InternalEObject object = (InternalEObject) target;
					if (object.eIsProxy() ? object.eProxyURI().trimFragment().equals(to.getURI())
							: object.eResource() == to) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
