/*
 * Provides a CDT build-option editor for one text value naming an object file, with a drop-down
 * toolbar that lets the user pick the file from the whole workspace, from the option's own
 * project, or from the local file system. init stores the option and calls createControl, which
 * runs doFillIntoGrid to build the label, text field and toolbar, then adjustForNumColumns to lay
 * them out. Each browse method writes its pick into the text field and calls valueChanged, which
 * stores the value at once. Workspace picks become workspace_loc variable expressions, and project
 * picks also swap the project and active configuration names for variables.
 */
package com.fenvavio.advproject.custom;

import com.fenvavio.utils.general.Reporter;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionManager;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.ui.properties.ICustomBuildOptionEditor;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.variables.VariablesPlugin;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.model.BaseWorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class LibObjectBrowseFieldEditor extends StringFieldEditor implements ICustomBuildOptionEditor {

	/**
	 * Created in doFillIntoGrid; setEnabled uses it, so it must exist before enabling or disabling
	 * the editor.
	 */
	private ToolBar toolbar;
	/**
	 * Set by init; browseProject asks its holder for the owning project.
	 */
	private IOption option;

	public LibObjectBrowseFieldEditor() {
	}

	/**
	 * Must run before any browse action, since option stays null until then; always returns true,
	 * and extraArgument is not used here.
	 */
	public boolean init(IOption option, String extraArgument, String preferenceName, Composite parent) {
		this.option = option;
		this.setLabelText(option.getName());
		this.setPreferenceName(preferenceName);
		createControl(parent);
		return true;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * org.eclipse.jface.preference.StringFieldEditor#getNumberOfControls()
	 */
	@Override
	public int getNumberOfControls() {
		// Label, text field and browse toolbar
		return 3;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.jface.preference.FieldEditor#
	 * adjustForNumColumns(int)
	 */
	@Override
	protected void adjustForNumColumns(int numColumns) {
		// The label gets its own row spanning all three columns; new GridData is made when none is
		// attached yet.
		GridData gd = (GridData) getLabelControl().getLayoutData();
		if (gd == null) {
			gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		}

		// Attaching before setting the span still works, because the span is set on the same
		// GridData object.
		getLabelControl().setLayoutData(gd);
		gd.horizontalSpan = 3;

		// The text field takes two of the three columns and grows horizontally, leaving the third
		// column for the toolbar on the same row.
		gd = (GridData) getTextControl().getLayoutData();
		gd.horizontalSpan = 2;
		gd.grabExcessHorizontalSpace = true;
		gd.widthHint = 400;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * org.eclipse.jface.preference.StringFieldEditor#doFillIntoGrid(
	 * org.eclipse.swt.widgets.Composite, int)
	 */
	@Override
	protected void doFillIntoGrid(Composite parent, int numColumns) {
		// The base class creates the label and text first, so the toolbar added next falls into
		// the grid cell after them.
		super.doFillIntoGrid(parent, numColumns);

		toolbar = new ToolBar(parent, SWT.HORIZONTAL);
		toolbar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));

		// Drop-down menu with the browse choices
		// ============================
		final Menu menu = new Menu(parent);
		// The menu is never shown directly; it pops up from the toolbar arrow and offers
		// workspace, project and file system browsing, in that order.
		MenuItem menuItem = new MenuItem(menu, SWT.PUSH);
		menuItem.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FOLDER));
		menuItem.setText(Messages.LibObjectBrowseFieldEditor_3);
		menuItem.setToolTipText(Messages.LibObjectBrowseFieldEditor_4);
		menuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				browseWorkspace();
			}
		});

		menuItem = new MenuItem(menu, SWT.PUSH);
		menuItem.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_PROJECT));
		menuItem.setText(Messages.LibObjectBrowseFieldEditor_7);
		menuItem.setToolTipText(Messages.LibObjectBrowseFieldEditor_8);
		menuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A CoreException from resolving the active configuration is logged, because a
				// selection listener cannot throw it.
				try {
					browseProject();
				} catch (CoreException e1) {
					Reporter.log(e1);
				}
			}
		});

		menuItem = new MenuItem(menu, SWT.PUSH);
		menuItem.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FILE));
		menuItem.setText(Messages.LibObjectBrowseFieldEditor_9);
		menuItem.setToolTipText(Messages.LibObjectBrowseFieldEditor_10);
		menuItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				browseFileSystem();
			}
		});

		final ToolItem item = new ToolItem(toolbar, SWT.DROP_DOWN);
		item.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FOLDER));
		item.setToolTipText(Messages.LibObjectBrowseFieldEditor_11);
		item.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Only a click on the arrow opens the menu; a click on the button body does
				// nothing. The menu is placed just under the item, converted to display
				// coordinates: bounds x=0, y=0, height=22 put it 22 pixels below the toolbar's
				// top-left on screen.
				if (event.detail == SWT.ARROW) {
					Rectangle rect = item.getBounds();
					Point pt = new Point(rect.x, rect.y + rect.height);
					pt = toolbar.toDisplay(pt);
					menu.setLocation(pt.x, pt.y);
					menu.setVisible(true);
				}
			}
		});
		toolbar.pack();
	}

	protected void browseFileSystem() {
		FileDialog fd = new FileDialog(Display.getDefault().getActiveShell(), SWT.OPEN);
		fd.setText(Messages.LibObjectBrowseFieldEditor_6);
		// Only files matching *.o are offered.
		String[] filterExt = { "*.o" }; //$NON-NLS-1$
		fd.setFilterExtensions(filterExt);
		String selected = fd.open();
		// A null result means the dialog was cancelled, and the field is left unchanged. The
		// chosen value is an absolute file-system path, with no variables.
		if (selected != null && !selected.isEmpty()) {
			getTextControl().setText(selected);
			valueChanged();
		}
	}

	protected void browseProject() throws CoreException {
		// The project comes from the option's holder; config is needed to swap the configuration
		// name for a variable below.
		IProject project = OptionHandlerUtils.getProject(option.getOptionHolder());
		// needed by ${ConfigName}
		IConfiguration config = getActiveBuildConfig(project);

		ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(Display.getDefault().getActiveShell(),
				new WorkbenchLabelProvider(), new BaseWorkbenchContentProvider());
		dialog.setTitle(Messages.LibObjectBrowseFieldEditor_1);
		dialog.setMessage(Messages.LibObjectBrowseFieldEditor_2);

		dialog.setAllowMultiple(false);
		dialog.addFilter(new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				// Containers always pass so the user can open folders. Files pass only when their
				// extension is exactly "o"; files with no extension are hidden, and C model
				// elements are judged by the resource they wrap.
				if (element instanceof IContainer)
					return true;

				if (element instanceof IResource) {
					if (((IResource) element).getFileExtension() != null) {
						return ((IResource) element).getFileExtension().equals("o"); //$NON-NLS-1$
					}
				} else if (element instanceof ICElement) {
					if (((ICElement) element).getResource().getFileExtension() != null) {
						return ((ICElement) element).getResource().getFileExtension().equals("o"); //$NON-NLS-1$
					}
				}
				return false;
			}
		});
		dialog.setBlockOnOpen(true);
		// Rooting the tree at the project limits the choice to that project's files.
		dialog.setInput(project);

		if (dialog.open() == Window.OK) {
			Object[] result = dialog.getResult();
			// Only a single IFile is accepted; a folder that passed the filter is ignored even
			// after OK.
			if (result != null && result.length == 1 && result[0] instanceof IFile) {
				IFile value = (IFile) result[0];
				IPath path = value.getFullPath();
				String fileLoc = null;
				try {
					String arg = path.toPortableString();
					// Example: full path /demo/Debug/src/a.o in project demo with active
					// configuration Debug becomes /${ProjName}/${ConfigName}/src/a.o, which is
					// then wrapped as a workspace_loc expression. The replace is a literal
					// substring match and affects every occurrence.
					arg = arg.replace(project.getName() + "/" + config.getName(), "${ProjName}/${ConfigName}"); //$NON-NLS-1$ //$NON-NLS-2$
					fileLoc = VariablesPlugin.getDefault().getStringVariableManager().generateVariableExpression("workspace_loc", arg); //$NON-NLS-1$
				} catch (Exception exception) {
					Reporter.log(exception);
					fileLoc = path.toPortableString();
				}
				getTextControl().setText(fileLoc);
				valueChanged();
			}
		}
	}

	protected void browseWorkspace() {
		ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(Display.getDefault().getActiveShell(),
				new WorkbenchLabelProvider(), new BaseWorkbenchContentProvider());
		dialog.setTitle(Messages.LibObjectBrowseFieldEditor_1);
		dialog.setMessage(Messages.LibObjectBrowseFieldEditor_2);

		dialog.setAllowMultiple(false);
		dialog.addFilter(new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				if (element instanceof IContainer)
					return true;

				if (element instanceof IResource) {
					if (((IResource) element).getFileExtension() != null) {
						return ((IResource) element).getFileExtension().equals("o"); //$NON-NLS-1$
					}
				} else if (element instanceof ICElement) {
					if (((ICElement) element).getResource().getFileExtension() != null) {
						return ((ICElement) element).getResource().getFileExtension().equals("o"); //$NON-NLS-1$
					}
				}
				return false;
			}
		});
		dialog.setBlockOnOpen(true);
		// Rooting the tree at the workspace root makes object files in every project selectable.
		dialog.setInput(ResourcesPlugin.getWorkspace().getRoot());

		if (dialog.open() == Window.OK) {
			Object[] result = dialog.getResult();
			if (result != null && result.length == 1 && result[0] instanceof IFile) {
				IFile value = (IFile) result[0];
				IPath path = value.getFullPath();
				// Example: /demo/Debug/a.o is stored as ${workspace_loc:/demo/Debug/a.o}; names
				// are kept literally, without variable substitution.
				getTextControl().setText(String.format("${workspace_loc:%s}", path.toPortableString())); //$NON-NLS-1$
				valueChanged();
			}
		}
	}

	/**
	 * Loads the project's description, looks up the managed-build configuration for each
	 * configuration description, and returns the first whose description is active. Returns null
	 * when none is active.
	 */
	private IConfiguration getActiveBuildConfig(IProject project) throws CoreException {
		final ICProject cProject = CoreModel.getDefault().create(project);
		final ICProjectDescriptionManager manager = CoreModel.getDefault().getProjectDescriptionManager();
		ICProjectDescription description = manager.createProjectDescription(cProject.getProject(), true);
		for (ICConfigurationDescription cfg : description.getConfigurations()) {
			IConfiguration conf = ManagedBuildManager.getConfigurationForDescription(cfg);
			if (cfg.isActive()) {
				return conf;
			}
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * org.eclipse.jface.preference.StringFieldEditor#valueChanged()
	 */
	@Override
	protected void valueChanged() {
		// Storing straight after the base notification writes every edit or browse pick to the
		// preference store at once.
		super.valueChanged();
		this.doStore();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * org.eclipse.jface.preference.StringFieldEditor#setEnabled(boolean,
	 * org.eclipse.swt.widgets.Composite)
	 */
	@Override
	public void setEnabled(boolean enabled, Composite parent) {
		super.setEnabled(enabled, parent);
		// The base class handles only the label and text, so the toolbar is toggled here to match.
		toolbar.setEnabled(enabled);
	}

	@Override
	public Control[] getToolTipSources() {
		// Tooltips are attached only to the label.
		return new Control[] { getLabelControl() };
	}

}
