/*
 * Stand-in for EMF transaction's TransactionalEditingDomain (the only served release, 1.1.0, fails
 * to start on this platform): an editing domain over one resource set.
 */
package org.eclipse.emf.transaction;

import org.eclipse.emf.ecore.resource.ResourceSet;

public interface TransactionalEditingDomain {

	ResourceSet getResourceSet();
}
