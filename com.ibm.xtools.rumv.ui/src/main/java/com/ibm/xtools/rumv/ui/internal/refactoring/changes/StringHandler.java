/*
 * Base for handlers that produce the text a referencing file uses to point at one target file.
 * Within the same project the reference is a relative, segment-encoded path; across projects it is
 * a platform:/resource URI. getPathMapString can turn the latter into a pathmap URI, using the
 * longest matching prefix in the shared resource set's URI map. Handlers form a singly linked
 * chain through next, which append extends while refusing cycles.
 */
package com.ibm.xtools.rumv.ui.internal.refactoring.changes;

import com.ibm.icu.util.StringTokenizer;

import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gmf.runtime.emf.core.util.ResourceUtil;

public abstract class StringHandler implements IStringHandler
{
	/**
	 * Starting value for the best match length in denormalize, so a matching map value with zero
	 * segments still beats having no match.
	 */
	protected static final int NONE = -1;

	protected static final String PARENT_DIR = "../"; //$NON-NLS-1$

	protected static final String HREF_PREFIX = " href=\""; //$NON-NLS-1$
	
	protected static final String HREF_PATH_SUFFIX = "#"; //$NON-NLS-1$

	protected static final String PLATFORM_URI_PREFIX = "platform:/resource"; //$NON-NLS-1$

	protected static final String PATHMAP_SCHEME = "pathmap"; //$NON-NLS-1$

	protected static final String FORWARD_SLASH = "/"; //$NON-NLS-1$

	private IFile file;

	private Object id;

	private IPath relativePath;

	/**
	 * Segments of the target's project-relative path, cached at construction for the comparison in
	 * getStringInSameProject.
	 */
	private String[] relativePathSegments;
	
	/**
	 * Next handler in the chain; null at the tail.
	 */
	private StringHandler next;

	/**
	 * Constructor for the super class of the string handlers, each of which
	 * produces string references to the {@link IFile file} it is associated
	 * with, from the perspective of another referencing {@link IFile file}.
	 * 
	 * @param id
	 *            the {@link Object id} of this
	 *            {@link IStringHandler string handler}
	 * 
	 * @param file
	 *            the {@link IFile file} that this handler produces references
	 *            to
	 */
	public StringHandler(Object id, IFile file) {
		this.id = id;
		this.file = file;
		this.relativePath = file.getProjectRelativePath();
		this.relativePathSegments = relativePath.segments();
	}

	public Object getId() {
		return id;
	}

	public IFile getFile() {
		return file;
	}

	/**
	 * Returns a relative, encoded reference from the specified
	 * <code>file</code> to the {@link IFile file} this
	 * {@link StringHandler string handler} is associated with when both are
	 * within the same project.
	 * 
	 * @param file
	 *            the file that defines the reference's perspective
	 * @return
	 * 		The relative reference from the specified file to the file
	 *         associated with this {@link StringHandler string handler}
	 */
	public String getStringInSameProject(IFile file) {
		// 1) Check if we support same directory relative links
		if (file.getParent().equals(getFile().getParent())) {
			// Files in the same folder need only the encoded file name, so "my model.emx" becomes
			// "my%20model.emx".
			return encodeFileName(getFile().getName());
		}

		// Initialize the search by first finding the length of the smaller path
		// so we dont go out of bounds
		String[] otherSegments = file.getProjectRelativePath().segments();
		int lesserCount = Math.min(otherSegments.length,
				relativePathSegments.length);
		int commonFirstSegments = 0;

		// Now find the first non-matching segments from the source file, these
		// will be used for segment removal later.
		for (int i = 0; i < lesserCount; i++) {
			// The first differing index is the count of shared leading folders. For example,
			// target m/a/x.emx and referencing file m/b/y.emx differ at index 1.
			if (!otherSegments[i].equals(relativePathSegments[i])) {
				commonFirstSegments = i;
				break;
			}
		}

		// 2) go ahead and make any directory relative links by removing
		// similarities earlier in the target and dest paths and then encoding
		// the relativeLinkSegments into that path
		String path = encodeFilePath(relativePath.removeFirstSegments(
				commonFirstSegments).toString());
		
		// 3) At this point we know that we have to support a "../" in the
		// relativeLinkSegments value for each of the segments that the
		// destination file is short of the source file.
		int segmentDiff = otherSegments.length - commonFirstSegments - 1;
		if (segmentDiff > 0) {
			StringBuffer buffer = new StringBuffer();

			for (int i = 0; i < segmentDiff; i++) {
				buffer.append(PARENT_DIR);
			}
			return buffer.append(path)
					.toString();
		}
		return path;
	}

	public String getStringInDifferentProject(IFile file) {
		// The full path starts with /, so the result reads platform:/resource/Project/folder/file,
		// with each segment encoded.
		return new StringBuilder(PLATFORM_URI_PREFIX).append(encodeFilePath(getFile()
				.getFullPath()
				.toString()))
				.toString();
	}

	/**
	 * Returns a string representation that references the file associated
	 * with this {@link IStringHandler string handler} from the perspective of
	 * the specified file.
	 */
	public String getString(IFile file)
	{
		return basicGetString(file);
	}

