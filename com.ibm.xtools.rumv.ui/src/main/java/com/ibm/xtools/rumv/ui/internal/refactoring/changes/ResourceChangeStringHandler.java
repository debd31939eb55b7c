/*
 * Builds the strings used to find and rewrite references to model files. At construction it
 * records the file's platform resource URI and, when denormalizing that URI gives a different
 * result, the denormalized form as well. Its overrides wrap the inherited relative-path strings as
 * href attribute prefixes, and static helpers read proxy URIs and rebuild URIs with fragments.
 */
package com.ibm.xtools.rumv.ui.internal.refactoring.changes;

import org.eclipse.core.resources.IFile;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;

/**
 * StringHandler object that replaces strings
 */
public class ResourceChangeStringHandler
    extends StringHandler
{

	private String uriString;

	private String pathmapURIString;

	/**
	 * Constructor
	 * @param id the key used by the StringHandler map
	 * @param file the calling file
	 */
	public ResourceChangeStringHandler(Object id, IFile file)
	{
		super(id, file);

		// For a file at /P/m.emx this gives platform:/resource/P/m.emx, with the path segments
		// encoded.
		URI uri = URI.createPlatformResourceURI(getFile().getFullPath().toString(), true);

		uriString = uri.toString();
		URI denormalized = denormalize(uri);
		// The pathmap string stays null when denormalizing changes nothing, which callers read as
		// there being no denormalized form.
		if (!uri.equals(denormalized))
		{
			pathmapURIString = denormalized.toString();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public String getString(IFile localFile)
	{
        // Wraps the relative path as the start of an href attribute up to the fragment separator;
        // a relative path ../b/m.emx becomes ` href="../b/m.emx#`, so only the file part of a
        // reference is matched and the object id after # is left alone.
        StringBuilder sb = new StringBuilder(HREF_PREFIX);
        sb.append(super.getString(localFile));
        sb.append(HREF_PATH_SUFFIX);
		return sb.toString();
	}

	/**
	 * {@inheritDoc}
	 */
	public String getPathMapString(IFile localFile)
	{
		String result = super.getPathMapString(localFile);
		// A null from the superclass means there is no denormalized form and is passed through
		// unwrapped.
		if (result != null)
		{
	        StringBuilder sb = new StringBuilder(HREF_PREFIX);
	        sb.append(result);
	        sb.append(HREF_PATH_SUFFIX);
	        result = sb.toString();
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getURIString()
	{
		return uriString;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String getPathMapURIString()
	{
		return pathmapURIString;
	}

	/**
	 * Returns the proxy URI string for the object.
	 * @param eObj object
	 * @param eResource owning resource
	 * @return proxy URI string, or <code>null</code> if the object is not currently a proxy
	 */
	static protected String getURIString(InternalEObject eObj, Resource eResource)
	{
		if (eObj != null)
		{
			if (eObj.eIsProxy())
			{
				// trimFragment drops the object id, leaving only the resource part of the proxy
				// URI; null or non-proxy objects fall through to null.
				return eObj.eProxyURI().trimFragment().toString();
			}
		}
		return null;
	}

	/**
	 * Creates a URI using a fragment and a path to the original resource.
	 * @param fragment fragment of the URI, or <code>null</code> if there is no fragment
	 * @param path path to the original resource, either in the workspace or the file system
	 * @return the constructed URI
	 */
	static protected URI makeURI(String fragment, String path)
	{
		URI uri = URI.createURI(path, true);
		// The path is escaped when parsed, and the fragment is appended only when it is not null.
		return (fragment != null ? uri.appendFragment(fragment) : uri);
	}
}
