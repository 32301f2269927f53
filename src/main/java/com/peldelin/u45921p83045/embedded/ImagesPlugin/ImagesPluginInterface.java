package com.peldelin.u45921p83045.embedded.ImagesPlugin;

import com.peldelin.u45921p83045.plugin.PluginInterface;
import com.peldelin.u45921p83045.plugin.PluginLoader;

/**
 * What the host app finds the gallery by: it keeps the loader and package it is handed and names
 * ImagesPlugin as the activity to start.
 */
public class ImagesPluginInterface implements PluginInterface {

	private PluginLoader loader = null;
	private String applicationPackage = "";

	@Override
	public void SetPluginLoader(PluginLoader loader) {
		this.loader = loader;
	}

	@Override
	public void SetApplicationPackage(String pkgName) {
		applicationPackage = pkgName;
	}

	@Override
	public String getPluginMainActivityName() {
		// The host starts this full class name from its Intent, so moving or renaming ImagesPlugin
		// changes it.
		return ImagesPlugin.class.getName();
	}
}