	/**
	 * Helper method to create a string representing a reference from one file
	 * to another: relative within the same project, a "platform:/resource"
	 * reference otherwise.
	 * 
	 * @param file
	 *            the file the generated string is relative to
	 * @return a string defining a reference to the file referenced by this
	 *         instance.
	 */
	protected String basicGetString(IFile file) {
		// Projects are compared, not folders, so any two files in one project get a relative
		// reference.
		if (file.getProject().equals(getFile().getProject())) {
			return getStringInSameProject(file);
		} else {
			return getStringInDifferentProject(file);
		}
	}

	/**
	 * Like {@link #getString(IFile) getString} this method returns a string
	 * representation that references the file associated with this
	 * {@link IStringHandler string handler} from the perspective of the
	 * specified file, but expressed as a pathmap:// URI.
	 * 
	 * @param file
	 *            the file the generated string is relative to
	 * 
	 * @return a pathmap:// URI referencing the file referenced by this
	 *         instance, or <code>null</code> if no pathmap applies
	 */
	public String getPathMapString(IFile file)
	{
		String result = null;
		// A same-project result is a relative URI, which denormalize returns unchanged, so only
		// cross-project references can yield a pathmap string.
		URI uri = URI.createURI(basicGetString(file));
		URI denormalized = denormalize(uri);
		
		// An unchanged URI means no pathmap prefix applied, which is reported as null.
		if (!uri.equals(denormalized))
		{
			result = denormalized.toString();
		}
		return result;
	}
	
	/**
	 * "Denormalizes" the given URI, transforming from a normalized
	 * platform-resource URI to a pathmap-relative URI, based on the URI
	 * mappings in the shared resource set.
	 * 
	 * @param uri the URI to denormalize
	 * 
	 * @return the denormalized URI, or the original <tt>uri</tt> if it cannot
	 *         be denormalized
	 */
	protected static URI denormalize(URI uri)
	{
		URI result = uri;
		
		// Relative URIs are never rewritten.
		if (!uri.isRelative())
		{
			Map uriMap = ResourceUtil.getResourceSet().getURIConverter().getURIMap();
			int matchLength = NONE;
			
			for (Iterator iter = uriMap.entrySet().iterator(); iter.hasNext();)
			{
				Map.Entry next = (Map.Entry) iter.next();
				URI key = (URI) next.getKey();
				URI value = (URI) next.getValue();
				
				// Only pathmap-scheme entries whose key and value are both prefix URIs are used;
				// each maps the value prefix back to its key.
				if (PATHMAP_SCHEME.equals(key.scheme()) && key.isPrefix() && value.isPrefix())
				{
					URI deresolved = uri.replacePrefix(value, key);
					
					// replacePrefix gives null when value is not a prefix of uri. Among the
					// matches, the value with the most segments wins, so a mapping for
					// platform:/resource/P/lib/ beats one for platform:/resource/P/.
					if ((deresolved != null) && (value.segmentCount() > matchLength))
					{
						// found a better match
						matchLength = value.segmentCount();
						result = deresolved;
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Normalizes a URI that may be a pathmap URI into a full platform resource
	 * URI, unchanged if already normalized.
	 * 
	 * @param uri  the URI to normalize
	 * 
	 * @return the normalized URI
	 */
	protected static URI normalize(URI uri)
	{
		URI result = uri;
		
		// Only pathmap URIs are handed to the shared resource set's URI converter; all others are
		// returned as given.
		if (PATHMAP_SCHEME.equals(uri.scheme()))
		{
			result = ResourceUtil.getResourceSet().getURIConverter().normalize(uri);
		}
		
		return result;
	}
	
	/**
	 * Encodes a single filename as a URI segment.
	 * 
	 * @param filename
	 */
	protected String encodeFileName(String filename) {
		return URI.encodeSegment(filename, true);
	}

	/**
	 * Encodes a file path segment by segment. The path is broken at "/"
	 * entries, keeping them, so that the separators themselves are not
	 * encoded.
	 * 
	 * @param filepath
	 */
	protected String encodeFilePath(String filepath) {
		StringBuffer buffer = new StringBuffer();
		// Passing true returns the slashes as tokens, so separators are copied unencoded and
		// leading or doubled slashes survive.
		StringTokenizer tokenizer = new StringTokenizer(filepath,
				FORWARD_SLASH, true);
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			if (token.equals(FORWARD_SLASH)) {
				buffer.append(token);
			} else {
				buffer.append(URI.encodeSegment(token, true));
			}
		}
		return buffer.toString();
	}
	
	public IStringHandler next()
	{
		return next;
	}
	
	public StringHandler append(StringHandler handler)
	{
		// First walk to the last handler of this chain.
		StringHandler tail = this;
		
		while (tail.next != null)
		{
			tail = tail.next;
		}
		
		StringHandler result = handler;
		
		// Then walk the given chain to its end. Meeting this chain's tail first means the handler
		// already leads into this chain, which would make a cycle.
		while (result != tail)
		{
			if (result.next == null)
			{
				tail.next = handler;
				// The returned handler is the last one of the appended chain, not the given head:
				// appending c->d to a->b links b to c and returns d.
				return result;
			}
			result = result.next;
		}
		
		throw new IllegalArgumentException("handler forms a cycle"); //$NON-NLS-1$
	}
}
