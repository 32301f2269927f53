/*
 * Plugin contract: takes a loader and package name, and reports its main activity name.
 */
package com.peldelin.u45921p83045.plugin;

public interface PluginInterface {

    void SetPluginLoader(PluginLoader loader);

    void SetApplicationPackage(String pkgName);

    String getPluginMainActivityName();



}
