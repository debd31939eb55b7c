/*
 * Tests check the reference strings `ResourceChangeStringHandler` computes, both relative and
 * pathmap forms. They also check how `BaseChange` replaces old strings in a file's text, and how
 * handlers chain with `append`.
 */
package com.ibm.xtools.rumv.ui.internal.refactoring.changes;

import static com.ibm.xtools.rumv.ui.host.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ibm.xtools.rumv.ui.host.Fixture;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gmf.runtime.emf.core.util.ResourceUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The reference strings the handlers write, and the replacement of old strings by new ones.
 */
@ExtendWith(Fixture.class)
class StringHandlerTest {

	private static String reference(String target, String from) {
		// Builds a handler for the target file and asks for the href prefix as it would be written
		// inside `from`.
		return new ResourceChangeStringHandler(null, at(target)).getString(at(from));
	}

	@Test
	void referencesWithinAProjectAreRelativeAndEncoded() {
		// A space is encoded as %20.
		assertEquals(" href=\"my%20model.emx#", reference("/S/m/a/my model.emx", "/S/m/a/y.emx"));
		// The reference goes from /S/m/b/c up two folders to /S/m, then down into a/x.emx.
		assertEquals(" href=\"../../a/x.emx#", reference("/S/m/a/x.emx", "/S/m/b/c/y.emx"));
		// A '#' in a folder name becomes %23, so it cannot be read as the start of the fragment.
		assertEquals(" href=\"m/a%231/x.emx#", reference("/S/m/a#1/x.emx", "/S/y.emx"));
	}

	@Test
	void referencesIntoAMappedFolderUseTheLongestPathmap() {
		Map<URI, URI> uriMap = ResourceUtil.getResourceSet().getURIConverter().getURIMap();
		// Both pathmaps cover /S/lib. LIB, the longer mapping, is the one expected. The shared map
		// is cleared in the `finally` so later tests see no pathmaps.
		uriMap.put(URI.createURI("pathmap://ALL/"), URI.createURI("platform:/resource/S/"));
		uriMap.put(URI.createURI("pathmap://LIB/"), URI.createURI("platform:/resource/S/lib/"));
		try {
			IStringHandler handler = new ResourceChangeStringHandler(null, at("/S/lib/a.emx"));
			assertEquals(" href=\"pathmap://LIB/a.emx#", handler.getPathMapString(at("/T/y.emx")));
			assertEquals("pathmap://LIB/a.emx", handler.getPathMapURIString());
			// A referencing file inside the same project S gets no pathmap string.
			assertNull(handler.getPathMapString(at("/S/y.emx")));
		} finally {
			uriMap.clear();
		}
	}

	@Test
	void stringPairReplacesEveryOccurrenceInItsFileOnly() throws Exception {
		IFile file = at("/S/m.emx");
		BaseChange change = new ResourceRenameReferenceUpdateChange(file, "n.emx", true, true);
		BaseChange.StringPair pair = new BaseChange.StringPair(file, " href=\"a.emx#", " href=\"b.emx#");
		// The pair now has two old strings and one new one; each old string is replaced by the
		// new.
		pair.addOldString(" href=\"../a.emx#");
		assertEquals("<t href=\"b.emx#1\"/><u href=\"b.emx#2\"/>",
				change.getReplacementStringBuffer(file, "<t href=\"a.emx#1\"/><u href=\"a.emx#2\"/>", List.of(pair)).toString());
		assertEquals("<t href=\"b.emx#1\"/>", change.getReplacementStringBuffer(file, "<t href=\"../a.emx#1\"/>", List.of(pair)).toString());
		// For any file other than the pair's own, the method gives null.
		assertNull(change.getReplacementStringBuffer(at("/S/other.emx"), "<t href=\"a.emx#1\"/>", List.of(pair)));
	}

	@Test
	void appendRefusesACycle() {
		StringHandler first = new ResourceChangeStringHandler(null, at("/S/1.emx"));
		StringHandler second = new ResourceChangeStringHandler(null, at("/S/2.emx"));
		StringHandler third = new ResourceChangeStringHandler(null, at("/S/3.emx"));
		// `append` returns its argument. Appending third to first places it after second, at the
		// end of the chain.
		assertSame(second, first.append(second));
		assertSame(third, first.append(third));
		assertSame(third, second.next());
		// Appending first to third would close a loop, so it is refused.
		assertThrows(IllegalArgumentException.class, () -> third.append(first));
	}
}
