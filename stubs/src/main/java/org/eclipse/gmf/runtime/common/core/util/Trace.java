/*
 * Stand-in for the GMF runtime's Trace: prints a caught or thrown exception when the given debug
 * option is on.
 */
package org.eclipse.gmf.runtime.common.core.util;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;

public class Trace {

	public static void catching(Plugin plugin, String option, Class clazz, String methodName,
			Throwable throwable) {
		trace(option, "CAUGHT", clazz, methodName, throwable); //$NON-NLS-1$
	}

	public static void throwing(Plugin plugin, String option, Class clazz, String methodName,
			Throwable throwable) {
		trace(option, "THROWN", clazz, methodName, throwable); //$NON-NLS-1$
	}

	private static void trace(String option, String kind, Class clazz, String methodName,
			Throwable throwable) {
		if ("true".equalsIgnoreCase(Platform.getDebugOption(option))) { //$NON-NLS-1$
			System.out.println("[" + option + "] " + kind + " in " + clazz.getName() + "#" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					+ methodName + ": " + throwable); //$NON-NLS-1$
			throwable.printStackTrace(System.out);
		}
	}
}
