/*
 * Shows a widget's images as a four-column thumbnail grid. Items come either from a serialized
 * cache or from parsing the widget's XML, and from its feed when the XML names one. create checks
 * the widget, compares an MD5 of the XML with the stored cache.md5 while online, clears stale
 * cache files, then starts a worker thread behind a cancelable progress dialog. The worker fills
 * items and posts SHOW_GALLERY, which builds the grid; a tap on a cell opens ImagesDetails at that
 * position. Failures and cancelling go through the handler to a toast and a delayed finish, or to
 * closeActivity.
 */
package com.peldelin.u45921p83045.embedded.ImagesPlugin;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.peldelin.u45921p83045.AppBuilderModule;
import com.peldelin.u45921p83045.R;
import com.peldelin.u45921p83045.Widget;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.ObjectInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class ImagesPlugin extends AppBuilderModule {

	private Widget widget = null;
	private ProgressDialog progressDialog = null;	
	private String cachePath = "";
	/**
	 * Set once in create. The worker thread reads it, together with useCache and cachePath.
	 */
	private boolean isOnline = false;
	private boolean useCache = false;	
	private String cacheMD5 = "";
	/**
	 * MD5 of the widget's XML, used as the cache key here and passed on to the adapter.
	 */
	private String widgetMD5 = "";
	
	private final int SHOW_GALLERY = 0;
	private final int STOP_LOADING = 2;
	private final int INITIALIZATION_FAILED = 3;
	private final int NEED_INTERNET_CONNECTION = 4;
	private final int LOADING_ABORTED = 5;
	
	/**
	 * Built on the thread that creates the activity, so messages from the worker thread are
	 * handled there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {				
			case SHOW_GALLERY:
				showGallery();
				break;			
				
			case STOP_LOADING:
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				break;
				
			case INITIALIZATION_FAILED:
				Toast.makeText(ImagesPlugin.this, "Cannot initialize Web plugin.", Toast.LENGTH_LONG).show();
				// The 5-second delay leaves the toast on screen before the activity closes.
				new Handler().postDelayed(new Runnable() {
					   public void run() {
						   finish(); 
					   }
					}, 5000);
				break;
				
			case NEED_INTERNET_CONNECTION:
				Toast.makeText(ImagesPlugin.this, "To retrieve data, you must have an Internet connection.", Toast.LENGTH_LONG).show();
				new Handler().postDelayed(new Runnable() {
					   public void run() {
						   finish(); 
					   }
					}, 5000);
				break;
				
			case LOADING_ABORTED:
				closeActivity();
				break;
			}			
		}
	};
	
	private ArrayList<ImageItem> items = new ArrayList<ImageItem>();

	@Override
	public void create() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.images_main);
		setTitle("Photo Gallery");
		
		Intent intent = getIntent();        	
		widget = (Widget) intent.getSerializableExtra("Widget");		
		
		// Failures are posted with a 100 ms delay, and create returns without starting the worker.
		if (widget == null) {			
			handler.sendEmptyMessageDelayed(INITIALIZATION_FAILED, 100);
			return;
		}
		else if (widget.getPluginXmlData().length() == 0) {	
			handler.sendEmptyMessageDelayed(INITIALIZATION_FAILED, 100);
			return;
		}
		else {
			widgetMD5 = md5(widget.getPluginXmlData());
			
			if (widget.getTitle().length() > 0) {
				setTitle(widget.getTitle());											
			}
			
			ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

	        NetworkInfo ni = cm.getActiveNetworkInfo();
	        // A connection that is still being set up already counts as online.
	        if(ni != null && ni.isConnectedOrConnecting()){	                
	        	isOnline = true;	        	
	        }
	        
	        // Each widget order gets its own cache directory, so several galleries keep separate
	        // caches.
	        cachePath = widget.getCachePath() + "/gallery-" + widget.getOrder();
	        
			File cache = new File(cachePath);
			if (!cache.exists()) {
				cache.mkdirs();
			}	
			
			File cacheData = new File(cachePath + "/cache.data");
			// Cache present and offline: used without checking its MD5. Cache present and online:
			// used only if cache.md5 matches the XML, otherwise every file in the directory is
			// deleted. No cache and offline: the user is told to connect. No cache and online:
			// loaded fresh.
			if (cacheData.exists() && cacheData.length() > 0) {
				useCache = true;
			
				if (isOnline) {
					// readFileToString ends each line with "\n"; removing it lets the stored hash
					// compare equal to md5's output.
					cacheMD5 = readFileToString(cachePath + "/cache.md5").replace("\n", "");
					// if the cache files are outdated, delete them and set useCache to false
					if (cacheMD5.equals(widgetMD5)) {
						useCache = true;
					}
					else {	
						useCache = false;
						File[] files = cache.listFiles();						
						for (int count = 0; count < files.length; count++) {
							files[count].delete();
						}						
					}
				}
			}
			else if (!isOnline) {
				handler.sendEmptyMessageDelayed(NEED_INTERNET_CONNECTION, 100);
				return;
			}
			
			progressDialog = ProgressDialog.show(this, null, "Loading...", true);
			// Cancelling the dialog closes the whole activity through LOADING_ABORTED.
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					handler.sendEmptyMessage(LOADING_ABORTED);
				}
			});
			
			new Thread() {
				public void run() {								
					EntityParser parser = new EntityParser(widget.getPluginXmlData());
					parser.parse();
			        
			        // A feed URL while online always forces a fresh load, even when the cache
			        // matched.
			        if (parser.getFeedUrl().length() > 0 && isOnline) {
			        	useCache = false;	        	
			        }	        
			               
			        if (useCache) {
			        	try (FileInputStream in = new FileInputStream(cachePath + "/cache.data");
			        			ObjectInputStream ois = new ObjectInputStream(in)) {
			        		// items is replaced from this thread and then read on the main thread
			        		// after SHOW_GALLERY. If this read fails, the items are loaded fresh below.
			        		items = (ArrayList<ImageItem>) ois.readObject();
		            	} catch (Exception e) {
		            		Log.w("IMAGE GALLERY", e);
		            		useCache = false;
		            	}			        
			        }
			        if (!useCache) {	
			        	// Feed items, when a feed URL exists, replace the parser's items entirely.
			        	items = parser.getItems();

			        	if (parser.getFeedUrl().length() > 0) {
				        	FeedParser reader = new FeedParser(parser.getFeedUrl());				        	
							items = reader.parseFeed();					
				        }
			        }
			        
			        // An empty result only closes the dialog, leaving an empty screen with no
			        // message.
			        if (items.size() > 0) {	        	
			        	handler.sendEmptyMessage(SHOW_GALLERY);			        
			        }
			        else {	
			        	if (progressDialog != null) {
			        		progressDialog.dismiss();
			        	}			        	
			        }		
			    }
			}.start();	
		}		
	}

	private void showGallery() {
		Display display = getWindowManager().getDefaultDisplay(); 
		// Four equal columns after 40 pixels for spacing. Example: a 720-pixel-wide screen gives
		// (720-40)/4 = 170-pixel square thumbnails.
		int columnWidth = (display.getWidth() - 40) / 4;
		
		ImagesAdapter imageAdapter = new ImagesAdapter(this, items);            
        imageAdapter.setImageSize(columnWidth, columnWidth);
        imageAdapter.setCachePath(cachePath, widgetMD5);
        
        GridView gridView = (GridView) findViewById(R.id.gridview);        
        gridView.setColumnWidth(columnWidth);
        gridView.setVerticalSpacing(5);
        gridView.setHorizontalSpacing(5);
        
        // Black unless the widget gives a nonzero color. An IllegalArgumentException from
        // getBackgroundColor keeps black.
        gridView.setBackgroundColor(Color.BLACK);
        try {
        	if (widget.getBackgroundColor() != 0) {
        		gridView.setBackgroundColor(widget.getBackgroundColor());
        	}       	
        } catch (IllegalArgumentException e) {
        	
        }
        
        gridView.setAdapter(imageAdapter);            

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				showDetails(position);				
			}
		});
        
        if (progressDialog != null) {
        	progressDialog.dismiss();
        }
	}
	
	private void showDetails(int position) {
		Intent details = new Intent(ImagesPlugin.this, ImagesDetails.class);
		Bundle store = new Bundle();
    	store.putSerializable("Widget", widget);    	
    	store.putSerializable("items", items);
    	store.putInt("position", position);
    	store.putInt("backgroundColor", widget.getBackgroundColor());
    	
    	// Saving is offered only for widgets with a "save_picture" parameter; ImagesDetails also
    	// requires mounted storage.
    	if (widget.hasParameter("save_picture")) {
    		store.putBoolean("canSaveToSD", true);
    	}
    	else {
    		store.putBoolean("canSaveToSD", false);
    	}
    	
    	details.putExtras(store);
    	
    	startActivity(details);
	}
	
	// copy the content of the given file in a String
	private String readFileToString(String pathToFile) {
		// Every line, including the last, gets a trailing "\n". Any read error returns what was
		// read so far, so a missing file gives "".
		StringBuilder sb = new StringBuilder();		  	
	  	
	  	try {
	  		BufferedReader br = new BufferedReader(new FileReader(new File(pathToFile)));
	  		
	  		String line;
	  		while ((line = br.readLine()) != null) {
	  			sb.append(line);
	  			sb.append("\n");
	  		}
		  	
	  		br.close();
	  	} catch (Exception e) {
	  		
	  	}
	  	
		return sb.toString();
	}
	
	/**
	 * Returns the 16-byte digest as 32 lowercase hex characters, two per byte. Example: byte 0x0A
	 * becomes "0a", keeping the leading zero. The string is hashed in the platform default
	 * charset. A null return makes the cache comparison in create fail, so the cache is cleared.
	 */
	public String md5(String in) {
	    MessageDigest digest;
	    try {
	        digest = MessageDigest.getInstance("MD5");
	        digest.reset();
	        digest.update(in.getBytes());
	        final byte[] digestBytes = digest.digest();
	        final int len = digestBytes.length;
	        final StringBuilder sb = new StringBuilder(len << 1);
	        for (int i = 0; i < len; i++) {
	            sb.append(Character.forDigit((digestBytes[i] & 0xf0) >> 4, 16));
	            sb.append(Character.forDigit(digestBytes[i] & 0x0f, 16));
	        }
	        return sb.toString();
	    } catch (NoSuchAlgorithmException e) {
	        Log.w("WebPlugin CREATE MD5", e);
	        return null;
	    }
	}
	
	/**
	 * Closes the dialog before finishing, so it is not left attached to the closing activity.
	 */
	public void closeActivity() {
		if (progressDialog != null) {
    		progressDialog.dismiss();
    	}
		
		finish();
	}
}
