/*
 * Drives SliceService through its ISlice interface, obtained from the service's own binder, the
 * way a client would. After each call it checks the overlay: attaching on show, cell highlighting
 * from a bit mask, clearing on a new start event, position and height from bounds, and detaching
 * on hide. Each step runs main-looper tasks until its effect appears.
 */
package com.meituan.android.common.weaver.dev.debugcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.WindowManager;
import android.widget.TextView;

import com.meituan.android.common.weaver.dev.TestState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SliceServiceTest {

    private static int color(TextView view) {
        // Returns 0 for no background, so an unhighlighted cell reads as 0.
        return view.getBackground() == null ? 0 : ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void overlayShowsHighlightsClearsMovesAndHides() throws Exception {
        SliceService service = Robolectric.setupService(SliceService.class);
        ISlice slice = ISlice.Stub.asInterface(service.onBind(null));

        slice.show();
        TestState.runMainLooperUntil(() -> service.showing && service.overlayView.isAttachedToWindow());
        assertTrue(service.overlayView.isAttachedToWindow());
        // Cells are labelled from 1, so index 6 shows "7".
        assertEquals("7", service.gridViews[6].getText().toString());

        // Bit i marks cell i: bits 0 and 17 light the first and last of the 18 cells, and cell 1
        // stays clear.
        slice.updateGrids((1 << 0) | (1 << 17));
        TestState.runMainLooperUntil(() -> color(service.gridViews[17]) != 0);
        assertEquals(service.gridColor, color(service.gridViews[0]));
        assertEquals(service.gridColor, color(service.gridViews[17]));
        assertEquals(0, color(service.gridViews[1]));

        slice.updateStartEvent(1234L);
        TestState.runMainLooperUntil(() -> service.routeView.getText().length() > 0);
        assertEquals("1234", service.routeView.getText().toString());
        // A new start event clears the highlighted cells and shows its value in the route view.
        assertEquals(0, color(service.gridViews[0]));

        // From the arguments 0, 100, 500 and 900, the window gets y 100 and height 800, which is
        // 900 minus 100.
        slice.update18Grids(0, 100, 500, 900);
        TestState.runMainLooperUntil(() -> ((WindowManager.LayoutParams) service.overlayView.getLayoutParams()).y == 100);
        assertEquals(800, service.overlayView.getLayoutParams().height);

        slice.hide();
        TestState.runMainLooperUntil(() -> !service.showing && !service.overlayView.isAttachedToWindow());
        assertFalse(service.overlayView.isAttachedToWindow());
    }
}
