package com.peldelin.u45921p83045.embedded.ImagesPlugin;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The viewer's bottom panel: the title, the info button and the save button in one row.
 */
public class ImagesBottomPanel extends LinearLayout {

	/**
	 * The AttributeSet constructor is the one layout inflation calls.
	 */
	public ImagesBottomPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
