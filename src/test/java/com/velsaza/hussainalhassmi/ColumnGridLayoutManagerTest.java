/*
 * Checks that ColumnGridLayoutManager changes its span count only on large screens. Each test lays
 * out a RecyclerView 1600 pixels wide at mdpi under the given qualifiers and reads getSpanCount.
 * On a large screen a base of 3 becomes 4, whether the manager is set after layout or before it,
 * and reattaching gives 4 again. On a normal screen the base 3 stays.
 */
package com.velsaza.hussainalhassmi;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** A RecyclerView 1600 pixels wide in an activity's window, laid out. */
    private static RecyclerView laidOut(ColumnGridLayoutManager managerBeforeAttach) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        // A manager set here is attached before the view has any size, which is the case the last
        // test covers.
        if (managerBeforeAttach != null) view.setLayoutManager(managerBeforeAttach);
        // Fixed 1600 by 800 pixel params give a known width whatever screen size the qualifiers
        // set.
        activity.setContentView(view, new FrameLayout.LayoutParams(1600, 800));
        // Idling lets the pending layout pass run, so the view has its width before the count is
        // read.
        ShadowLooper.idleMainLooper();
        return view;
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-large-mdpi")
    public void tabletPicksTheCountWhoseColumnsComeClosestToTheScreenShare() {
        RecyclerView view = laidOut(null);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(view.getContext(), 3);
        view.setLayoutManager(manager);
        assertEquals(4, manager.getSpanCount());

        // Shown again: the count is worked out from the base 3 again, not from 4.
        ViewGroup parent = (ViewGroup) view.getParent();
        // Removing and re-adding detaches and reattaches the view, which makes the manager work
        // the count out again.
        parent.removeView(view);
        parent.addView(view);
        assertEquals(4, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-normal-mdpi")
    public void phoneKeepsTheBaseCount() {
        RecyclerView view = laidOut(null);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(view.getContext(), 3);
        view.setLayoutManager(manager);
        assertEquals(3, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-large-mdpi")
    public void viewNotYetLaidOutGetsTheCountOnceLayoutHappens() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        laidOut(manager);
        assertEquals(4, manager.getSpanCount());
    }
}
