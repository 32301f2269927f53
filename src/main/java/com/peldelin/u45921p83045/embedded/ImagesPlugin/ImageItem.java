package com.peldelin.u45921p83045.embedded.ImagesPlugin;

import java.io.Serializable;

/**
 * One picture of a gallery: its texts, the URL of its image and the path of the cached file, which
 * stays empty until the image is fetched.
 */
public class ImageItem implements Serializable {

	/**
	 * Lists of items are written to cache.data, so a change to the fields affects reading caches
	 * written earlier.
	 */
	private static final long serialVersionUID = 1L;

	private String title = "";
	private String description = "";
	private String url = "";
	/**
	 * Empty means not fetched yet. ImagesAdapter fetches only items whose path is empty.
	 */
	private String path = "";

	/** Returns the title cut to at most max characters. */
	public String getTitle(int max) {
		// A 60-character title with max 50 yields its first 50 characters. A negative max throws.
		return title.length() > max ? title.substring(0, max) : title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
