/*
 * Stand-in for the modeling tool's RedefTransitionUtil: the source of a transition.
 */
package com.ibm.xtools.uml.msl.internal.redefinition;

import org.eclipse.uml2.uml.Transition;
import org.eclipse.uml2.uml.Vertex;

public class RedefTransitionUtil {

	public static Vertex getLocalSource(Transition transition) {
		return transition.getSource();
	}
}
