/*
 * Stand-in for EMF transaction's TransactionUtil: finds the editing domain of an object through
 * its resource set, to which a domain attaches itself as an adapter; a domain is its own.
 */
package org.eclipse.emf.transaction.util;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.transaction.TransactionalEditingDomain;

public class TransactionUtil {

	public static TransactionalEditingDomain getEditingDomain(Object object) {
		if (object instanceof TransactionalEditingDomain) {
			return (TransactionalEditingDomain) object;
		}
		if (object instanceof EObject) {
			object = ((EObject) object).eResource();
		}
		if (object instanceof Resource) {
			object = ((Resource) object).getResourceSet();
		}
		if (object instanceof ResourceSet) {
			for (Adapter adapter : ((ResourceSet) object).eAdapters()) {
				if (adapter instanceof TransactionalEditingDomain) {
					return (TransactionalEditingDomain) adapter;
				}
			}
		}
		return null;
	}
}
