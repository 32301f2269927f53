/*
 * Contract for loading a plugin class from a file path, given an activity.
 */
package com.peldelin.u45921p83045.plugin;

import android.app.Activity;

public interface PluginLoader {

    int LoadPluginFromActivity(Activity activity, String pluginPath, String name, String prefix, String className);

}
