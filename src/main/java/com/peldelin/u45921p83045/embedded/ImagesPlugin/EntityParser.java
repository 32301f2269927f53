package com.peldelin.u45921p83045.embedded.ImagesPlugin;

import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;

/**
 * Reads a gallery's XML: each item element with its title, description and image URL, and the
 * optional feed element. The image URL is the text of url, or the url attribute of enclosure or
 * media:content, so the items of an RSS 2.0 feed read the same way.
 */
public class EntityParser {

	private String xml = "";
	private String feedUrl = "";
	private ArrayList<ImageItem> items = new ArrayList<ImageItem>();

	public EntityParser(String xml) {
		this.xml = xml;
	}

	/**
	 * Items without an image URL are left out. On malformed XML the items read up to the fault
	 * are kept.
	 */
	public void parse() {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			ImageItem item = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				// End tags are checked before the start-tag filter below, which would otherwise
				// skip them.
				if (event == XmlPullParser.END_TAG && parser.getName().equals("item")) {
					if (item.getUrl().length() > 0) {
						items.add(item);
					}
					// Once item is null, elements outside any item reach only the feed branch.
					item = null;
				}
				if (event != XmlPullParser.START_TAG) {
					continue;
				}

				String name = parser.getName();
				if (name.equals("item")) {
					item = new ImageItem();
				}
				else if (item == null) {
					// Outside an item only feed is read, so a channel's own title never becomes an
					// item.
					if (name.equals("feed")) {
						feedUrl = parser.nextText().trim();
					}
				}
				else if (name.equals("title")) {
					item.setTitle(parser.nextText().trim());
				}
				else if (name.equals("description")) {
					item.setDescription(parser.nextText().trim());
				}
				else if (item.getUrl().length() == 0 && name.equals("url")) {
					item.setUrl(parser.nextText().trim());
				}
				else if (item.getUrl().length() == 0 && (name.equals("enclosure") || name.equals("content"))) {
					item.setUrl(parser.getAttributeValue(null, "url"));
				}
			}
		} catch (Exception e) {
			Log.w("EntityParser", e);
		}
	}

	public ArrayList<ImageItem> getItems() {
		return items;
	}

	public String getFeedUrl() {
		return feedUrl;
	}
}
