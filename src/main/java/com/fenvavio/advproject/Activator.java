/*
 * Plugin activator that keeps a static shared instance, fills the plugin image registry, and hooks
 * project listeners into the workspace and the CDT settings model. The constructor publishes the
 * instance that getDefault returns, so static callers see null until the framework has created the
 * activator. post_start registers a linker-script name listener and a freestanding-flag handler
 * with the CDT description manager, and adds the build-event listener only when CDT runs headless.
 * stop removes these listeners under the same conditions before delegating to the superclass.
 * reportPartSupportError shows an error dialog on the UI thread whose message links to a
 * preference page.
 */
package com.fenvavio.advproject;

import com.fenvavio.advproject.custom.optionhandlers.FreestandingCompilerFlagHandler;
import com.fenvavio.utils.general.AbstractCommonActivator;
import com.fenvavio.utils.general.CRTErrorDialog;
import com.fenvavio.utils.general.Utils;
import com.fenvavio.utils.icons.IconsUtils;

import java.net.URL;

import org.eclipse.cdt.core.settings.model.CProjectDescriptionEvent;
import org.eclipse.cdt.internal.core.settings.model.CProjectDescriptionManager;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.osgi.framework.BundleContext;

public class Activator extends AbstractCommonActivator {

	/**
	 * Set by the constructor, so the most recently constructed activator is the one getDefault
	 * returns.
	 */
	private static Activator instance;

	public static Activator getDefault() {
		return instance;
	}

	/**
	 * Created eagerly and public, so the object exists whether or not it is registered; it is only
	 * added to the workspace in headless mode.
	 */
	public CDTBuildEventResourceListener cdtListener = new CDTBuildEventResourceListener();
	private LinkerScriptNameListener nameListener;
	private FreestandingCompilerFlagHandler freestandingHandler;

	/**
	 * Registry keys; the first maps to an icon inside this bundle, the rest to images taken from
	 * other Eclipse UI bundles.
	 */
	public static final String IMG_NXP_LOGO_48 = "img.logo.48";

	public static final String IMG_ADD = "img.add";
	public static final String IMG_REM = "img.delete";
	public static final String IMG_REM2 = "img.ignore.freestanding.flag";
	public static final String IMG_REM3 = "img.remove.freestanding.flag";

	@Override
	protected void initializeImageRegistry(ImageRegistry registry) {
		// Loaded from this bundle's icons folder by registerImage below; the other keys go through
		// IconsUtils with a bundle ID and a path inside that bundle.
		registerImage(registry, IMG_NXP_LOGO_48, "icon_48x48.png");

		IconsUtils.registerImage(registry, IMG_ADD, "org.eclipse.ui", //$NON-NLS-1$
				"full/obj16/add_obj.png"); //$NON-NLS-1$
		IconsUtils.registerImage(registry, IMG_REM, "org.eclipse.ui", //$NON-NLS-1$
				"full/obj16/delete_obj.png"); //$NON-NLS-1$
		IconsUtils.registerImage(registry, IMG_REM2, "org.eclipse.ui.views.log", //$NON-NLS-1$
				"elcl16/remove.png"); //$NON-NLS-1$
		IconsUtils.registerImage(registry, IMG_REM3, "org.eclipse.ui", //$NON-NLS-1$
				"full/elcl16/progress_rem.png"); //$NON-NLS-1$
	}

