/*
 * Stand-in for the GMF runtime's GetGlobalActionHandlerOperation: the operation the global action
 * handler service hands to its providers' policies, carrying the handler context.
 */
package org.eclipse.gmf.runtime.common.ui.services.action.global;

import org.eclipse.gmf.runtime.common.core.service.IOperation;

public class GetGlobalActionHandlerOperation implements IOperation {

	private final IGlobalActionHandlerContext context;

	public GetGlobalActionHandlerOperation(IGlobalActionHandlerContext context) {
		this.context = context;
	}

	public IGlobalActionHandlerContext getContext() {
		return context;
	}
}
