/*
 * Stand-in for the GMF runtime's Log: writes an error into the plug-in's log.
 */
package org.eclipse.gmf.runtime.common.core.util;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;

public class Log {

	public static void error(Plugin plugin, int code, String message, Throwable throwable) {
		plugin.getLog().log(new Status(IStatus.ERROR,
				plugin.getBundle().getSymbolicName(), code, message, throwable));
	}
}
