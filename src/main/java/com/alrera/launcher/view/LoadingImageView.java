/*
 * Loads a drawable named by string from given Resources and package on a background thread and
 * shows the decoded bitmap in this view. loadImage records the request, interrupts any running
 * loader and starts a thread running LoadRunner, which resolves the name with getIdentifier,
 * decodes with the shared options and posts SetImageRunner to the activity's UI thread.
 * Interruption is checked between steps so a load replaced by a newer one can stop before posting
 * its bitmap.
 */
package com.alrera.launcher.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class LoadingImageView extends AppCompatImageView {

	Resources res;
	String packageName;
	String resource;
	BitmapFactory.Options options;
	Activity activity;

	public LoadingImageView(Context context) {
		super(context);
	}

	public LoadingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LoadingImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Thread for the latest request; loadImage interrupts it when a different resource is asked
	 * for.
	 */
	Thread loaderThread;

	class LoadRunner implements Runnable {
		Resources res;
		String resource;
		String packageName;
		BitmapFactory.Options uniformOptions;

		LoadRunner(Resources res, String resource, String packageName, BitmapFactory.Options uniformOptions) {
			this.res = res;
			this.resource = resource;
			this.packageName = packageName;
			this.uniformOptions = uniformOptions;
		}

		@Override
		public void run() {
			if (Thread.currentThread().isInterrupted())
				return;

			// getIdentifier returns 0 when no drawable of that name exists in the package; then
			// nothing is decoded and the view keeps its current image.
			int resId = res.getIdentifier(resource, "drawable", packageName);
			if (Thread.currentThread().isInterrupted())
				return;

			Bitmap b = null;
			if (resId != 0) {
				b = BitmapFactory.decodeResource(res, resId, uniformOptions);
			}
			if (b != null) {
				if (Thread.currentThread().isInterrupted())
					return;

				// setImageBitmap must run on the UI thread, so the bitmap goes through the
				// activity passed to loadImage.
				activity.runOnUiThread(new SetImageRunner(b));
			}

		}
	}

	class SetImageRunner implements Runnable {
		private Bitmap b;

		private SetImageRunner(Bitmap b) {
			this.b = b;
		}

		@Override
		public void run() {
			setImageBitmap(b);
		}
	}

	public void loadImage(Resources res, String resource, String packageName, BitmapFactory.Options uniformOptions, Activity activity) {
		// Asking again for the same resource name does nothing, even if the earlier load found no
		// image or was interrupted.
		if (this.resource != null && this.resource.equals(resource))
			return;

		if (loaderThread != null && loaderThread.isAlive())
			loaderThread.interrupt();

		this.res = res;
		this.packageName = packageName;
		this.options = uniformOptions;
		this.resource = resource;
		this.activity = activity;

		if (loaderThread != null && !loaderThread.isInterrupted() && loaderThread.isAlive())
			loaderThread.interrupt();
		// LoadRunner holds the request values in its own fields, so a later loadImage call that
		// changes this view's fields does not change what it decodes.
		loaderThread = new Thread(new LoadRunner(res, resource, packageName, options));
		loaderThread.start();

	}

}
