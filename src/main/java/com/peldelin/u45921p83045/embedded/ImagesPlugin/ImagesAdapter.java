package com.peldelin.u45921p83045.embedded.ImagesPlugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * The grid's thumbnails. Images that have no cached file yet are fetched into the gallery folder
 * and shown as they come in.
 */
public class ImagesAdapter extends BaseAdapter {

	private Context context = null;
	private ArrayList<ImageItem> items = null;
	private int imageWidth = 0;
	private int imageHeight = 0;
	/**
	 * Bound to the main looper so notifyDataSetChanged runs on the UI thread, not on the fetch
	 * thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public ImagesAdapter(Context context, ArrayList<ImageItem> items) {
		this.context = context;
		this.items = items;
	}

	public void setImageSize(int width, int height) {
		imageWidth = width;
		imageHeight = height;
	}

	/**
	 * Fetches each image without a cached file into cachePath on a background thread, refreshing
	 * the grid after each one. When this fetched images and every item has its file, the items are
	 * written to cache.data and md5 to cache.md5, which ImagesPlugin checks on its next start. Items
	 * read from the cache leave both files as they are, as they may belong to an older XML.
	 */
	public void setCachePath(final String cachePath, final String md5) {
		new Thread() {
			public void run() {
				// complete drops on any failed fetch. fetched stays false for a gallery read
				// wholly from cache, which then never rewrites cache.data or cache.md5.
				boolean complete = true;
				boolean fetched = false;
				for (int count = 0; count < items.size(); count++) {
					ImageItem item = items.get(count);
					if (item.getPath().length() == 0) {
						// The name follows the item's position: the third item goes to image-2. A
						// refetch overwrites the same file.
						File file = new File(cachePath, "image-" + count);
						if (fetch(item.getUrl(), file)) {
							// The path is set only after the copy has finished, so the grid never
							// decodes a half-written file.
							item.setPath(file.getPath());
							fetched = true;
							handler.post(new Runnable() {
								public void run() {
									notifyDataSetChanged();
								}
							});
						}
						else {
							complete = false;
						}
					}
				}

				if (complete && fetched) {
					try {
						// cache.data is written first. If it throws, cache.md5 is not written, so
						// a present cache.md5 follows a written cache.data.
						try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(cachePath + "/cache.data"))) {
							oos.writeObject(items);
						}
						try (FileWriter writer = new FileWriter(cachePath + "/cache.md5")) {
							writer.write(md5);
						}
					} catch (Exception e) {
						Log.w("IMAGE GALLERY", e);
					}
				}
			}
		}.start();
	}

	private boolean fetch(String url, File file) {
		try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			// A return of -1 or 0 from read ends the copy.
			for (int length; (length = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, length);
			}
			return true;
		} catch (Exception e) {
			Log.w("IMAGE GALLERY", "Cannot fetch " + url + ": " + e);
			// A failed fetch removes the partial file, so no broken image-N stays behind.
			file.delete();
			return false;
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is a recycled ImageView from this adapter, so size and scale type are set
		// only on new ones.
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			imageView = new ImageView(context);
			imageView.setLayoutParams(new GridView.LayoutParams(imageWidth, imageHeight));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		imageView.setImageBitmap(decodeThumbnail(items.get(position).getPath()));
		return imageView;
	}

	/** Decodes the file scaled down by a power of two, no smaller than the thumbnail; null if unreadable. */
	private Bitmap decodeThumbnail(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// Bounds-only pass: this fills outWidth and outHeight without allocating pixels.
		BitmapFactory.decodeFile(path, opts);
		// The smaller ratio keeps both sides at least thumbnail size. A 960x720 image for a
		// 240x240 cell gives min(4, 3) = 3. The decoder rounds this down to a power of two, so it
		// samples by 2.
		opts.inSampleSize = Math.max(1, Math.min(opts.outWidth / imageWidth, opts.outHeight / imageHeight));
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, opts);
	}
}
