/*
 * Property-page gadget that edits the project's SVD file path. createControl builds a group
 * holding a text field with a hidden warning decoration, a workspace browse button and a
 * file-system browse button. The field starts with the path stored in the project. A modify
 * listener keeps svdFile in step with the text and shows the warning while the substituted path
 * does not exist. The workspace browser writes a path of the form
 * ${workspace_loc}/${ProjName}/..., and the file browser writes the chosen absolute path.
 * getSvdFile is what the owning page stores on apply.
 */
package com.fenvavio.advproject.properties;

import com.fenvavio.config.database.editor.IViewerChangedEvent;
import com.fenvavio.config.database.partssupport.AbstractChipConfigurationDatabase;
import com.fenvavio.utils.dialogs.GadgetData;
import com.fenvavio.utils.general.Reporter;
import com.fenvavio.utils.general.Utils;

import java.io.File;
import java.io.FileNotFoundException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.dialogs.ISelectionStatusValidator;
import org.eclipse.ui.model.BaseWorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class SVDEditorGadget extends GadgetData implements IViewerChangedEvent {

    private Text svdText;

    /**
     * Null until createControl runs; an empty string afterwards means no path.
     */
    private String svdFile;

    private IProject project;

    public SVDEditorGadget(IProject project) {
        super(Messages.SVDEditorGadget_0, 0, null);
        this.project = project;
    }

    @Override
    public void changedEvent(TableViewer viewer, Object... args) {
    }

    @Override
    public void validConfigurationEvent(TableViewer viewer, String errmsg) {
    }

    @Override
    public Control createControl(Composite parent, int columns) {
        Composite comp = null;

        try {
            comp = this.createHolder(parent, 2);
        } catch (Exception e1) {
            Reporter.log(e1);
        }

        createSVDContent(comp);

        return comp;
    }

    @Override
    public String getWidgetValue() {
        return null;
    }

    @Override
    public boolean isParentable() {
        return false;
    }

    @Override
    public void okPressed() {
    }

    @Override
    public void refresh() {
    }

    private void settings(Control control, int span, int mode) {
        GridData gd = new GridData(mode);
        gd.horizontalSpan = span;

        control.setLayoutData(gd);
    }

    private void createSVDContent(Composite comp) {
        Group group = new Group(comp, SWT.NONE);
        group.setText(Messages.SVDEditorGadget_3);
        group.setLayout(new GridLayout(2, false)); // Hint: 2 is number of
        // columns
        settings(group, 1, GridData.FILL_HORIZONTAL);

        Label svdLabel = new Label(group, SWT.NONE);
        svdLabel.setText(Messages.SVDEditorGadget_4);
        settings(svdLabel, 1, GridData.BEGINNING);

        this.svdText = new Text(group, SWT.BORDER | SWT.SINGLE);
        settings(svdText, 1, GridData.FILL_HORIZONTAL);

        // Warning decorator shown when the entered SVD file does not exist.
        final ControlDecoration textDecorator = new ControlDecoration(svdText, SWT.TOP | SWT.RIGHT);
        textDecorator.setDescriptionText(Messages.SVDEditorGadget_5);
        FieldDecoration fieldDecoration = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_WARNING);
        Image img = fieldDecoration.getImage();
        textDecorator.setImage(img);
        textDecorator.hide();

        try {
            // A read failure is logged and leaves svdFile null, which is then treated as an empty
            // path.
            this.svdFile = AbstractChipConfigurationDatabase.getSvdPathFromProject(project);
        } catch (FileNotFoundException | CoreException e) {
            Reporter.log(e);
        }
        if (this.svdFile == null) {
            this.svdFile = ""; //$NON-NLS-1$
            this.svdText.setMessage(Messages.SVDEditorGadget_1);
        }
        // The modify listener is attached after this setText, so the initial stored path is not
        // checked and the warning starts hidden.
        this.svdText.setText(svdFile);
        this.svdText.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
                SVDEditorGadget.this.svdFile = SVDEditorGadget.this.svdText.getText();

                if (!SVDEditorGadget.this.svdFile.isEmpty()) {
                    String path = SVDEditorGadget.this.svdFile;
                    // Variables are substituted for this project before the existence check, so a
                    // ${...} path is checked on disk.
                    path = Utils.substituteVariabile(path, SVDEditorGadget.this.project);
                    File file = new File(path);
                    if (!file.exists()) {
                        textDecorator.show();
                    } else {
                        textDecorator.hide();
                    }
                } else {
                    // An empty field is not flagged; only a non-empty path that does not exist
                    // shows the warning.
                    textDecorator.hide();
                }
            }
        });
        this.svdText.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
                // Restores the hint when the field is left empty; setSvdText and the workspace
                // browser fire this handler by hand.
                if (SVDEditorGadget.this.svdText.getText().isEmpty()) {
                    SVDEditorGadget.this.svdText.setMessage(Messages.SVDEditorGadget_1);
                }
            }
        });

        Composite composite = new Composite(group, SWT.NULL);
        settings(composite, 3, GridData.FILL_HORIZONTAL);
        GridLayout compositeLayout = new GridLayout(3, false);
        composite.setLayout(compositeLayout);

        // Blank label for extra padding and so that Browse Workspace button is
        // next to Browse button
        Label dummy = new Label(composite, SWT.NULL);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        dummy.setLayoutData(gd);

        Button browseWorkspaceButton = new Button(composite, SWT.PUSH);
        browseWorkspaceButton.setText(Messages.SVDEditorGadget_6);
        browseWorkspaceButton.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                handleBrowseProjectButton();
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
            }
        });

        Button browseButton = new Button(composite, SWT.PUSH);
        browseButton.setText(Messages.SVDEditorGadget_7);
        browseButton.setLayoutData(new GridData(SWT.RIGHT, SWT.RIGHT, false, false));
        browseButton.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                handleBrowseButton(browseButton);
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
            }
        });
        browseButton.setToolTipText(Messages.SVDEditorGadget_2);
    }

    private void handleBrowseProjectButton() {

        ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(Display.getDefault().getActiveShell(), new WorkbenchLabelProvider(),
                new BaseWorkbenchContentProvider());
        dialog.setTitle(Messages.SVDEditorGadget_8);
        dialog.setMessage(Messages.SVDEditorGadget_9);

        dialog.setValidator(new ISelectionStatusValidator() {

            @Override
            public IStatus validate(Object[] selection) {
                // Only a selection of exactly one file enables OK.
                if (selection != null && selection.length == 1 && selection[0] instanceof IFile) {
                    return new Status(IStatus.OK, "com.fenvavio.config", NLS.bind(Messages.SVDEditorGadget_10, selection[0])); //$NON-NLS-1$
                }
                return new Status(IStatus.ERROR, "com.fenvavio.config", Messages.SVDEditorGadget_11); //$NON-NLS-1$
            }
        });

        dialog.addFilter(new ViewerFilter() {

            @Override
            public boolean select(Viewer viewer, Object parentElement, Object element) {
                // Files must end in ".xml" (case-sensitive); folders and projects always pass, so
                // the tree can still be walked.
                if (element instanceof IFile) {
                    try {
                        IFile file = (IFile) element;
                        if (!file.getName().endsWith(".xml")) { //$NON-NLS-1$
                            return false;
                        }

                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                }
                return true;
            }
        });

        dialog.setInput(this.project);
        dialog.setAllowMultiple(false);
        dialog.setBlockOnOpen(true);
        dialog.open();
        Object result = dialog.getFirstResult();
        if (result != null && (result instanceof IFile)) {
            try {
                String fullPath = ((IFile) result).getFullPath().toOSString();
                // Example: the full path "/Proj/cfg/chip.xml" with name "Proj" gives substring(5)
                // = "/cfg/chip.xml", so the text becomes
                // "${workspace_loc}/${ProjName}/cfg/chip.xml".
                String path = fullPath.substring(this.project.getName().length() + 1); //$NON-NLS-1$
                path = path.replace("\\", "/").replace("//", "/"); //$NON-NLS-1$ 
                this.svdText.setText("${workspace_loc}".concat("/").concat("${ProjName}") //$NON-NLS-1$
                        .concat(path));
                // setText already fired the modify listener; this also runs the focus-lost
                // handler.
                this.svdText.notifyListeners(SWT.FocusOut, new Event());
            } catch (Exception e) {
                Reporter.log(e);
            }
        }
    }

    private void handleBrowseButton(Button browseButton) {
        String filename = browseForSVD(browseButton.getDisplay().getActiveShell(), Messages.SVDEditorGadget_12, this.svdText.getText());
        // A cancelled dialog returns null and leaves the text unchanged.
        if (filename != null) {
            this.svdText.setText(filename);
        }
    }

    private static String browseForSVD(Shell shell, String title, String curFile) {
        FileDialog dialog = new FileDialog(shell, SWT.OPEN);
        dialog.setText(title);
        dialog.setFilterExtensions(new String[] { "*.xml" }); //$NON-NLS-1$
        // The current text is offered as the initial file name.
        dialog.setFileName(curFile);
        return dialog.open();
    }

    public String getSvdFile() {
        return this.svdFile;
    }

    public void setSvdText(String path) {
        // Needs createControl first, since svdText is created there; setText also updates svdFile
        // through the modify listener.
        this.svdText.setText(path);
        this.svdText.notifyListeners(SWT.FocusOut, new Event());
    }
}
