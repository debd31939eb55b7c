package com.ibm.xtools.rumv.ui.internal.refactoring.changes;

import org.eclipse.core.resources.IFile;

/**
 * Interface responsible for replacing strings
 */
public interface IStringHandler
{

	/**
	 * Get the id
	 * @return the id of the calling file
	 */
	public Object getId();

	/**
	 * Get the file
	 * @return the calling file
	 */
	public IFile getFile();

	/**
	 * Get the URI string pointing to the calling file
	 * @return the URI string
	 */
	public String getURIString();
	
	/**
	 * Get the URI string pointing to the denormalized version of the calling file.  May be null if no denormalization occurs
	 * @return the denormalized URI string
	 */
	public String getPathMapURIString();

	/**
	 * Get the String that can be used to replace any occurrences of the string that point to local file in model files contained in this project.
	 * @param localFile file to encode for cases same project references
	 * @return the relative path string to the passed in local file, from the calling file.
	 */
    public String getString(IFile localFile);
    
	/**
	 * Get the String that can be used to replace any occurrences of the string that point to a file using a denormalized URI.  May be null if no denormalization occurs.
	 * @param localFile file to encode for cases same project references
	 * @return the denormalized relative path string to the passed in local file, from the calling file.
	 */
	public String getPathMapString(IFile localFile);

	/**
	 * Get the next StringHandler
	 * @return the next String Handler
	 */
	public IStringHandler next();
}
