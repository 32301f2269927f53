/*
 * Shows one image at a time from a list, full screen, with swipe navigation, an info panel that
 * hides itself, a description panel that toggles, and optional saving to external storage. create
 * reads the items, start position and save flag from the intent extras, wires the views, then
 * calls showImage. Every later step goes through the handler's message codes. A swipe longer than
 * 90 pixels changes position, passes it to setSession and runs a 500 ms slide; the slide's end
 * message makes showImage load the new bitmap. Each showInfo call restarts the countdown in
 * checkControlsState, which hides the bottom panel again.
 */
package com.peldelin.u45921p83045.embedded.ImagesPlugin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peldelin.u45921p83045.AppBuilderModule;
import com.peldelin.u45921p83045.R;
import com.peldelin.u45921p83045.Widget;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ImagesDetails extends AppBuilderModule implements View.OnTouchListener {
	private Widget widget = null;
	private ArrayList<ImageItem> items = new ArrayList<ImageItem>();
	private int position = 0;
	private int imageHeight = 0;
	private int imageWidth = 0;
	
	/**
	 * Message codes for the handler below; the switch only needs them to be distinct.
	 */
	private final int SLIDE_TO_RIGHT_START = 0;
	private final int SLIDE_TO_LEFT_START = 2;
	private final int SLIDE_COMPLETE = 3;
	private final int SHOW_DESCRIPTION = 4;
	private final int HIDE_DESCRIPTION = 7;
	private final int HIDE_INFO = 5;
	private final int SHOW_INFO = 6;
	private final int CHECK_CONTROLS_STATE = 8;
	private final int SAVE_IMAGE = 9;
	private final int SHOW_SAVE_IMAGE_DIALOG = 10;
	
	/**
	 * Touch, click, animation and dialog callbacks post here instead of changing views directly,
	 * so every view change runs in this one dispatch loop.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SLIDE_TO_RIGHT_START:
				// A swipe to the right goes back one image. At the first image it does nothing, so
				// no slide is started.
				if (position > 0) {
					--position;
					storePosition();
					slideImage(500);					
				}
				break;
			case SLIDE_TO_LEFT_START:
				if (position < items.size() - 1) {
					++position;
					storePosition();
					slideImage(-500);
				}
				break;
				
			case SLIDE_COMPLETE:
				showImage();
				break;
			case SHOW_DESCRIPTION:
				showDescription();
				break;
			case HIDE_DESCRIPTION:
				hideDescription();
				break;
			case HIDE_INFO:
				hideInfo();
				break;
			case SHOW_INFO:
				showInfo();
				break;
			case CHECK_CONTROLS_STATE:
				checkControlsState();
				break;
			case SAVE_IMAGE:
				saveImage();
				break;
			case SHOW_SAVE_IMAGE_DIALOG:
				showSaveImageDialog();
				break;
			}
		}
	};

	private ImageView imageView = null;
	private TextView imageTitle = null;
	private RelativeLayout layoutDescription = null;
	private TextView imageDescription = null;
	private ImagesBottomPanel bottomPanel = null;
	private ImageView infoButton = null;
	private ImageView downloadButton = null;
	/**
	 * X coordinate of the last ACTION_DOWN, compared with the X of the matching ACTION_UP.
	 */
	private float startPos = 0;
	private boolean canSaveToSD = false;
	
	/**
	 * Ticks left before the bottom panel hides; showInfo sets it back to 4.
	 */
	private int activeTime = 4;
	
	@Override
	public void create() {
		setContentView(R.layout.images_details);
				
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		items = (ArrayList<ImageItem>) extras.getSerializable("items");
		position = extras.getInt("position");
		
		// A null list, an index out of range or an empty path ends the activity. finish only
		// schedules the close, so the rest of create still runs.
		try {
			if (items.get(position).getPath().length() == 0) {
				finish();
			}
		} catch (Exception e) {
			finish();
		}
		
		// A position written earlier by storePosition replaces the one from the intent.
		Integer session = (Integer) getSession();
		if (session != null) {
			position = session;
		}
		
		String externalStorageState = Environment.getExternalStorageState();
		// The button below is only set up when this is true, so downloadButton stays null
		// otherwise.
		canSaveToSD = Environment.MEDIA_MOUNTED.equals(externalStorageState);
		// The save button appears only when storage is mounted and the intent flag allows saving.
		canSaveToSD = canSaveToSD && extras.getBoolean("canSaveToSD");
				
		FrameLayout mainLayout = (FrameLayout) findViewById(R.id.gallery_main); 
		
		// Both extras are optional; if either read fails, widget stays null and the layout keeps
		// its default background.
		try {
			widget = (Widget) extras.getSerializable("Widget");	
			mainLayout.setBackgroundColor(extras.getInt("backgroundColor"));
		} catch (Exception e) {
		}
		
		// The screen size is the target that decodeImageFile scales large images down toward.
		Display display = getWindowManager().getDefaultDisplay();
		imageHeight = display.getHeight();
		imageWidth = display.getWidth();
		
		bottomPanel = (ImagesBottomPanel) findViewById(R.id.images_bottom_panel);
		
		infoButton = (ImageView) findViewById(R.id.gallery_image_info);
		
		infoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.sendEmptyMessage(SHOW_DESCRIPTION);
			}
		});
		
		if (canSaveToSD) {
			downloadButton = (ImageView) findViewById(R.id.gallery_btn_save_image);
			downloadButton.setVisibility(View.VISIBLE);
			downloadButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					handler.sendEmptyMessage(SHOW_SAVE_IMAGE_DIALOG);
				}
				
			});
		}
		
		imageTitle = (TextView) findViewById(R.id.gallery_image_title);		
		
		layoutDescription = (RelativeLayout) findViewById(R.id.gallery_image_description_panel);
		// The panel's own click also sends SHOW_DESCRIPTION, which toggles it, so tapping an open
		// panel closes it.
		layoutDescription.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.sendEmptyMessage(SHOW_DESCRIPTION);
			}
		});
		imageDescription = (TextView) findViewById(R.id.gallery_image_description);	
		
		imageView = (ImageView) findViewById(R.id.gallery_image);		
		imageView.setOnTouchListener(this);		
		
		showImage();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startPos = event.getX();
				break;
				
			case MotionEvent.ACTION_UP:
				if (event.getX() - startPos > 90) {
					handler.sendEmptyMessage(SLIDE_TO_RIGHT_START);
				}
				else if (startPos - event.getX() > 90) {
					handler.sendEmptyMessage(SLIDE_TO_LEFT_START);
				}
				else if (bottomPanel.getVisibility() == View.GONE ||
						bottomPanel.getVisibility() == View.INVISIBLE) {
					showInfo();
				}

				break;
		}
				
		return true;
	}
	
	/**
	 * This reposts itself once a second while activeTime is above zero. With activeTime at 4 it
	 * takes about 4 ticks, then one more second, before the panel hides. Each showInfo drops the
	 * pending chain before it starts a new one.
	 */
	private void checkControlsState() {
		if (activeTime > 0) {
			--activeTime;
			handler.sendEmptyMessageDelayed(CHECK_CONTROLS_STATE, 1000);
		}
		else {
			handler.sendEmptyMessageDelayed(HIDE_INFO, 1000);
		}
	}
	
	private void hideInfo() {
		bottomPanel.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * With both title and description empty the panel stays hidden. The info button appears only
	 * when there is a description to open.
	 */
	private void showInfo() {
		if (items.get(position).getTitle(30).length() == 0 && items.get(position).getDescription().length() == 0) {
			bottomPanel.setVisibility(View.INVISIBLE);
		}
		else {
			if (items.get(position).getDescription().length() == 0) {
				infoButton.setVisibility(View.INVISIBLE);
			}
			else {
				infoButton.setVisibility(View.VISIBLE);
			}
			bottomPanel.setVisibility(View.VISIBLE);
		}
		
		handler.removeMessages(CHECK_CONTROLS_STATE);
		handler.removeMessages(HIDE_INFO);
		activeTime = 4;
		checkControlsState();
	}
	
	private void storePosition() {
		setSession(position);
	}
	
	/**
	 * The window title reads "3 from 10" for position 2 of 10 items. If decoding fails, the
	 * previous bitmap stays on screen.
	 */
	private void showImage() {
		hideInfo();
		
		setTitle((position + 1) + " from " + items.size());
		
		imageTitle.setText(items.get(position).getTitle(50));
		
		imageDescription.setText(items.get(position).getDescription());
		
		if (items.get(position).getPath().length() > 0) {
			try {
				Bitmap bitmap = decodeImageFile(items.get(position).getPath());
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				}
			} catch (Exception e) {

			}
		}
		
		// Removes the fill-after offset left by slideImage, so the new bitmap appears in place and
		// not shifted 500 pixels.
		imageView.clearAnimation();
		
		showInfo();
	}
	
	/**
	 * position has already been changed when this runs, so the old bitmap slides out by pos pixels
	 * (positive moves right). The end callback then loads the new one.
	 */
	private void slideImage(int pos) {
		TranslateAnimation slideAnimation = new TranslateAnimation(0, pos, 0, 0);
		slideAnimation.setFillAfter(true);
		slideAnimation.setInterpolator(new LinearInterpolator());
		slideAnimation.setDuration(500);
		slideAnimation.setAnimationListener(new Animation.AnimationListener() {			
			@Override
			public void onAnimationStart(Animation animation) {
			}			
			@Override
			public void onAnimationRepeat(Animation animation) {				
			}			
			@Override
			public void onAnimationEnd(Animation animation) {
				handler.sendEmptyMessage(SLIDE_COMPLETE);
			}
		});
		
		imageView.startAnimation(slideAnimation);
		
		
	}
	
	/**
	 * This toggles the panel. Opening it schedules a hide after 10 seconds, in place of any hide
	 * still pending from an earlier opening.
	 */
	private void showDescription() {
		if (layoutDescription.getVisibility() == View.VISIBLE) {
			layoutDescription.setVisibility(View.INVISIBLE);
		}
		else {
			layoutDescription.setVisibility(View.VISIBLE);
			handler.removeMessages(HIDE_DESCRIPTION);
			handler.sendEmptyMessageDelayed(HIDE_DESCRIPTION, 10000);
		}
	}
	
	private void hideDescription() {
		layoutDescription.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Decodes in two passes. The first reads only the dimensions; the second decodes at a
	 * power-of-two sample size. Any failure returns null, which showImage ignores.
	 */
	private Bitmap decodeImageFile(String imagePath) {
		Bitmap bitmap = null;
		try {
			File file = new File(imagePath);
		
			   //Decode image size
			    BitmapFactory.Options opts = new BitmapFactory.Options();
			    opts.inJustDecodeBounds = true;
			    try (FileInputStream in = new FileInputStream(file)) {
			        BitmapFactory.decodeStream(in, null,opts);
			    }
			    int width_tmp = opts.outWidth;
			    int height_tmp = opts.outHeight;
	
			    int scale=1;
			    while(true){
			        // Halves only while both halves are still at least the screen size. Example:
			        // on a 720x1280 screen, 3000x6000 becomes 1500x3000 (scale 2), then 750x1500
			        // (scale 4). The next halving would give 375, which is below 720, so the loop
			        // stops at scale 4.
			        if((width_tmp/2 < imageWidth) || (height_tmp/2 < imageHeight)) {
			            break;
			        }
			        width_tmp /= 2;
			        height_tmp /= 2;
			        scale *= 2;
			    }
	
			    //Decode with  inSampleSize
			    BitmapFactory.Options opts1 = new BitmapFactory.Options();
			    opts1.inSampleSize=scale;
			    try (FileInputStream in = new FileInputStream(file)) {
			        bitmap = BitmapFactory.decodeStream(in, null, opts1);
			    }
		} catch (Exception e) {
			
		}
		
		return bitmap;
	}
	
	/**
	 * setCancelable(false) means the user must answer Yes or No. Yes posts SAVE_IMAGE instead of
	 * saving inside the click callback.
	 */
	private void showSaveImageDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure you want to save current image?");
		builder.setCancelable(false);
		builder.setPositiveButton("Yes",
		        new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		                handler.sendEmptyMessage(SAVE_IMAGE);
		            }
		        });
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void saveImage() {
		if (items.get(position).getPath().length() != 0) {
			// The path includes widget.getAppName(), so this relies on the Widget extra having
			// been read in create.
			String galleryPath = Environment.getExternalStorageDirectory() + "/images/" + widget.getAppName(); 
			File gallery = new File(galleryPath);
			if (!gallery.exists()) {
				gallery.mkdirs();
			}
			
			// Checked again because mkdirs can fail; in that case nothing is saved and no message
			// is shown.
			if (gallery.exists()) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.ENGLISH);
				
				File srcFile = new File(items.get(position).getPath());
				// The file name is built from the current time down to the second, so two saves in
				// the same second write to the same file.
				File dstFile = new File(galleryPath + "/image " + sdf.format(new Date()) +".png");
				
				try (FileInputStream in = new FileInputStream(srcFile);
						BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(dstFile))) {
					// The source is decoded at full size, not sampled, and re-encoded as PNG. PNG
					// is lossless, so the quality argument has no effect. A failed decode makes
					// compress throw, and that lands in the catch below.
					Bitmap bitmap = BitmapFactory.decodeStream(in, null, null);
					bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
					bos.flush();
				} catch (Exception e) {
					Log.w("ImageDetails -->", "Error copying image " + e);
					Toast.makeText(this, "Cannot save the image.", Toast.LENGTH_LONG).show();
				}
			}
		}
	}
}
