package com.alrera.launcher.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * Icon button of a home item. Its bitmap is usually decoded on a loader thread and handed back
 * with setBitmapOnUI.
 */
public class AppIconView extends AppCompatImageButton {

	public AppIconView(Context context) {
		super(context);
	}

	public AppIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AppIconView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * May be called from any thread; the bitmap is set on the UI thread of the activity. A null
	 * bitmap, such as a missing icon file, leaves the image the view already shows.
	 */
	public void setBitmapOnUI(final Bitmap bitmap, Activity activity) {
		if (bitmap == null)
			return;

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setImageBitmap(bitmap);
			}
		});
	}

}
