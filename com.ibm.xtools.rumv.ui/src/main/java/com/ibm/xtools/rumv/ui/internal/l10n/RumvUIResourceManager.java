/*
 * The plug-in's localized messages, loaded from messages.properties beside this class, and its
 * images, loaded from the plug-in's icons folder into the plug-in's image registry.
 */
package com.ibm.xtools.rumv.ui.internal.l10n;

import com.ibm.xtools.rumv.ui.internal.RumvUIPlugin;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class RumvUIResourceManager extends NLS {

	private static final String BUNDLE_NAME = "com.ibm.xtools.rumv.ui.internal.l10n.messages"; //$NON-NLS-1$

	private static final RumvUIResourceManager INSTANCE = new RumvUIResourceManager();

	public static String UMLDiagramFolderName;
	public static String AffectedElementChange_Label;
	public static String AffectedElementChange_MandatoryLabel;
	public static String BaseCompositeChange_CannotProceedBecauseOfMandatoryChange;
	public static String BaseCompositeChange_CannotProceedBecauseOfReadOnlyFiles;
	public static String BaseCompositeChange_CannotProceedBecauseOfPrimaryChange;
	public static String ResourceReferenceUpdateCompositeChange_Label;
	public static String ResourceReferenceUpdateCompositeChange_Failed;
	public static String Refactoring_ReferenceMoveUpdate;
	public static String Refactoring_ReferenceRenameUpdate;
	public static String Refactoring_ErrorMessage;
	public static String Refactoring_ResourceRenameReferenceUpdateParticipant;

	static {
		NLS.initializeMessages(BUNDLE_NAME, RumvUIResourceManager.class);
	}

	public static RumvUIResourceManager getInstance() {
		return INSTANCE;
	}

	/**
	 * @param name file name of an image in the plug-in's icons folder
	 * @return the image, shared through the plug-in's image registry
	 */
	public Image getImage(String name) {
		ImageRegistry registry = RumvUIPlugin.getInstance().getImageRegistry();
		if (registry.getDescriptor(name) == null) {
			registry.put(name, AbstractUIPlugin.imageDescriptorFromPlugin(
					RumvUIPlugin.getPluginId(), "icons/" + name)); //$NON-NLS-1$
		}
		return registry.get(name);
	}
}
