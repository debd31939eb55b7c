/*
 * Stand-in for the modeling tool's UML2Util: the relationships, transitions and activity edges an
 * element takes part in.
 */
package com.ibm.xtools.uml.msl.internal.util;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.uml2.uml.ActivityNode;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Vertex;

public class UML2Util {

	public static Collection getLocalRelationships(Element element) {
		Set<Element> relationships = new LinkedHashSet<Element>(element.getRelationships());
		if (element instanceof Vertex) {
			relationships.addAll(((Vertex) element).getIncomings());
			relationships.addAll(((Vertex) element).getOutgoings());
		}
		if (element instanceof ActivityNode) {
			relationships.addAll(((ActivityNode) element).getIncomings());
			relationships.addAll(((ActivityNode) element).getOutgoings());
		}
		return relationships;
	}
}
