package com.nxp.mcuxpresso.core.datamodels.interfaces;

/**
 * Handler of an SDK project's part defines, obtained as an adapter of the project. No handler is
 * registered for the projects of this plug-in, so callers get null and skip the SDK steps.
 */
public interface ISDKProjectHandler {

	/** TrustZone role of a project. */
	enum SecureProjectType {
		SECURE, NON_SECURE, NONE
	}

	void removeDefinesForPartNumber(String partNumber);

	void addDefinesForPartNumber(String partNumber);

	/** Tells the handler's listeners that the project's settings changed. */
	void fireListeners();
}
