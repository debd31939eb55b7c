/*
 * The bundle activator of the plug-in. It keeps the started instance, which the plug-in's log,
 * trace and status calls and its image registry go through.
 */
package com.ibm.xtools.rumv.ui.internal;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class RumvUIPlugin extends AbstractUIPlugin {

	private static RumvUIPlugin instance;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		instance = this;
	}

	public void stop(BundleContext context) throws Exception {
		instance = null;
		super.stop(context);
	}

	/**
	 * @return the started plug-in
	 */
	public static RumvUIPlugin getInstance() {
		return instance;
	}

	/**
	 * @return the plug-in's id, its bundle's symbolic name
	 */
	public static String getPluginId() {
		return getInstance().getBundle().getSymbolicName();
	}
}
