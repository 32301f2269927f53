package com.peldelin.u45921p83045.embedded.ImagesPlugin;

import android.util.Log;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * Fetches an RSS 2.0 feed and reads its items, each with its title, description and the image of
 * its enclosure or media:content.
 */
public class FeedParser {

	private String feedUrl = "";

	public FeedParser(String feedUrl) {
		this.feedUrl = feedUrl;
	}

	/** Returns no items when the feed cannot be fetched. */
	public ArrayList<ImageItem> parseFeed() {
		try {
			InputStream in = new URL(feedUrl).openStream();
			// The \A delimiter makes next() return the whole stream as one token. An empty
			// response has no token, so an empty string is parsed instead.
			Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
			EntityParser parser = new EntityParser(scanner.hasNext() ? scanner.next() : "");
			scanner.close();
			parser.parse();
			return parser.getItems();
		} catch (Exception e) {
			Log.w("FeedParser", e);
			return new ArrayList<ImageItem>();
		}
	}
}
