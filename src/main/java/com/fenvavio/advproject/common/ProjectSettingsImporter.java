package com.fenvavio.advproject.common;

import com.fenvavio.advproject.custom.optionhandlers.OptionHandler;

import java.io.File;
import java.io.StringReader;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Applies a project-settings XML to every configuration of a managed project. Each
 * &lt;option suffix="s" value="v"/&gt; sets, in every tool, the options whose id ends in the
 * segment s (a numeric last segment aside); ${name} in v takes the given value, and an element
 * that names a value not given is skipped.
 */
public class ProjectSettingsImporter implements IImportXML {

	private static final Pattern VARIABLE = Pattern.compile("\\$\\{(\\w+)\\}"); //$NON-NLS-1$

	private IProject project;

	@Override
	public void init(String projectName) {
		project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
	}

	@Override
	public void dispose() {
		project = null;
	}

	@Override
	public void processXMLimport(File xml, IProgressMonitor monitor) throws Exception {
		configureProjectSettings(xml, new Properties(), monitor);
	}

	@Override
	public void configureProjectSettings(File xml, Properties values, IProgressMonitor monitor) throws Exception {
		apply(newBuilderFactory().newDocumentBuilder().parse(xml), values);
	}

	@Override
	public void configureProjectSettings(String source, Properties values, IProgressMonitor monitor) throws Exception {
		apply(newBuilderFactory().newDocumentBuilder().parse(new InputSource(new StringReader(source))), values);
	}

	private static DocumentBuilderFactory newBuilderFactory() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
		return factory;
	}

	private void apply(Document doc, Properties values) throws Exception {
		IManagedBuildInfo info = ManagedBuildManager.getBuildInfo(project);
		if (info == null || info.getManagedProject() == null) {
			throw new Exception("No managed build settings in project " + project.getName()); //$NON-NLS-1$
		}
		NodeList elements = doc.getElementsByTagName("option"); //$NON-NLS-1$
		for (IConfiguration config : info.getManagedProject().getConfigurations()) {
			for (int i = 0; i < elements.getLength(); i++) {
				Element element = (Element) elements.item(i);
				String value = resolve(element.getAttribute("value"), values); //$NON-NLS-1$
				if (value == null) {
					continue;
				}
				for (ITool tool : config.getTools()) {
					for (IOption option : tool.getOptions()) {
						if (element.getAttribute("suffix").equals(OptionHandler.getBaseSuffix(option.getId()))) { //$NON-NLS-1$
							setOption(config, tool, option, value);
						}
					}
				}
			}
		}
		ManagedBuildManager.saveBuildInfo(project, true);
	}

	/**
	 * Returns the text with each ${name} replaced, or null when a name has no value.
	 */
	private static String resolve(String text, Properties values) {
		Matcher m = VARIABLE.matcher(text);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			String value = values.getProperty(m.group(1));
			if (value == null) {
				return null;
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(value));
		}
		return m.appendTail(sb).toString();
	}

	/**
	 * Sets a boolean, string or enumerated option; an enumerated value may be the name or the id.
	 */
	private static void setOption(IConfiguration config, ITool tool, IOption option, String value) throws Exception {
		int type = option.getValueType();
		if (type == IOption.BOOLEAN) {
			ManagedBuildManager.setOption(config, tool, option, Boolean.parseBoolean(value));
		} else if (type == IOption.STRING) {
			ManagedBuildManager.setOption(config, tool, option, value);
		} else if (type == IOption.ENUMERATED) {
			for (String name : option.getApplicableValues()) {
				String id = option.getEnumeratedId(name);
				if (name.equalsIgnoreCase(value) || value.equalsIgnoreCase(id)) {
					ManagedBuildManager.setOption(config, tool, option, id);
					return;
				}
			}
		}
	}
}
