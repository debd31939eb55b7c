/*
 * Stand-in for the GMF runtime's IGlobalActionHandlerContext: the part and the element type a
 * global action handler is asked for.
 */
package org.eclipse.gmf.runtime.common.ui.services.action.global;

import org.eclipse.ui.IWorkbenchPart;

public interface IGlobalActionHandlerContext {

	IWorkbenchPart getActivePart();

	Class getElementType();
}
