/*
 * Stand-in for the modeling tool's FileViewerElement: the navigator node of a file, adaptable
 * through the platform's adapter manager, and disposed once its file is gone.
 */
package com.ibm.xtools.uml.navigator;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.PlatformObject;

public class FileViewerElement extends PlatformObject implements IFileViewerElement {

	private final IFile file;

	public FileViewerElement(IFile file) {
		this.file = file;
	}

	public Object getElement() {
		return file;
	}

	public boolean isDisposed() {
		return !file.exists();
	}
}
