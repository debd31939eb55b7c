/*
 * Tests build a rename or a move through `Host`, find the `ResourceReferenceUpdateCompositeChange`
 * in the resulting change tree, and check the `RefactoringStatus` that its `isValid` returns as
 * its children are enabled, disabled or made read-only. `renameReferenced` sets up a.emx
 * referenced by both m.emx and n.emx through the same href. `affected` picks one child
 * `AffectedFileChange` by path. Failures must be fatal with the matching `RumvUIResourceManager`
 * message; otherwise the change is performed and the file text is checked.
 */
package com.ibm.xtools.rumv.ui.internal.refactoring.changes;

import static com.ibm.xtools.rumv.ui.host.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ibm.xtools.rumv.ui.host.Fixture;
import com.ibm.xtools.rumv.ui.host.Host;
import com.ibm.xtools.rumv.ui.internal.l10n.RumvUIResourceManager;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourceAttributes;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.PerformChangeOperation;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The rules the reference update composites apply before and while they are performed.
 */
@ExtendWith(Fixture.class)
class BaseCompositeChangeTest {

	private static ResourceReferenceUpdateCompositeChange composite(Change change) {
		return find(change, ResourceReferenceUpdateCompositeChange.class);
	}

	/** Renaming /project/a.emx, which m.emx (open or closed) and n.emx reference. */
	private static Change renameReferenced(String project, boolean openM) throws Exception {
		file(project + "/a.emx", model("a"));
		IFile m = file(project + "/m.emx", model("m", "a.emx#_aC"));
		file(project + "/n.emx", model("n", "a.emx#_aC"));
		if (openM) {
			open(m);
		}
		return change(Host.rename(project + "/a.emx", "b.emx", true));
	}

	private static AffectedFileChange affected(Change change, String path) {
		for (Change child : composite(change).getChildren()) {
			// Workspace full paths are compared as strings, e.g. "/V1/m.emx". Every child is cast
			// to an `AffectedFileChange` on an `IFile`, and the method gives null when no child
			// matches.
			if (((IFile) child.getModifiedElement()).getFullPath().toString().equals(path)) {
				return (AffectedFileChange) child;
			}
		}
		return null;
	}

	private static void assertFatal(String message, RefactoringStatus status) {
		assertTrue(status.hasFatalError());
		// A fatal error alone is not enough: the message at FATAL severity must equal the expected
		// one.
		assertEquals(message, status.getMessageMatchingSeverity(RefactoringStatus.FATAL));
	}

	@Test
	void deselectedMandatoryFileOrPrimaryChangeIsFatal() throws Exception {
		Change change = renameReferenced("/V1", true);
		// Deselecting the mandatory m.emx must block the whole change.
		affected(change, "/V1/m.emx").setEnabled(false);
		assertFatal(RumvUIResourceManager.BaseCompositeChange_CannotProceedBecauseOfMandatoryChange,
				composite(change).isValid(new NullProgressMonitor()));
		// m.emx is re-enabled so that the next check fails only because the primary change is
		// disabled.
		affected(change, "/V1/m.emx").setEnabled(true);
		((BaseCompositeChange) composite(change)).getMainChange().setEnabled(false);
		assertFatal(RumvUIResourceManager.BaseCompositeChange_CannotProceedBecauseOfPrimaryChange,
				composite(change).isValid(new NullProgressMonitor()));
	}

	@Test
	void readOnlyAffectedFileIsFatal() throws Exception {
		Change change = renameReferenced("/V2", false);
		IFile m = at("/V2/m.emx");
		// The file is made read-only after the change is built and before it is validated; the
		// `finally` clears the flag again.
		ResourceAttributes attributes = m.getResourceAttributes();
		attributes.setReadOnly(true);
		m.setResourceAttributes(attributes);
		try {
			assertFatal(RumvUIResourceManager.BaseCompositeChange_CannotProceedBecauseOfReadOnlyFiles,
					composite(change).isValid(new NullProgressMonitor()));
			// performed regardless, the primary change is refused the file and rolls back
			assertThrows(CoreException.class, () -> ((BaseCompositeChange) composite(change)).getMainChange().perform(new NullProgressMonitor()));
			// m.emx still holds the old href, so nothing was written before the refusal.
			assertTrue(text(m).contains(" href=\"a.emx#_aC\""));
		} finally {
			attributes.setReadOnly(false);
			m.setResourceAttributes(attributes);
		}
	}

	@Test
	void failureToFindTheReferencingFilesIsFatal() throws Exception {
		IFile a = file("/V4/lib/a.emx", model("a"));
		// Replacing UTF-8 with an unknown charset name leaves x.emx unreadable when referencing
		// files are searched. It is deleted in the `finally` so that later searches can read every
		// file.
		IFile unreadable = file("/V4/x.emx", model("x", "a.emx#_aC").replace("UTF-8", "X-UNKNOWN"));
		try {
			PerformChangeOperation perform = Host.perform(change(Host.move(List.of("/V4/lib/a.emx"), "/V4")));
			assertFatal(RumvUIResourceManager.ResourceReferenceUpdateCompositeChange_Failed, perform.getValidationStatus());
			// The fatal validation stops the move, so a.emx is still at lib/.
			assertTrue(a.exists());
		} finally {
			unreadable.delete(true, null);
		}
	}

	@Test
	void deselectedOptionalFileIsLeftAlone() throws Exception {
		Change change = renameReferenced("/V3", false);
		// n.emx was opened by nothing, so its change is optional and may be deselected; validation
		// then reports OK.
		affected(change, "/V3/n.emx").setEnabled(false);
		assertTrue(composite(change).isValid(new NullProgressMonitor()).isOK());
		Host.perform(change);
		assertTrue(text(at("/V3/m.emx")).contains(" href=\"b.emx#_aC\""));
		// Only the selected file is rewritten: m.emx now points to b.emx, while the deselected
		// n.emx keeps a.emx.
		assertTrue(text(at("/V3/n.emx")).contains(" href=\"a.emx#_aC\""));
	}
}
