/*
 * Tests move model files and a folder through `Host`'s LTK move and check the href text rewritten
 * in the affected files. One more test builds the move composite directly for a file that was
 * never moved.
 */
package com.ibm.xtools.rumv.ui.internal.refactoring.changes;

import static com.ibm.xtools.rumv.ui.host.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ibm.xtools.rumv.ui.host.Fixture;
import com.ibm.xtools.rumv.ui.host.Host;

import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.participants.CheckConditionsContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * LTK moves with reference updates, whose participant comes from plugin.xml.
 */
@ExtendWith(Fixture.class)
class ResourceMoveReferenceUpdateTest {

	@Test
	void moveRewritesReferencesToTheMovedFileAndItsOwn() throws Exception {
		file("/M1/lib/a.emx", model("a", "c.emx#_cC"));
		file("/M1/lib/c.emx", model("c"));
		IFile m = file("/M1/m.emx", model("m", "lib/a.emx#_aC"));
		// Creating o.emx brings the folder other/ into being. `moved` is the handle of a.emx at
		// its destination and does not exist until the move.
		IFile moved = file("/M1/other/o.emx", model("o")).getProject().getFile("other/a.emx");
		Change change = change(Host.move(List.of("/M1/lib/a.emx"), "/M1/other"));
		// m.emx is optional because it only points at the moved file. The moved a.emx itself is
		// mandatory because its own relative references change.
		assertEquals(Map.of("/M1/m.emx", false, "/M1/lib/a.emx", true), ResourceRenameReferenceUpdateTest.affected(change));
		Host.perform(change);
		assertTrue(text(m).contains(" href=\"other/a.emx#_aC\""), text(m));
		// From other/, the reference a.emx held to lib/c.emx becomes ../lib/c.emx.
		assertTrue(text(moved).contains(" href=\"../lib/c.emx#_cC\""), text(moved));
	}

	@Test
	void folderMoveRewritesReferencesIntoIt() throws Exception {
		file("/M2/lib/a.emx", model("a"));
		file("/M2/dest/o.emx", model("o"));
		IFile m = file("/M2/m.emx", model("m", "lib/a.emx#_aC"));
		// Moving the folder lib into dest turns lib/a.emx into dest/lib/a.emx.
		Host.perform(change(Host.move(List.of("/M2/lib"), "/M2/dest")));
		assertTrue(text(m).contains(" href=\"dest/lib/a.emx#_aC\""), text(m));
	}

	@Test
	void nothingIsDoneWhenTheResourceIsNotInTheDestination() throws Exception {
		IFile a = file("/M3/lib/a.emx", model("a"));
		IFile m = file("/M3/m.emx", model("m", "lib/a.emx#_aC"));
		ResourceMoveReferenceUpdateCompositeChange change = new ResourceMoveReferenceUpdateCompositeChange(
				new IResource[] {a}, file("/M3/dest/o.emx", model("o")).getParent(), new CheckConditionsContext());
		// a.emx was never moved into dest, so perform finds nothing there: it returns null, gives
		// no undo change, and leaves m.emx untouched.
		assertNull(change.perform(new NullProgressMonitor()));
		assertTrue(text(m).contains(" href=\"lib/a.emx#_aC\""));
	}
}
