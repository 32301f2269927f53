/*
 * Holds one gallery's settings as fields with getters and setters, plus a map of named string
 * parameters. It is Serializable so a host can pass it whole as an Intent extra, as GalleryExample
 * does under the key Widget. Every field starts as an empty string or zero, never null.
 */
package com.peldelin.u45921p83045;

import java.io.Serializable;
import java.util.HashMap;

/**
 * What the host app sets for one gallery and the plug-in's activities read.
 */
public class Widget implements Serializable {

	private static final long serialVersionUID = 1L;

	private String appName = "";
	private String title = "";
	private int order = 0;
	private int backgroundColor = 0;
	private String pluginXmlData = "";
	private String cachePath = "";
	private HashMap<String, String> parameters = new HashMap<String, String>();

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public String getPluginXmlData() {
		return pluginXmlData;
	}

	public void setPluginXmlData(String pluginXmlData) {
		this.pluginXmlData = pluginXmlData;
	}

	public String getCachePath() {
		return cachePath;
	}

	public void setCachePath(String cachePath) {
		this.cachePath = cachePath;
	}

	/**
	 * True once addParameter has stored the name, whatever its value; a second addParameter with
	 * the same name replaces the first value.
	 */
	public boolean hasParameter(String name) {
		return parameters.containsKey(name);
	}

	public void addParameter(String name, String value) {
		parameters.put(name, value);
	}
}
