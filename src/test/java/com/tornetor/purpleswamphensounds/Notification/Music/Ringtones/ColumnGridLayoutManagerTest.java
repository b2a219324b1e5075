/*
 * Checks that ColumnGridLayoutManager scales its column count by the grid's width measured against
 * the display's width, and keeps the count asked for when the adaptive_columns preference is
 * false. layOutGrid makes a grid twice the display's width and sets the manager either before or
 * after the layout pass, so both orders are tested. The count must also hold when the grid is
 * detached and attached again.
 */
package com.tornetor.purpleswamphensounds.Notification.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /**
     * A grid twice the display's width, with 3 columns asked for: 6 columns give the cell width
     * that 3 give across the display.
     */
    private RecyclerView layOutGrid(boolean managerFirst) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView grid = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        if (managerFirst) {
            grid.setLayoutManager(manager);
        }
        activity.setContentView(grid, new ViewGroup.LayoutParams(
                2 * DisplayUtils.getDisplayWidth(activity), ViewGroup.LayoutParams.MATCH_PARENT));
        // Runs the pending layout on the main looper, so the grid already has its width when a
        // manager set afterward is attached.
        shadowOf(Looper.getMainLooper()).idle();
        if (!managerFirst) {
            grid.setLayoutManager(manager);
        }
        return grid;
    }

    private int spanCount(RecyclerView grid) {
        return ((ColumnGridLayoutManager) grid.getLayoutManager()).getSpanCount();
    }

    @Test
    public void wideGridGetsMoreColumns() {
        RecyclerView grid = layOutGrid(false);
        assertEquals(6, spanCount(grid));
        // Attached again: counted from the 3 asked for, not from the 6 it got
        ViewGroup parent = (ViewGroup) grid.getParent();
        parent.removeView(grid);
        parent.addView(grid);
        assertEquals(6, spanCount(grid));
        // Attached before it had a width: counted once laid out
        assertEquals(6, spanCount(layOutGrid(true)));
    }

    @Test
    public void adaptiveColumnsOffKeepsTheCount() {
        // The preference is written before any grid is built, so the manager finds adaptive
        // columns off and keeps the 3 it was given, even at twice the display's width.
        PreferenceManager.getDefaultSharedPreferences(Robolectric.buildActivity(Activity.class).get())
                .edit().putBoolean("adaptive_columns", false).commit();
        assertEquals(3, spanCount(layOutGrid(false)));
    }
}
