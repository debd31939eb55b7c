/*
 * Names of the plug-in's trace options, as set in an .options file under the plug-in id.
 */
package com.ibm.xtools.rumv.ui.internal;

public final class RumvUIDebugOptions {

	public static final String EXCEPTIONS_CATCHING = "com.ibm.xtools.rumv.ui/debug/exceptions/catching"; //$NON-NLS-1$

	public static final String EXCEPTIONS_THROWING = "com.ibm.xtools.rumv.ui/debug/exceptions/throwing"; //$NON-NLS-1$
}
