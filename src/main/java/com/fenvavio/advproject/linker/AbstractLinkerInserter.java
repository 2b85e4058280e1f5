package com.fenvavio.advproject.linker;

import com.fenvavio.advproject.Activator;
import com.fenvavio.config.database.partssupport.ILinkerInserter;
import com.fenvavio.config.database.partssupport.LinkerScriptUtils;
import com.fenvavio.utils.config.ProductConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

/**
 * Base of the old-style inserters, each of which expands one INSERT marker of a linker-script
 * template. Every line written is indented like the marker line. A section's lines come from the
 * inserter, unless a file named &lt;name&gt;[_&lt;kind&gt;].ld (lower case) in the project's
 * linker-script folder, or else in the plug-in's, replaces them.
 */
public abstract class AbstractLinkerInserter implements ILinkerInserter {

	protected static final String LINE_SEPERATOR = System.lineSeparator();

	private static final Pattern VARIABLE = Pattern.compile("\\$\\{(\\w+)\\}"); //$NON-NLS-1$

	/**
	 * Rewrites each template line before it is written; a null result drops the line.
	 */
	public interface IInserterCallback {
		String processLine(String text, LinkerScriptUtils util);
	}

	private final String name;
	private IProject project;
	private String prefix = ""; //$NON-NLS-1$

	/**
	 * @param name the INSERT tag this inserter expands, or null for the default inserter
	 */
	protected AbstractLinkerInserter(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setProject(IProject project) {
		this.project = project;
	}

	protected void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	/**
	 * Returns the leading white space of the line.
	 */
	protected String getWhitespace(String line) {
		int end = 0;
		while (end < line.length() && Character.isWhitespace(line.charAt(end))) {
			end++;
		}
		return line.substring(0, end);
	}

	/**
	 * The built-in lines of getSectionDefinition(kind); null when the inserter has none.
	 */
	protected String[] getSection() {
		return null;
	}

	/**
	 * The lines written instead of any section while the licence limits this inserter's output;
	 * null when it is not limited.
	 */
	protected String[] getExpiredMessage() {
		return null;
	}

	protected InputStream getSectionDefinition(String[] lines) throws IOException {
		return getSectionDefinition(lines, null);
	}

	protected InputStream getSectionDefinition(String kind) throws IOException {
		return getSectionDefinition(getSection(), kind);
	}

	/**
	 * Returns the section's lines: the licence message when the output is limited, else the
	 * override file for the kind, else the given lines (none when null).
	 */
	protected InputStream getSectionDefinition(String[] lines, String kind) throws IOException {
		String[] limited = getExpiredMessage();
		if (limited != null && isLicenceLimited()) {
			return new StringArrayInputStream(limited, true);
		}
		File file = findOverride(kind);
		return file != null ? new FileInputStream(file) : new StringArrayInputStream(lines, true);
	}

	/**
	 * True unless the product configuration reports a licence that has not expired; a failed
	 * check counts as limited.
	 */
	static boolean isLicenceLimited() {
		try {
			return ProductConfiguration.getConfigurationSettings().isLicenseExpired();
		} catch (Exception e) {
			return true;
		}
	}

	private File findOverride(String kind) {
		if (name == null) {
			return null;
		}
		String dir = Activator.getDefault().getPreferenceStore().getString("linkscriptdir"); //$NON-NLS-1$
		String fileName = name.toLowerCase() + (kind == null ? "" : "_" + kind) + ".ld"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (project != null) {
			IFile file = project.getFolder(dir).getFile(fileName);
			if (file.exists() && file.getLocation() != null) {
				return file.getLocation().toFile();
			}
		}
		File file = Activator.getDefault().getPluginDataFile(dir + "/" + fileName); //$NON-NLS-1$
		return file.isFile() ? file : null;
	}

	/**
	 * Writes each line formatted with the arguments, then with ${name} replaced by the utils'
	 * value.
	 */
	protected void write(Writer writer, InputStream is, LinkerScriptUtils utils, Object... args) throws IOException {
		writeLines(writer, null, is, utils, args);
	}

	/**
	 * Writes each line formatted with the arguments.
	 */
	protected void write(Writer writer, InputStream is, Object... args) throws IOException {
		writeLines(writer, null, is, null, args);
	}

	/**
	 * Writes each line as the callback returns it, with ${name} replaced by the utils' value.
	 */
	protected void write(Writer writer, IInserterCallback callback, InputStream is, LinkerScriptUtils utils)
			throws IOException {
		writeLines(writer, callback, is, utils, new Object[0]);
	}

	/**
	 * Writes the text as it is, indented, as one line.
	 */
	protected void write(Writer writer, String text) throws IOException {
		writer.write(text.isEmpty() ? text : prefix + text);
		writer.write(LINE_SEPERATOR);
	}

	private void writeLines(Writer writer, IInserterCallback callback, InputStream is, LinkerScriptUtils utils,
			Object[] args) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
		String line;
		while ((line = reader.readLine()) != null) {
			if (callback != null && (line = callback.processLine(line, utils)) == null) {
				continue;
			}
			if (args.length > 0) {
				line = String.format(line, args);
			}
			if (utils != null) {
				line = expand(line, utils);
			}
			write(writer, line);
		}
	}

	/**
	 * Replaces each ${name} that the utils know; others stay.
	 */
	private static String expand(String line, LinkerScriptUtils utils) {
		Matcher m = VARIABLE.matcher(line);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			String value = utils.getMacroValue(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
		}
		return m.appendTail(sb).toString();
	}
}
