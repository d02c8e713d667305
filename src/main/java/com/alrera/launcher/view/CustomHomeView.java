/*
 * Draws a snapping grid over the home screen while an item is dragged, with a shadow of the item
 * that glides toward the hovered cell, and opens an edit popup when the drag lingers on an icon.
 * calcRects splits the view into numColumns by numRows cells kept in static fields, so every
 * instance shares them. drawThisRect supplies the hovered rectangle, setLoadRect arms a Timer that
 * moves angle, and onDraw reads angle, moves movingRect and invalidates itself each frame while
 * the grid is on. enableGrid(false) clears the drag state for the next drag.
 */
package com.alrera.launcher.view;

import android.animation.LayoutTransition;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.alrera.launcherpro.EditItem;
import com.alrera.launcherpro.MainActivity;
import com.alrera.launcherpro.Properties;
import com.alrera.launcherpro.R;
import com.alrera.launcherpro.WidgetDragListener;

import java.util.Timer;
import java.util.TimerTask;

import tools.Tools;

/**
 * This is the view used to draw the grid for grid alignment while items are
 * being moved
 **/

public class CustomHomeView extends RelativeLayout {
	private MainActivity activity;

	/**
	 * Static and built once in the constructor, so every instance shares the alpha and colour
	 * settings; onDraw changes its colour each frame.
	 */
	private static Paint paint;
	private static Paint shaddowPaint;

	/**
	 * Cell size in pixels, set by calcRects.
	 */
	private static int BrickSizeX;
	private static int BrickSizeY;

	private static int numRows;
	private static int numColumns;

	/**
	 * Indexed [column][row], not [row][column].
	 */
	private static Rect[][] gridBounds;

	private boolean drawGrid = false;

	/** The rectangle that the item is currently hovering in **/
	public RectF re;
	/** The rectangle of the item being moved so the we can snap to it **/
	private RectF movingRect;

	Timer timer;
	/** The angle of the popup timer used to check if the icon is held long **/
	private Float angle;
	/**
	 * Set by onDraw to steer the timer: +5 per tick while the shadow overlaps the icon, -10 per
	 * tick otherwise.
	 */
	boolean angleUp;
	/**
	 * Once true, onDraw does not reopen the popup until enableGrid(false) clears it.
	 */
	private static boolean longMenuOpened;
	Bitmap shaddowDrawable;
	/** The rectangle of the icon that the drag is hovering over **/
	public RectF loadRect;
	/** whether the dragged item is a widget or app **/
	private boolean isWidget;
	/** Type of item being hovered over **/
	private int type;
	/** tag of the item being hovered over **/
	private int tag;
	Bitmap gridCorner;
	Matrix m;

	float sizeW, sizeH;
	/**
	 * One fifth of the remaining gap, so each frame covers 20% of the distance left.
	 */
	float speedX, speedY;

