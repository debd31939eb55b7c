/*
 * Tests rename model, diagram and folder resources through `Host`, with reference updates on or
 * off. They check which files the composite lists as affected and the href text written
 * afterwards. `affected` is also used by the move tests. One test subclasses
 * `ResourceRenameReferenceUpdateChange` so that the change keeps modified models unsaved.
 */
package com.ibm.xtools.rumv.ui.internal.refactoring.changes;

import static com.ibm.xtools.rumv.ui.host.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ibm.xtools.rumv.ui.host.Fixture;
import com.ibm.xtools.rumv.ui.host.Host;

import com.ibm.xtools.uml.msl.internal.resources.LogicalUMLResourceProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.UMLPackage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * LTK renames with reference updates, whose participant comes from plugin.xml.
 */
@ExtendWith(Fixture.class)
class ResourceRenameReferenceUpdateTest {

	/** The affected files of the change tree, by path, each with whether it is mandatory. */
	static Map<String, Boolean> affected(Change change) {
		// Maps each full path to `isMandatory`, e.g. {"/R1/m.emx"=false}. Every child is cast to
		// an `AffectedFileChange` on an `IFile`.
		Map<String, Boolean> files = new HashMap<String, Boolean>();
		for (Change child : find(change, ResourceReferenceUpdateCompositeChange.class).getChildren()) {
			AffectedFileChange file = (AffectedFileChange) child;
			files.put(((IFile) file.getModifiedElement()).getFullPath().toString(), file.isMandatory());
		}
		return files;
	}

	@Test
	void renameRewritesReferencesInClosedModels() throws Exception {
		file("/R1/lib/a.emx", model("a"));
		IFile m = file("/R1/m.emx", model("m", "lib/a.emx#_aC"));
		// q.emx lives in another project and uses an absolute platform:/resource URI, which keeps
		// its absolute form after the rename, with only the name changed.
		IFile q = file("/R1Q/q.emx", model("q", "platform:/resource/R1/lib/a.emx#_aC"));
		Change change = change(Host.rename("/R1/lib/a.emx", "b.emx", true));
		// Both referencing files are closed, so both changes are optional.
		assertEquals(Map.of("/R1/m.emx", false, "/R1Q/q.emx", false), affected(change));
		assertTrue(Host.perform(change).changeExecuted());
		assertTrue(text(m).contains(" href=\"lib/b.emx#_aC\""), text(m));
		assertTrue(text(q).contains(" href=\"platform:/resource/R1/lib/b.emx#_aC\""), text(q));
	}

	@Test
	void openModelsAreRewrittenInMemoryAndSaved() throws Exception {
		IFile a = file("/R2/lib/a.emx", model("a"));
		IFile m = file("/R2/m.emx", model("m", "lib/a.emx#_aC"));
		Resource referencing = open(m);
		Resource renamed = open(a);
		Change change = change(Host.rename("/R2/lib/a.emx", "b.emx", true));
		// Only the open referencing m.emx is listed, now as mandatory. The renamed a.emx, though
		// open too, is not listed.
		assertEquals(Map.of("/R2/m.emx", true), affected(change));
		Host.perform(change);
		// `eGet` with false reads the attribute type without resolving it, so the proxy URI stays
		// visible for checking.
		InternalEObject type = (InternalEObject) ((org.eclipse.uml2.uml.Class) ((Model) referencing.getContents().get(0))
				.getOwnedTypes().get(0)).getOwnedAttributes().get(0).eGet(UMLPackage.Literals.TYPED_ELEMENT__TYPE, false);
		assertEquals(URI.createURI("platform:/resource/R2/lib/b.emx#_aC"), type.eProxyURI());
		// The in-memory edit was saved, so the resource is no longer modified, and the saved text
		// on disk matches.
		assertFalse(referencing.isModified());
		assertTrue(text(m).contains(" href=\"lib/b.emx#_aC\""), text(m));
		assertEquals(URI.createURI("platform:/resource/R2/lib/b.emx"), renamed.getURI());
	}

	@Test
	void modelsSetAsideForALaterSaveAreStillHandedOnAfterThePerform() throws Exception {
		IFile a = file("/R6/a.emx", model("a"));
		Resource referencing = open(file("/R6/m.emx", model("m", "a.emx#_aC")));
		ResourceRenameReferenceUpdateChange change = new ResourceRenameReferenceUpdateChange(a, "b.emx", true, true) {
			protected boolean saveResources() {
				return false;
			}
		};
		// The affected files are gathered while a.emx still exists. The file is then moved by
		// hand, standing for the rename that the change follows.
		change.getAffectedModelFiles();
		a.move(IPath.fromOSString("b.emx"), true, null);
		change.perform(new NullProgressMonitor());
		// The resource set aside is the logical resource of m.emx, the same object the provider
		// returns for it.
		assertEquals(Set.of(LogicalUMLResourceProvider.getLogicalUMLResource(referencing)), change.getResourcesToSave());
		// Because `saveResources` returns false, the rewritten model stays modified in memory.
		assertTrue(referencing.isModified());
	}

	@Test
	void renamedDiagramTakesTheNewName() throws Exception {
		IFile d = file("/R3/d.dnx", diagram("d"));
		file("/R3/m.emx", model("m", "d.dnx#_d"));
		Host.perform(change(Host.rename("/R3/d.dnx", "e.dnx", true)));
		// The diagram's name attribute follows its new file name, e.dnx.
		assertTrue(text(d.getParent().getFile(IPath.fromOSString("e.dnx"))).contains(" name=\"e.dnx\""));
	}

	@Test
	void folderRenameRewritesReferencesIntoIt() throws Exception {
		file("/R4/lib/sub/a.emx", model("a"));
		IFile m = file("/R4/m.emx", model("m", "lib/sub/a.emx#_aC"));
		// Renaming the folder lib to lib2 turns lib/sub/a.emx into lib2/sub/a.emx.
		Host.perform(change(Host.rename("/R4/lib", "lib2", true)));
		assertTrue(text(m).contains(" href=\"lib2/sub/a.emx#_aC\""), text(m));
	}

	@Test
	void participantDeclinesOtherFilesAndRenamesWithoutReferenceUpdates() throws Exception {
		file("/R5/a.emx", model("a"));
		IFile m = file("/R5/m.emx", model("m", "a.emx#_aC"));
		file("/R5/a.txt", "a.emx#_aC");
		// A .txt file gets no reference-update composite even though its text mentions a.emx.
		assertNull(find(change(Host.rename("/R5/a.txt", "b.txt", true)), ResourceReferenceUpdateCompositeChange.class));
		// With false as the third argument the rename carries no composite, and m.emx keeps its
		// old href.
		Change change = change(Host.rename("/R5/a.emx", "b.emx", false));
		assertNull(find(change, ResourceReferenceUpdateCompositeChange.class));
		Host.perform(change);
		assertTrue(text(m).contains(" href=\"a.emx#_aC\""));
	}
}
