package com.ralvenex;

/**
 * The update description that LoadingThread reads from the update server.
 */
public class UpdataInfo {
	private String _version;
	private String _url;
	private String _description;

	/**
	 * Each setter simply replaces the field; null is stored as given.
	 */
	public void setVersion(String version) {
		_version = version;
	}

	public void setUrl(String url) {
		_url = url;
	}

	public void setDescription(String description) {
		_description = description;
	}
}
