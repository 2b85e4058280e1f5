// Stands in for CDT, which no registry serves.
package org.eclipse.cdt.core.templateengine.process;

/**
 * An argument of a template process: a simple value, an array of them, or an array of
 * argument lists (complex array).
 */
public class ProcessArgument {
	private String simpleValue;
	private String[] simpleArrayValue;
	private ProcessArgument[][] complexArrayValue;

	public ProcessArgument(String value) {
		this.simpleValue = value;
	}

	public ProcessArgument(String[] value) {
		this.simpleArrayValue = value;
	}

	public ProcessArgument(ProcessArgument[][] value) {
		this.complexArrayValue = value;
	}

	public String getSimpleValue() {
		return simpleValue;
	}

	public String[] getSimpleArrayValue() {
		return simpleArrayValue;
	}

	public ProcessArgument[][] getComplexArrayValue() {
		return complexArrayValue;
	}
}
