/*
 * Stand-in for the GMF runtime's MEditingDomain: the host's shared editing domain. Its resource set
 * reads model files (emx, efx, epx) as UML and diagram files (dnx, tpx) as XMI holding notation
 * diagrams.
 */
package org.eclipse.gmf.runtime.emf.core.edit;

import java.util.Map;

import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.gmf.runtime.notation.NotationPackage;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.resource.UMLResource;

public class MEditingDomain extends AdapterImpl implements TransactionalEditingDomain {

	public static final MEditingDomain INSTANCE = new MEditingDomain();

	private final ResourceSet resourceSet = new ResourceSetImpl();

	private MEditingDomain() {
		resourceSet.getPackageRegistry().put(UMLPackage.eNS_URI, UMLPackage.eINSTANCE);
		resourceSet.getPackageRegistry().put(NotationPackage.eNS_URI, NotationPackage.eINSTANCE);
		Map factories = resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap();
		for (String extension : new String[] {"emx", "efx", "epx"}) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			factories.put(extension, UMLResource.Factory.INSTANCE);
		}
		factories.put("dnx", new XMIResourceFactoryImpl()); //$NON-NLS-1$
		factories.put("tpx", new XMIResourceFactoryImpl()); //$NON-NLS-1$
		resourceSet.eAdapters().add(this);
	}

	public ResourceSet getResourceSet() {
		return resourceSet;
	}
}
