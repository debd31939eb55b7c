/*
 * Decides whether a global action handler provider applies to the current request. Any operation
 * that is not a global action handler request, has no context, or targets an element type other
 * than IFileViewerElement is always accepted. For file viewer elements, the policy applies only if
 * the active part's selection holds at least one element that wraps a file with a diagram
 * extension. For example, if the selection holds a folder element and then a diagram file element,
 * the loop passes over the first and returns true on the second.
 */
package com.ibm.xtools.rumv.ui.internal.util;

import com.ibm.xtools.uml.navigator.IFileViewerElement;

import java.util.Iterator;

import org.eclipse.core.resources.IFile;
import org.eclipse.gmf.runtime.common.core.service.IOperation;
import org.eclipse.gmf.runtime.common.core.service.IProviderPolicy;
import org.eclipse.gmf.runtime.common.ui.services.action.global.GetGlobalActionHandlerOperation;
import org.eclipse.gmf.runtime.common.ui.services.action.global.IGlobalActionHandlerContext;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Policy for making the decision as to whether to allow for a particular action to be inserted
 */

public class DiagramResourcePolicy
		implements IProviderPolicy {

	/*
	 * @see
	 * org.eclipse.gmf.runtime.common.core.service.IProviderPolicy#provides(
	 * org.eclipse.gmf.runtime.common.core.service.IOperation)
	 */
	public boolean provides(IOperation operation) {
		if (operation instanceof GetGlobalActionHandlerOperation) {
			IGlobalActionHandlerContext context = ((GetGlobalActionHandlerOperation) operation)
				.getContext();
			if (context != null) {
				// isAssignableFrom also matches subtypes of IFileViewerElement, not only that
				// exact type.
				if (IFileViewerElement.class.isAssignableFrom(context
					.getElementType())) {
					Iterator it = getStructuredSelection(
						context.getActivePart()).iterator();
					while (it.hasNext()) {
						Object obj = it.next();
						if (obj instanceof IFileViewerElement) {
							IFileViewerElement ve = (IFileViewerElement) obj;
							// Selected objects of other types, and viewer elements wrapping
							// non-files, are skipped and never end the loop early.
							if (ve.getElement() instanceof IFile
									&& DiagramFileUtil
										.isDiagramFileExtension(((IFile) ve
											.getElement()).getFileExtension())) {
								return true;
							}
						}
					}
					// Reached when no selected element wraps a diagram file, which includes an
					// empty selection.
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Gives the part's current structured selection, or StructuredSelection.EMPTY when the part or
	 * its selection provider is null or the selection is not structured, so callers can iterate
	 * without null checks.
	 */
	private IStructuredSelection getStructuredSelection(IWorkbenchPart wbPart) {
		if (wbPart != null) {
			ISelectionProvider selProvider = wbPart.getSite()
				.getSelectionProvider();
			if (selProvider != null) {
				ISelection sel = selProvider.getSelection();
				if (sel instanceof IStructuredSelection) {
					return (IStructuredSelection) sel;
				}
			}
		}
		return StructuredSelection.EMPTY;
	}

}
