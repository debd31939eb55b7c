/*
 * Tells diagram files by their extension.
 */
package com.ibm.xtools.rumv.ui.internal.util;

public class DiagramFileUtil {

	/**
	 * @param extension a file extension, or null
	 * @return true for the diagram file extensions, dnx and tpx
	 */
	public static boolean isDiagramFileExtension(String extension) {
		return "dnx".equals(extension) || "tpx".equals(extension); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
