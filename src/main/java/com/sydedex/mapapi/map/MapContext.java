package com.sydedex.mapapi.map;

import com.sydedex.mapapi.core.CoreUtil;

import java.net.Proxy;

/**
 * What the layers of one MapView share.
 */
class MapContext {
	MapController controller;
	LoaderSettings loaderSettings;
	TileGrid tileGrid;
	Animator animator = new Animator();

	static class LoaderSettings {
		final Workers workers = new Workers();
		private final String serverUrl;

		LoaderSettings(String serverUrl) {
			this.serverUrl = serverUrl;
		}

		Proxy getProxy() {
			// Always null, so tile queries connect without a set proxy.
			return null;
		}

		String getApiKey() {
			// Read on each call, so it follows the latest setLicence.
			return CoreUtil.getLicence();
		}

		String getUserAgent() {
			return "sydedex_api";
		}

		String getServerUrl() {
			return serverUrl;
		}
	}

	static class Workers {
		/**
		 * Both are set and started by the MapView constructor.
		 */
		TileWorker loadWorker;
		TileWorker drawWorker;
	}

	/** The map does not animate: labels are laid out on every draw. */
	static class Animator {
		boolean isAnimating() {
			return false;
		}
	}
}
