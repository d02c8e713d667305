/*
 * Lets the user shift the wallpaper sideways by dragging, previewing each change through
 * WallpaperManager offsets and storing the result under "wallpaperoffsetx". onCreate derives a
 * base location from the page count and primary page and applies the saved offset once layout
 * gives the view a window token. Moves preview base plus saved offset plus drag distance divided
 * by 1000. Lifting the finger adds the drag to the saved offset. OK persists it and cancel closes
 * without saving.
 */
package com.alrera.launcherpro;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class WallpaperOffsetActivity extends Activity {

	public static float wallpaperLocation;
	public static WallpaperManager wpm;
	SharedPreferences globalPrefs;
	PointF firstPoint, currentPoint;
	RelativeLayout touchView;
	Button okButton;
	ImageButton resetButton;
	Button cancelButton;
	float actualOffset;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wallpaper_offset);
		globalPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		wallpaperLocation = 0.5f;
		wpm = (WallpaperManager) getSystemService(Context.WALLPAPER_SERVICE);
		// When nothing has been stored yet the offset starts at 0.
		actualOffset = globalPrefs.getFloat("wallpaperoffsetx", 0);
		okButton = (Button) findViewById(R.id.ok_wallpaper_offset);
		cancelButton = (Button) findViewById(R.id.cancel_wallpaper_offset);
		resetButton = (ImageButton) findViewById(R.id.reset_wallpaper_offset);
		touchView = (RelativeLayout) findViewById(R.id.wallpaper_offset_touch);

		TextView title = (TextView) findViewById(R.id.wallpaper_offset_title);
		title.setText(getResources().getString(R.string.wallpaper_offset)
				+ " " + Properties.initPageDefaults(this));
		if (Properties.NumPages == 1) {
			wallpaperLocation = 0.5f;
		} else {
			// The pages span the x offset from 0 to 1, so with three pages primaryPage 1 gives 0.5.
			wallpaperLocation = Properties.primaryPage / (float) (Properties.NumPages - 1);
		}

		// Setting offsets needs the window token, which exists only after the view is attached.
		// The listener removes itself so the offset is applied just once.
		touchView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					public void onGlobalLayout() {
						wpm.setWallpaperOffsets(touchView.getWindowToken(),
								wallpaperLocation + actualOffset, 0.5f);
						touchView.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
					}
				});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});

		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				saveOffset();
				finish();
			}
		});

		resetButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Reset changes only the in-memory value; it reaches preferences only if OK is
				// pressed afterward.
				actualOffset = 0;
				adjustWallpaper(new PointF(0,0));
			}
		});

		touchView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View arg0, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					firstPoint = new PointF(event.getX(), event.getY());
					// Clearing the last point stops a tap without movement from adding an earlier
					// drag when the finger lifts.
					currentPoint = null;
				}
				if (event.getAction() == MotionEvent.ACTION_MOVE
						&& firstPoint != null) {
					currentPoint = new PointF(event.getX(), event.getY());
					if(currentPoint != null && firstPoint != null)
					{
					PointF offset = new PointF(firstPoint.x - currentPoint.x,
							firstPoint.y - currentPoint.y);
					adjustWallpaper(offset);
					}
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (firstPoint != null && currentPoint != null) {
						// The last move point is used, not the lift position: dragging left by 200
						// px adds 0.2.
						actualOffset += (firstPoint.x - currentPoint.x) / (1000f);
					}
					firstPoint = null;
				}
				// Consuming every event keeps the move and lift events coming to this listener.
				return true;
			}
		});
	}

	public void adjustWallpaper(PointF offset) {
		// The divisor matches the lift handler, so the preview equals the value later committed.
		// With base 0.5, offset 0.1 and a 100 px rightward drag, x is 0.5.
		wpm.setWallpaperOffsets(touchView.getWindowToken(), wallpaperLocation
				+ actualOffset + (offset.x) / (1000f), 0.5f);
	}

	public void saveOffset() {
		// commit writes the value synchronously before finish closes the activity.
		globalPrefs.edit().putFloat("wallpaperoffsetx", actualOffset).commit();
	}

}
