/*
 * Exercises three custom views, the reordering folder grid, the vertical pager and the fast-scroll
 * list, each placed in a plain hosted Activity. The tests drive them with synthetic MotionEvents.
 * show gives a view a laid-out size by idling the main looper, and relayout repeats measure and
 * layout at that size after each change, as a drawn frame would. event and swipe build the touch
 * streams, all sharing one down time so they form a single gesture. The folder test also starts
 * the launcher, because the drop listener saves the new order through SerializerTools, and the
 * test reads that order back.
 */
package com.alrera.launcherpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.alrera.launcher.arrangeablegrid.DynamicGridView;
import com.alrera.launcher.view.FastScrollDelegate;
import com.alrera.launcher.view.FastScrollRecyclerView;
import com.alrera.launcher.view.VerticalViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import fenrafen.FolderSerializable;
import fenrafen.FolderSerializableApp;
import fenrafen.FolderSerializableItem;
import fenrafen.SerializerTools;

/** Rules of the launcher's own views: the reordering grid, the vertical pager, the fast scroll. */
@RunWith(RobolectricTestRunner.class)
public class ViewsRulesTest {

    @Test
    public void folderGridReordersWhileDraggedAndSavesOnDrop() {
        LauncherTestSupport.skipTutorial();
        MainActivity activity = LauncherTestSupport.startLauncher().get();
        // Moves the launcher to its drawer page before the drawer folder is stored and edited.
        activity.pager.setCurrentItem(Properties.drawerLocation, false);
        FolderSerializable drawerFolders = new FolderSerializable();
        drawerFolders.folders = new ArrayList<>();
        drawerFolders.folders.add(new FolderSerializableItem());
        drawerFolders.folders.get(0).label = "folder";
        drawerFolders.folders.get(0).apps = new ArrayList<>(List.of(app("a"), app("b"), app("c"), app("d")));
        // Stores the four-app folder as folder 0 of the drawer; after the drop, the test waits
        // until this same slot holds the new order.
        SerializerTools.serializeFolder(0, drawerFolders, "DRAWER", activity);

        // the folder's grid, as FolderActivity sets it up
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Three columns put "a", "b" and "c" on the first row, so the drag runs along that row.
        DynamicGridView grid = new DynamicGridView(host);
        grid.setNumColumns(3);
        FolderGridAdapter adapter = new FolderGridAdapter(activity, drawerFolders.folders.get(0).apps, 3);
        grid.setAdapter(adapter);
        grid.setOnDropListener(new FolderGridItemDropListener(adapter, 0, grid, drawerFolders, activity));
        show(host, grid);
        // The id of "a" is kept so that, after the reorder, the test can check by id that position
        // 2 now holds it.
        long idA = adapter.getItemId(0);
        float[] cell0 = centre(grid.getChildAt(0)), cell1 = centre(grid.getChildAt(1)), cell2 = centre(grid.getChildAt(2));

        // a long press on "a" starts the drag; passing cells moves "a" along, leaving a gap
        long down = SystemClock.uptimeMillis();
        // startEditMode(0) is called directly where a long press would begin the drag, so no press
        // time has to pass.
        grid.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, cell0));
        grid.startEditMode(0);
        grid.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, cell1));
        // A layout pass follows each move, as a drawn frame would, before the next move is sent.
        relayout(grid);
        grid.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, cell2));
        relayout(grid);
        // Dragging "a" past "b" and then "c" gives "bcad", and the cell under the finger, position
        // 2, is left invisible as the gap.
        assertEquals("bcad", labels(adapter.getItemsAsSerializableApps()));
        assertEquals(idA, adapter.getItemId(2));
        assertEquals(View.INVISIBLE, grid.getChildAt(2).getVisibility());

        // the drop saves the new order and ends the drag
        grid.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, cell2));
        // The save after the drop is not checked at once; waitFor polls the stored folder until it
        // reads "bcad".
        LauncherTestSupport.waitFor(() -> "bcad".equals(labels(
                SerializerTools.loadFolderSerializable(0, "DRAWER", activity).folders.get(0).apps)));
        relayout(grid);
        // After the drop and a layout pass, the moved cell is visible again.
        assertEquals(View.VISIBLE, grid.getChildAt(2).getVisibility());
        // A fresh press and move without edit mode must not reorder, which shows the drag really
        // ended.
        grid.dispatchTouchEvent(event(SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, cell0));
        grid.dispatchTouchEvent(event(SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, cell2));
        assertEquals("bcad", labels(adapter.getItemsAsSerializableApps()));
    }

    @Test
    public void homePagerPagesVertically() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        VerticalViewPager pager = new VerticalViewPager(host);
        // Three TextView pages tagged with their position let findViewWithTag find each page
        // later.
        pager.setAdapter(new PagerAdapter() {
            public int getCount() {
                return 3;
            }

            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            public Object instantiateItem(ViewGroup container, int position) {
                TextView page = new TextView(host);
                page.setTag(position);
                container.addView(page);
                return page;
            }

            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        show(host, pager);
        assertTrue(pager.isUsable());
        int width = pager.getWidth(), height = pager.getHeight();

        // half way up the swipe the first page has moved up and the second follows right below it
        swipe(pager, width / 2f, height * .9f, width / 2f, height * .1f, () -> {
            // Half way up the swipe, page 0 must be above the top and page 1 exactly one pager
            // height below it, with no sideways shift, within 0.5 px.
            float[] first = onScreen(pager.findViewWithTag(0)), second = onScreen(pager.findViewWithTag(1));
            assertTrue(first[1] < 0);
            assertArrayEquals(new float[]{0, first[1] + height}, second, 0.5f);
            assertEquals(0f, first[0], 0.5f);
        });
        // The upward swipe settles on page 1.
        assertEquals(1, pager.getCurrentItem());
        // sideways swipes are left to the outer pager
        swipe(pager, width * .9f, height / 2f, width * .1f, height / 2f, null);
        // A horizontal swipe leaves the page unchanged, and the pager reports no horizontal
        // scrolling in either direction.
        assertEquals(1, pager.getCurrentItem());
        assertFalse(pager.canScrollHorizontally(1) || pager.canScrollHorizontally(-1));
        // On the middle of three pages, the pager can scroll both up and down.
        assertTrue(pager.canScrollVertically(1) && pager.canScrollVertically(-1));
        // Once settled, page 1 sits at the pager's top-left corner.
        assertArrayEquals(new float[]{0, 0}, onScreen(pager.findViewWithTag(1)), 0.5f);

        // With paging disabled, the same upward swipe no longer changes the page.
        pager.setPagingEnabled(false);
        swipe(pager, width / 2f, height * .9f, width / 2f, height * .1f, null);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void fastScrollThumbDragScrollsToItsFraction() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FastScrollRecyclerView list = new FastScrollRecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        // One hundred rows of 100 px each make a list far taller than the host.
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                TextView row = new TextView(host);
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
                return new RecyclerView.ViewHolder(row) {
                };
            }

            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("i" + position);
            }

            public int getItemCount() {
                return 100;
            }
        });
        show(host, list);
        // The x position 5 px inside the right edge is meant to land in the thumb's strip; x 100
        // is used as a touch outside it.
        int right = list.getWidth() - 5, height = list.getHeight();
        FastScrollDelegate delegate = list.getFastScrollDelegate();
        final List<Float> fractions = new ArrayList<>();
        // The counters live in an array because the anonymous listener can only use effectively
        // final locals.
        final int[] startsAndEnds = {0, 0};
        delegate.setOnFastScrollListener(new FastScrollDelegate.OnFastScrollListener() {
            public void onFastScrollStart(View v, FastScrollDelegate d) {
                startsAndEnds[0]++;
            }

            public void onFastScrolled(View v, FastScrollDelegate d, int first, int count, float fraction) {
                fractions.add(fraction);
            }

            public void onFastScrollEnd(View v, FastScrollDelegate d) {
                startsAndEnds[1]++;
            }
        });
        float density = host.getResources().getDisplayMetrics().density;
        // The thumb height is taken as 48 dp, converted to pixels with the screen density.
        float thumbHeight = 48 * density;
        float grab = thumbHeight / 2; // middle of the thumb, which rests at the top
        long down = SystemClock.uptimeMillis();

        // a touch away from the thumb's strip is the list's own
        list.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, new float[]{100, grab}));
        list.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, new float[]{100, grab}));
        // A touch at x 100, away from the thumb's strip, must not start a fast scroll.
        assertEquals(0, startsAndEnds[0]);

        // A press on the thumb is consumed, so dispatch returns true, and the start callback runs
        // once.
        assertTrue(list.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, new float[]{right, grab})));
        assertEquals(1, startsAndEnds[0]);
        // Dragging the thumb to the bottom edge reports a fraction of 1.
        list.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, new float[]{right, height}));
        assertEquals(1f, fractions.get(fractions.size() - 1), 0.001f);
        // half the thumb's travel: half way through the list
        list.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, new float[]{right, grab + (height - thumbHeight) / 2}));
        // The thumb's travel is height minus thumbHeight; for example with height 1000 and a 96 px
        // thumb the travel is 904, so the move above goes to 48 + 452 = 500, giving fraction 0.5
        // and first visible row 50 of 100.
        relayout(list);
        assertEquals(0.5f, fractions.get(fractions.size() - 1), 0.01f);
        assertEquals(50, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
        // Lifting the finger ends the fast scroll, and the end callback runs once.
        list.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, new float[]{right, height / 2f}));
        assertEquals(1, startsAndEnds[1]);
    }

    /**
     * A folder app whose label is one letter, so labels can print an order such as "bcad".
     */
    private static FolderSerializableApp app(String label) {
        FolderSerializableApp app = new FolderSerializableApp();
        app.appLabel = label;
        app.appName = "com." + label;
        app.cpAppName = "com." + label + ".Main";
        return app;
    }

    /**
     * Joins the labels in list order.
     */
    private static String labels(List<FolderSerializableApp> apps) {
        StringBuilder labels = new StringBuilder();
        for (FolderSerializableApp app : apps) {
            labels.append(app.appLabel);
        }
        return labels.toString();
    }

    /** Shows the view as the host's content and lets the window lay it out. */
    private static void show(Activity host, View view) {
        // Setting the view as content and idling the looper for a second lets the window lay it
        // out; the height check makes sure it got a size.
        host.setContentView(view);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(view.getHeight() > 0);
    }

    /** The layout pass that follows a change, at the view's size. */
    private static void relayout(View view) {
        // Measures at the view's current size with EXACTLY specs, then lays it out in place, so
        // its children get new positions without any size change.
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    /**
     * The centre of a child in the parent's coordinates, used as a touch point.
     */
    private static float[] centre(View view) {
        return new float[]{(view.getLeft() + view.getRight()) / 2f, (view.getTop() + view.getBottom()) / 2f};
    }

    /**
     * Each event uses the gesture's down time and the current time, with a meta state of 0.
     */
    private static MotionEvent event(long down, int action, float[] at) {
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at[0], at[1], 0);
    }

    /** Where a page of the pager shows, relative to the pager. */
    private static float[] onScreen(View page) {
        // Subtracts the pager's scroll and adds the page's translation, since moving a page may
        // use either one.
        View pager = (View) page.getParent();
        return new float[]{page.getLeft() - pager.getScrollX() + page.getTranslationX(),
                page.getTop() - pager.getScrollY() + page.getTranslationY()};
    }

    /** A quick swipe of ten steps, with a check half way, then two seconds to settle. */
    private static void swipe(VerticalViewPager pager, float fromX, float fromY, float toX, float toY, Runnable halfWay) {
        // Ten moves 10 ms apart cover the whole distance, the check runs after the fifth move, and
        // the finger lifts at 110 ms.
        long down = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 10, fromY + (toY - fromY) * i / 10, 0));
            if (i == 5 && halfWay != null) {
                halfWay.run();
            }
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, toX, toY, 0));
        // After two idle seconds the settle may still be running, so computeScroll is called until
        // the pager reports it is usable again.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // the settling scroll advances as frames are drawn
        LauncherTestSupport.waitFor(() -> {
            pager.computeScroll();
            return pager.isUsable();
        });
    }
}