	public CustomHomeView(MainActivity a) {
		super(a);
		activity = a;
		if (paint == null) {
			paint = new Paint();
			paint.setAlpha(125);
			paint.setAntiAlias(true);
		}
		if (shaddowPaint == null) {
			shaddowPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
			// SRC_IN keeps only the bitmap's alpha and fills it with this colour, so the shadow
			// shows the item's shape in one tint.
			final PorterDuffColorFilter filter = new PorterDuffColorFilter(a.getResources().getColor(R.color.White_transparent_50_percent),
					PorterDuff.Mode.SRC_IN);
			shaddowPaint.setColorFilter(filter);
		}

		enableLayoutChanges();

		this.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets the touch continue to children and other handlers.
				WidgetDragListener.disableResizeLayouts(activity, null);

				return false;
			}
		});

	}

	/** Calculates the rectangles that the grid will snap to **/
	public void calcRects() {
		// globalSetup uses one grid for both orientations.
		if (Properties.homePageProp.globalSetup) {
			numColumns = Properties.homePageProp.numColumnsGlobal;
			numRows = Properties.homePageProp.numRowsGlobal;
		} else {
			// Landscape selects the landscape grid; any other orientation uses the portrait
			// grid.
			if (activity.orientationValue == Configuration.ORIENTATION_LANDSCAPE) {
				numColumns = Properties.homePageProp.numColumnsLand;
				numRows = Properties.homePageProp.numRowsLand;
			} else {
				numColumns = Properties.homePageProp.numColumnsPort;
				numRows = Properties.homePageProp.numRowsPort;
			}
		}
		// Before layout the view reports 0, so the pager's measured size is used instead.
		int width;
		if (this.getWidth() > 0)
			width = this.getWidth();
		else
			width = activity.homePager.getWidthAccurate();

		int height;
		if (this.getHeight() > 0)
			height = this.getHeight();
		else
			height = activity.homePager.getHeightAccurate();

		// If both sizes are still 0, the grid and brick sizes from the last call are left
		// unchanged.
		if (width > 0 && height > 0) {
			int[] posX = new int[numColumns];
			int[] posY = new int[numRows];

			// Example: width 1000 and 3 columns give BrickSizeX 333 and posX 0, 333, 666, so the
			// last cell ends at 999.
			BrickSizeX = (int) (width / (double) numColumns);
			BrickSizeY = (int) (height / (double) numRows);

			gridBounds = new Rect[numColumns][numRows];

			for (int i = 0; i < numColumns; i++) {
				// Each start is a fraction of the full width rather than i * BrickSizeX, so
				// rounding does not add up across cells.
				posX[i] = (int) (i / (double) numColumns * width);
			}
			for (int i = 0; i < numRows; i++) {
				posY[i] = (int) (i / (double) numRows * height);
			}

			for (int j = 0; j < numRows; j++)
				for (int i = 0; i < numColumns; i++) {
					if (gridBounds[i][j] == null) {
						gridBounds[i][j] = new Rect(posX[i], posY[j],
								posX[i] + BrickSizeX, posY[j] + BrickSizeY);
					} else {
						gridBounds[i][j].left = posX[i];
						gridBounds[i][j].top = posY[j];
						gridBounds[i][j].right = posX[i] + BrickSizeX;
						gridBounds[i][j].bottom = posY[j] + BrickSizeY;
					}
				}
		}
	}

	/** Stop the long timer used to popup the menu **/
	public void cancelTimer() {
		if (timer != null)
			timer.cancel();
		// A cancelled Timer cannot be rescheduled, so it is dropped and startTimer makes a new
		// one.
		timer = null;
	}

	public void disableLayoutChanges() {
		this.setLayoutTransition(null);
	}

	/** What to do with the rectangle that is hovered over **/
	public void drawThisRect(Rect neWrect) {
		if (Properties.homePageProp.gridSnap) {
			// When the drag crosses into another cell, the hover restarts: the popup closes and
			// angle returns to 0. touchingWhatRect returns an empty Rect off the grid, so two
			// off-grid points count as the same cell.
			if (re != null && neWrect != null) {
				Rect oldRect = touchingWhatRect((int) re.centerX(),
						(int) re.centerY());
				Rect newRect = touchingWhatRect((int) neWrect.centerX(),
						(int) neWrect.centerY());

				if (oldRect.bottom != newRect.bottom
						|| oldRect.left != newRect.left
						|| oldRect.right != newRect.right
						|| oldRect.top != newRect.top) {
					activity.dismissEditPopup();
					// Locked on this view, like the timer task, so the reset is not overwritten by
					// a tick.
					synchronized (this) {
						cancelTimer();
						angle = 0f;
					}
				}
			}
		}
		re = new RectF(neWrect);

		// The popup closes once the shadow no longer overlaps the icon's load rectangle.
		if (activity.editFolder != null && loadRect != null
				&& movingRect != null) {
			if (!RectF.intersects(loadRect, movingRect)) {
				activity.dismissEditPopup();
			}
		}
		// movingRect starts at the first hovered rectangle; after that only onDraw moves it.
		if (movingRect == null && neWrect != null)
			movingRect = new RectF(neWrect.left, neWrect.top, neWrect.right,
					neWrect.bottom);
	}

	/** Enable or disables the grid while items are being moved **/
	public void enableGrid(boolean on) {
		// Recomputed so the grid matches the current size and orientation before drawing.
		calcRects();
		drawGrid = on;
		gridCorner = BitmapFactory.decodeResource(activity.getResources(),
				R.drawable.ic_grid_corner);

		// Turning the grid off clears the shadow, rectangles and hover state so the next drag
		// starts fresh.
		if (!on) {
			cancelTimer();
			longMenuOpened = false;
			shaddowDrawable = null;
			m = null;
			re = null;
			movingRect = null;
			isWidget = false;
			synchronized (this) {
				angle = null;
			}
		}
		this.invalidate();
	}

	public void enableLayoutChanges() {
		this.setLayoutTransition(new LayoutTransition());

		this.getLayoutTransition().enableTransitionType(
				LayoutTransition.APPEARING);
		this.getLayoutTransition().enableTransitionType(
				LayoutTransition.DISAPPEARING);

	}

	public int getBrickSizeX() {
		return BrickSizeX;
	}

	public int getBrickSizeY() {
		return BrickSizeY;
	}

	public Rect[][] getGridBounds() {
		return gridBounds;
	}

	public int getNumColumns() {
		return numColumns;
	}

	public int getNumRows() {
		return numRows;
	}

	/** This is where things are drawn onto the canvas **/
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// A widget drag draws nothing here unless widget snapping is enabled.
		if (!isWidget || Properties.homePageProp.widgetGridSnap) {
			if (drawGrid) {

				if (Properties.DEBUG) {
					if (loadRect != null && movingRect != null) {
						paint.setColor(Color.BLUE);
						canvas.drawRect(loadRect, paint);
						paint.setColor(Color.RED);
						canvas.drawRect(movingRect, paint);
					}
					if (re != null) {
						paint.setColor(Color.YELLOW);
						canvas.drawRect(re, paint);
					}
				}

				// Recomputed every frame, so a size change shows up on the next draw.
				calcRects();

				// ~~ Checks to see if the long press menu should be opened
				// because of long hover ~~//
				if (angle != null && !longMenuOpened && loadRect != null
						&& movingRect != null
						&& RectF.intersects(movingRect, loadRect)) {
					// Below 360 this only tells the timer to count up; at 360 the popup is shown
					// once at movingRect. From -90 that takes 90 ticks of +5.
					if (angle < 360) {
						angleUp = true;
					} else {
						longMenuOpened = true;
						if (activity.editFolder == null)
							activity.editFolder = new EditItem(activity);
						activity.editFolder.setTag(tag);
						activity.editFolder.setType(type);
						activity.editFolder.showPopupWindow(movingRect);
					}
					paint.setColor(Properties.appProp.actionBarItemColor);
				} else {
					if (loadRect == null || movingRect == null
							|| !RectF.intersects(movingRect, loadRect))
						activity.dismissEditPopup();
					if (angle != null) {
						angleUp = false;
						paint.setColor(Properties.appProp.actionBarItemColor);
						if (angle < 1) {
							synchronized (this) {
								cancelTimer();
								angle = 0f;
							}
						}
					}

				}// ~~ END MENU ~~//

				// ~~ Draw the grid corners ~~//
				double smallestRight, smallestLeft, smallestTop;
				double distanceBottom, distanceLeftBottom, distanceRightTop;
				if (Properties.homePageProp.gridSnap) {
					for (int j = 0; j < numRows; j++)
						for (int i = 0; i < numColumns; i++) {
							// Each value is shifted by half the corner bitmap's width (used for
							// both axes) so the bitmap sits centred on the grid point.
							smallestRight = gridBounds[i][j].right
									- gridCorner.getWidth() / 2;
							smallestLeft = gridBounds[i][j].left
									- gridCorner.getWidth() / 2;
							smallestTop = gridBounds[i][j].top
									- gridCorner.getWidth() / 2;
							double smallestBottom = gridBounds[i][j].bottom
									- gridCorner.getWidth() / 2;

							distanceBottom = distanceLeftBottom = distanceRightTop = 0;
							// With no hovered rectangle all distances stay 0, so every corner is
							// drawn.
							if (re != null) {

								distanceBottom = Math.hypot(smallestRight
										- re.centerX(), smallestBottom
										- re.centerY());
								distanceLeftBottom = Math.hypot(smallestLeft
										- re.centerX(), smallestBottom
										- re.centerY());
								distanceRightTop = Math.hypot(smallestRight
										- re.centerX(), smallestTop
										- re.centerY());
							}

							// Only corners within 200, converted by numtodp, of the hovered centre
							// are drawn.
							int closeness = 200;

							// Each cell draws its bottom-right corner; the first column adds
							// bottom-left and the top row adds top-right, so shared corners are
							// drawn once.
							if (distanceBottom < Properties.numtodp(closeness,
									activity))
								canvas.drawBitmap(gridCorner,
										(int) smallestRight,
										(int) smallestBottom, paint);
							if (i == 0 && distanceLeftBottom < Properties
									.numtodp(closeness, activity))
								canvas.drawBitmap(gridCorner,
										(int) smallestLeft,
										(int) smallestBottom, paint);
							if (j == 0 && distanceRightTop < Properties
									.numtodp(closeness, activity))
								canvas.drawBitmap(gridCorner,
										(int) smallestRight,
										(int) smallestTop, paint);
						}
				}// ~~ END CORNERS ~~//

				// ~~ Draws the items being moved onto the canvas ~~//
				if (re != null && movingRect != null) {

					// A widget shadow takes the hovered rectangle's size; an icon shadow is the
					// icon size less 20 dp per side.
					if (isWidget) {
						sizeW = re.width();
						sizeH = re.height();
					} else {
						sizeW = Properties.homePageProp.iconSize
								- Properties.numtodp(20, activity);
						sizeH = Properties.homePageProp.iconSize
								- Properties.numtodp(20, activity);
					}

					// Example: a centre gap of 100 px moves 20, then 16, then 12.8, easing in on
					// the target. The moving centre is cut to an int first.
					speedX = Math
							.abs((re.left + re.width() / 2 - (int) (movingRect.left + movingRect
									.width() / 2)) / 5f);
					speedY = Math
							.abs((re.top + re.height() / 2 - (int) (movingRect.top + movingRect
									.height() / 2)) / 5f);

					// Each axis steps toward the position that would centre movingRect on re; when
					// already equal, neither test passes.
					if (movingRect.left > re.left + re.width() / 2
							- movingRect.width() / 2) {
						movingRect.offset(-speedX, 0);
					}

					if (movingRect.left < re.left + re.width() / 2
							- movingRect.width() / 2) {
						movingRect.offset(speedX, 0);
					}

					if (movingRect.top > re.top + re.height() / 2
							- movingRect.height() / 2) {
						movingRect.offset(0, -speedY);
					}

					if (movingRect.top < re.top + re.height() / 2
							- movingRect.height() / 2) {
						movingRect.offset(0, speedY);
					}

					if (shaddowDrawable != null) {

						// Widget bitmaps are drawn unscaled at the top-left of movingRect; icon
						// bitmaps are scaled by the matrix and centred in it.
						if (isWidget)
							canvas.drawBitmap(shaddowDrawable,
									movingRect.left, movingRect.top, shaddowPaint);
						else {
							m = Tools.getResizedMatrix(shaddowDrawable,
									sizeW, sizeH);
							m.postTranslate(
									movingRect.left + movingRect
											.width() / 2 - sizeW / 2,
									movingRect.top + movingRect
											.height() / 2 - sizeH / 2);
							canvas.drawBitmap(shaddowDrawable, m, shaddowPaint);
						}
					} else
						canvas.drawRect(re, paint);

				}

				// Invalidating from inside onDraw redraws every frame while the grid is on, which
				// drives the glide and the angle checks.
				this.invalidate();
			}
		}// ~~ end draw ~~//

	}

	/**
	 * A null obj keeps the previous shadow but still updates isWidget.
	 */
	public void setDrawable(Object obj, boolean iwiget) {
		if (obj != null)
			if (iwiget) {
				shaddowDrawable = (Bitmap) obj;
			} else {
				shaddowDrawable = Tools.drawableToBitmap((Drawable) obj);
			}
		isWidget = iwiget;
	}

	/**
	 * location is half the side: location 40 at centre (200, 300) gives RectF(160, 260, 240, 340).
	 * Calling it restarts the hover at -90.
	 */
	public void setLoadRect(int location, int centerX, int centerY, int tag,
			int type) {
		synchronized (this) {
			angle = -90f;
		}
		startTimer();
		loadRect = new RectF(centerX - location, centerY - location, centerX
				+ location, centerY + location);
		this.tag = tag;
		this.type = type;

	}

	/** Starts the long press menu timer of the icon being held **/
	public void startTimer() {
		// Cancelling first keeps only one task changing angle.
		cancelTimer();
		timer = new Timer();
		// Runs every 1 ms after a 100 ms delay; it only changes angle, and onDraw reads it. The UI
		// thread sets angle under the same lock, so neither overwrites the other.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				synchronized (CustomHomeView.this) {
					if (angle == null)
						return;
					// With the menu open and no overlap, each tick holds angle at 0.
					if (!angleUp && longMenuOpened)
						angle = 0f;
					else if (!angleUp)
						angle = angle - 10f;
					else
						angle = angle + 5f;
				}
			}
		}, 100, 1);

	}

	/** Used to find what grid item the drag is hovering over **/
	public Rect touchingWhatRect(int x, int y) {
		// Searches row by row and returns the first cell holding the point, the same Rect object
		// stored in gridBounds. An empty Rect comes back when no cell holds it or the grid is not
		// built, since the exception is swallowed.
		Rect rects = new Rect();

		calcRects();
		try {
			for (int j = 0; j < numRows; j++)
				for (int i = 0; i < numColumns; i++) {
					// Rect.contains includes left and top but not right and bottom, so a shared
					// edge belongs to the right or lower cell.
					if (gridBounds[i][j].contains(x, y)) {
						rects = gridBounds[i][j];
						return rects;
					}
				}
		} catch (Exception e) {

		}
		return rects;
	}

	/**
	 * Same search as touchingWhatRect, but it returns (column, row), or null when no cell holds
	 * the point.
	 */
	public Point touchingWhatRectLoc(int x, int y) {
		calcRects();
		try {
			for (int j = 0; j < numRows; j++)
				for (int i = 0; i < numColumns; i++) {
					if (gridBounds[i][j].contains(x, y))
						return new Point(i, j);

				}
		} catch (Exception e) {

		}
		return null;
	}

}
