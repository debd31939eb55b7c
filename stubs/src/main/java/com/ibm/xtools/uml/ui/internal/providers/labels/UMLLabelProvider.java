/*
 * Stand-in for the modeling tool's UMLLabelProvider: labels UML named elements by their names.
 */
package com.ibm.xtools.uml.ui.internal.providers.labels;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.uml2.uml.NamedElement;

public class UMLLabelProvider extends LabelProvider {

	public String getText(Object element) {
		if (element instanceof NamedElement) {
			return ((NamedElement) element).getName();
		}
		return super.getText(element);
	}
}
