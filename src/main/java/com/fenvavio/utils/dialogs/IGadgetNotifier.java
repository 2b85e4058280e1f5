package com.fenvavio.utils.dialogs;

/**
 * Is told when a gadget's value changes.
 */
public interface IGadgetNotifier {

	void gadgetNotify(GadgetData gadget, Object... args);
}
