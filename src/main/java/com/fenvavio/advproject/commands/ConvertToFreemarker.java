/*
 * Turns each selected linker script with the "ld" extension into a FreeMarker template written
 * next to it, then offers to open the result. execute walks the workbench selection and hands each
 * matching file to convertToFreemarker, which picks the output path with getFreemarkerTemplate. It
 * then copies the script line by line. Any line that matches the shared insertPattern is replaced
 * by writeInclude with an include directive taken from includeMaps, or by a guessed one. The
 * output is built in memory and only then written to the workspace.
 */
package com.fenvavio.advproject.commands;

import com.fenvavio.advproject.Activator;
import com.fenvavio.advproject.linker.CreateLinkerScript2;
import com.fenvavio.utils.general.KeyValuePair;
import com.fenvavio.utils.general.Reporter;
import com.fenvavio.utils.general.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

public class ConvertToFreemarker extends AbstractHandler {
	private static final Pattern insertPattern = CreateLinkerScript2.insertPattern;
	
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// Only a structured selection is processed; files are handled one at a time, and elements
		// that are not files are skipped.
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindow(event);
		IWorkbenchPage page = window.getActivePage();
		ISelection selection = page.getSelection();
		if((selection != null) && (selection instanceof IStructuredSelection)) {
			IStructuredSelection strucSelection = (IStructuredSelection) selection;
			for (Iterator<Object> iterator = strucSelection.iterator(); iterator.hasNext();) {
				Object element = iterator.next();
				if (element instanceof IFile) {
					IFile iFile = (IFile)element;
					String ext = iFile.getFileExtension();
					// The extension check is case-sensitive, and a file with no extension fails
					// it.
					if ("ld".equals(ext)) {
						// A failure on one file is reported and the loop moves on to the next
						// selected element.
						try {
							String title = event.getCommand().getDescription();
							IFile newTemplate = convertToFreemarker(title, iFile);
							// A null result means the user declined to overwrite an existing
							// template, so no message is shown.
							if (newTemplate != null) {
								String message = String.format("Created %s.\n\nNote that the conversion is not guaranteed to be correct in all circumstances, although it will be in the majority of cases.\n\nOpen the generated file?", newTemplate.getFullPath().toOSString());
								if (Reporter.showMessageBox(title, message, IStatus.INFO)) {
									Utils.openFileInEditor(newTemplate);
								}
							}
						} catch (Exception ex) {
							Activator.getDefault().reportException(ex);
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * The fixed name link_template.ld maps to linkscript.ldt in the same folder, while any other
	 * name only swaps its extension, so src/app.ld becomes src/app.ldt; the path stays
	 * project-relative.
	 */
	private IPath getFreemarkerTemplate(IFile template) {
		IPath templatePath = template.getProjectRelativePath();
		String templateName = templatePath.lastSegment();
		IPath freeMarkerTemplate;
		if (templateName.equals("link_template.ld")) {
			freeMarkerTemplate = templatePath.removeLastSegments(1).append("linkscript.ldt");
		} else {
			freeMarkerTemplate = templatePath.removeFileExtension().addFileExtension("ldt");
		}
		return freeMarkerTemplate;
	}
	
	/**
	 * Returns the written file, or null if the target exists and the user refuses to overwrite it;
	 * the overwrite question comes before any reading.
	 */
	private IFile convertToFreemarker(String title, IFile template) throws IOException, CoreException {

		IPath outputTemplate = getFreemarkerTemplate(template);

        // create the file in the target project...
        IFile outputFile = template.getProject().getFile(outputTemplate);
        if (outputFile.exists()) {
            String msg = String.format("%s exists. Overwrite?", outputFile.getFullPath().toOSString());
            if (!Reporter.showMessageBox(title, msg, IStatus.INFO))
            	return null;
        }
        
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// Lines are read in the platform default charset but written as UTF-8.
		BufferedReader reader = new BufferedReader(new InputStreamReader(template.getContents()));
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
		String line;
		while ((line = reader.readLine()) != null) {
			Matcher matcher = insertPattern.matcher(line);
			// Group 1 of the pattern supplies the section name that writeInclude looks up.
			if (matcher.matches()) {
				String type = matcher.group(1);
				writeInclude(writer, type);
			} else {
				writer.write(line);
			}
			// Every output line, converted or not, ends with the platform line separator.
			writer.newLine();
		}
		reader.close();
		// Closing the writer flushes its buffer, which has to happen before the bytes are taken
		// from outputStream.
		writer.close();
        ByteArrayInputStream source = new ByteArrayInputStream(outputStream.toByteArray());
		// Existence is checked again so that a new file is created and an existing one, already
		// accepted for overwrite, has its contents replaced.
		if (!outputFile.exists()) {
			outputFile.create(source, IResource.FORCE, new NullProgressMonitor());
		} else {
			outputFile.setContents(source, IResource.FORCE, new NullProgressMonitor());
		}
		template.getProject().refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
		return outputFile;
	}
	
	/**
	 * Maps section names found by insertPattern to their FreeMarker include files; keys are
	 * compared without regard to case.
	 */
	private static final KeyValuePair[] includeMaps = {
		new KeyValuePair("HEADER", "header.ldt"),
		new KeyValuePair("INCLUDES", "includes.ldt"),
		new KeyValuePair("TEXT_SECTION", "text_section.ldt"),
		new KeyValuePair("SECTION_TABLE", "global_section_table.ldt"),
		new KeyValuePair("CRP", "crp.ldt"),
		new KeyValuePair("RODATA", "rodata.ldt"),
		new KeyValuePair("CPP_INFO", "cpp_info.ldt"),
		new KeyValuePair("EXDATA", "exdata.ldt"),
		new KeyValuePair("DATA_SECTION", "data_section.ldt"),
		new KeyValuePair("MTB_DEFAULT_SECTION", "mtb_default_section.ldt"),
		new KeyValuePair("MAIN_DATA_SECTION", "main_data_section.ldt"),
		new KeyValuePair("BSS_SECTION", "bss_section.ldt"),
		new KeyValuePair("NOINIT_SECTION", "noinit_section.ldt")
	};
	
	private void writeInclude(Writer writer, String type) throws IOException {
		boolean found = false;
		// The loop does not stop at a match, but because every key is distinct at most one entry
		// writes.
		for (KeyValuePair includeMap : includeMaps) {
			if (includeMap.getKey().equalsIgnoreCase(type)) {
				writer.write(String.format("<#include \"%1$s\">", includeMap.getValue()));
				found = true;
			}
		}
		// An unknown name falls back to its lower-case form, so FOO gives an include of foo.ldt
		// followed by a FreeMarker comment naming FOO as a guess.
		if (!found) {
			writer.write(String.format("<#include \"%2$s.ldt\"> <#-- %1$s not found - guessing -->", type, type.toLowerCase(Locale.ENGLISH)));
		}
	}
}