	/**
	 * Resolves icons/<fileName> inside this bundle. When the file is not found, the key stays
	 * unregistered, so getImage and getImageDescriptor return null for it. Any exception is
	 * printed rather than thrown, so one bad icon does not stop the rest of the registry setup.
	 */
	private void registerImage(ImageRegistry registry, String key, String fileName) {
		try {
			IPath path = new Path("icons/" + fileName);
			URL url = FileLocator.find(getBundle(), path, null);
			if (url != null) {
				ImageDescriptor desc = ImageDescriptor.createFromURL(url);
				registry.put(key, desc);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Image getImage(String key) {
		return getImageRegistry().get(key);
	}

	public ImageDescriptor getImageDescriptor(String key) {
		return getImageRegistry().getDescriptor(key);
	}

	protected static void setInstance(Activator activator) {
		instance = activator;
	}

	public Activator() {
		setInstance(this);
	}

	/**
	 * The name listener only receives LOADED events. The freestanding handler gets LOADED and
	 * DATA_APPLIED description events plus PRE_DELETE and PRE_BUILD resource events. Both
	 * instances are kept in fields so stop can remove the same objects.
	 */
	@Override
	public void post_start(BundleContext context) {
		// add CDT's project description listener (loaded events)
		CProjectDescriptionManager.getInstance().addCProjectDescriptionListener(nameListener = new LinkerScriptNameListener(),
				CProjectDescriptionEvent.LOADED);

		// The build-event listener rewrites configuration references around builds and is
		// installed only when Utils reports CDT as headless.
		if (Utils.isCDTHeadless()) {
			// resource listener for multicore and TrustZone project references
			IWorkspace workspace = ResourcesPlugin.getWorkspace();
			workspace.addResourceChangeListener(cdtListener,
					IResourceChangeEvent.PRE_BUILD | IResourceChangeEvent.POST_BUILD);
		}

		freestandingHandler = new FreestandingCompilerFlagHandler();
		// project description events: loaded and data applied
		CProjectDescriptionManager.getInstance().addCProjectDescriptionListener(freestandingHandler,
				CProjectDescriptionEvent.LOADED | CProjectDescriptionEvent.DATA_APPLIED);
		ResourcesPlugin.getWorkspace().addResourceChangeListener(freestandingHandler,
				IResourceChangeEvent.PRE_DELETE | IResourceChangeEvent.PRE_BUILD);
	}

	/**
	 * Mirrors post_start: the headless check decides whether cdtListener is removed, and the null
	 * check on freestandingHandler skips the description and resource removals when post_start
	 * never created it. The superclass stop runs last, after all listeners are detached.
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		// remove resource's listener for project references
		if (Utils.isCDTHeadless()) {
			IWorkspace workspace = ResourcesPlugin.getWorkspace();
			workspace.removeResourceChangeListener(cdtListener);
		}

		if (freestandingHandler != null) {
			CProjectDescriptionManager.getInstance().removeCProjectDescriptionListener(nameListener);
			CProjectDescriptionManager.getInstance().removeCProjectDescriptionListener(freestandingHandler);
			ResourcesPlugin.getWorkspace().removeResourceChangeListener(freestandingHandler);
		}
		super.stop(context);
	}

	public void reportPartSupportError(final String title, final String message, final String reason,
			final String details) {
		// syncExec runs the dialog code on the UI thread and blocks the caller until the runnable
		// returns, so this may be called from a worker thread.
		Display.getDefault().syncExec(new Runnable() {
			@Override
			public void run() {
				// reason becomes the parent status text and details a single ERROR child, which is
				// what the dialog shows in its details area.
				MultiStatus status = new MultiStatus(getDefault().getPluginID(), 0, reason);
				status.add(new Status(IStatus.ERROR, getDefault().getPluginID(), details));
				new CRTErrorDialog(Display.getDefault().getActiveShell(), title, message, status,
						IStatus.INFO) {
					@Override
					protected Control createMessageArea(Composite comp) {
						// A Link replaces the usual label so that anchor tags in message render as
						// clickable text; a click anywhere on a link opens the directories
						// preference page.
						Link link = new Link(comp, SWT.NONE);
						link.setText(message);
						link.addSelectionListener(new SelectionAdapter() {
							@Override
							public void widgetSelected(SelectionEvent event) {
								PreferencesUtil
										.createPreferenceDialogOn(Display.getDefault().getActiveShell(),
												"com.fenvavio.utils.prefs.DirectoriesPrefPage", null,
												null)
										.open();
								super.widgetSelected(event);
							}
						});
						// Fills horizontally with a preferred width of 375 horizontal dialog units
						// converted to pixels and the default height.
						GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING).grab(true, false)
								.hint(convertHorizontalDLUsToPixels(375), SWT.DEFAULT).applyTo(link);
						return link;
					}
				}.open();
			}
		});
	}
}
