/*
 * Inflates the track_item layout and checks that the track_info TintableImageView turns the tint
 * list declared in XML into an SRC_IN color filter that follows the pressed state. It also checks
 * that passing a null tint list removes the filter.
 */
package com.velsaza.hussainalhassmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TintableImageViewTest {

    @Test
    public void tintFromXmlFollowsTheViewStateAndNullClearsIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View row = LayoutInflater.from(activity).inflate(R.layout.track_item, null);
        TintableImageView info = row.findViewById(R.id.track_info);

        // The default color applies when unpressed, pressing switches to the pressed color and
        // releasing returns to the default, so the filter is recomputed on each state change.
        assertEquals(new PorterDuffColorFilter(0xFF3366CC, PorterDuff.Mode.SRC_IN), info.getColorFilter());
        info.setPressed(true);
        assertEquals(new PorterDuffColorFilter(0xFFFF8800, PorterDuff.Mode.SRC_IN), info.getColorFilter());
        info.setPressed(false);
        assertEquals(new PorterDuffColorFilter(0xFF3366CC, PorterDuff.Mode.SRC_IN), info.getColorFilter());

        info.setTintList(null, PorterDuff.Mode.SRC_IN);
        assertNull(info.getColorFilter());
    }
}
