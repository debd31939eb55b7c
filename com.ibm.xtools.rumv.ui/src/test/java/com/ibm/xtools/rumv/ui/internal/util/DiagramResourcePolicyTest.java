/*
 * Tests ask `DiagramResourcePolicy.provides` the way the global action handler service does. The
 * operation's context gives a workbench part that selects the given objects, along with the
 * element type being asked about.
 */
package com.ibm.xtools.rumv.ui.internal.util;

import static com.ibm.xtools.rumv.ui.host.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ibm.xtools.rumv.ui.host.Fixture;
import com.ibm.xtools.rumv.ui.host.Host;
import com.ibm.xtools.uml.navigator.FileViewerElement;
import com.ibm.xtools.uml.navigator.IDiagramFolderViewerElement;
import com.ibm.xtools.uml.navigator.IFileViewerElement;

import org.eclipse.gmf.runtime.common.core.service.IOperation;
import org.eclipse.gmf.runtime.common.ui.services.action.global.GetGlobalActionHandlerOperation;
import org.eclipse.gmf.runtime.common.ui.services.action.global.IGlobalActionHandlerContext;
import org.eclipse.ui.IWorkbenchPart;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The policy, asked as the global action handler service asks it, about the selection of a
 * real workbench part.
 */
@ExtendWith(Fixture.class)
class DiagramResourcePolicyTest {

	/** Whether the policy provides for the part selecting the elements, for the element type. */
	private static boolean provides(Class elementType, Object... selected) throws Exception {
		// The part and the check are both handled inside one `Host.ui` call, on the UI thread.
		return Host.ui(() -> {
			IWorkbenchPart part = Host.activePartSelecting(selected);
			return new DiagramResourcePolicy().provides(new GetGlobalActionHandlerOperation(new IGlobalActionHandlerContext() {
				public IWorkbenchPart getActivePart() {
					return part;
				}

				public Class getElementType() {
					return elementType;
				}
			}));
		});
	}

	@Test
	void fileElementsProvideOnlyForASelectedDiagramFile() throws Exception {
		FileViewerElement diagram = new FileViewerElement(at("/P1/d.dnx"));
		FileViewerElement model = new FileViewerElement(at("/P1/m.emx"));
		// A mixed selection provides as long as one diagram file element is in it; a selection of
		// only a model, or an empty one, does not.
		assertTrue(provides(IFileViewerElement.class, "text", model, diagram));
		assertFalse(provides(IFileViewerElement.class, model));
		assertFalse(provides(IFileViewerElement.class));
	}

	@Test
	void otherOperationsAndElementTypesAlwaysProvide() throws Exception {
		// For the folder element type, even a selection of only a model provides.
		assertTrue(provides(IDiagramFolderViewerElement.class, new FileViewerElement(at("/P1/m.emx"))));
		// An operation that is not a `GetGlobalActionHandlerOperation` also gets true.
		assertTrue(new DiagramResourcePolicy().provides(new IOperation() {
		}));
	}
}
