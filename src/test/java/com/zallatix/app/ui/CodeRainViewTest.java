/*
 * Checks CodeRainView: its animation starts once the view is attached with a size, and stops when
 * the view is hidden or detached. Its static helpers for drop movement, hue shifting, trail
 * distance and the flicker zone are tested separately with fixed numbers. The frame-driven test
 * pauses the choreographer so frames arrive only during each idleFor window.
 */
package com.zallatix.app.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CodeRainViewTest {

    @Test
    public void startsOnSizeStopsWhenHiddenOrDetached() {
        // 不暂停时每一帧都推进时钟，idle() 会一直追着重发的帧回调；暂停后只在 idleFor 的时间内出帧
        ShadowChoreographer.setPaused(true);
        ActivityController<Activity> ctl = Robolectric.buildActivity(Activity.class).setup();
        FrameLayout root = new FrameLayout(ctl.get());
        ctl.get().setContentView(root);
        CodeRainView rain = new CodeRainView(ctl.get());
        assertFalse(rain.isRunning());
        // Before attaching, the view is not running. Once it has a 600x300 size and a layout pass
        // has run, it starts.
        root.addView(rain, new FrameLayout.LayoutParams(600, 300));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(rain.isRunning());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(rain.isRunning());
        // Robolectric 的窗口不派发可见性变化，这里直接走框架隐藏/显示视图时的回调
        rain.onVisibilityAggregated(false);
        assertFalse(rain.isRunning());
        rain.onVisibilityAggregated(true);
        assertTrue(rain.isRunning());
        // Detaching stops it, just as hiding does.
        root.removeView(rain);
        assertFalse(rain.isRunning());
    }

    @Test
    public void dropsWrapAndTakeSpeeds() {
        // At speed 1.0 with 10 rows, each drop moves one row and row 9 wraps to 0.
        int[] drops = {0, 4, 9};
        CodeRainView.nextDrops(drops, 10, 1.0);
        assertArrayEquals(new int[]{1, 5, 0}, drops);
        // With the extra array {3, 0, 25}, the drops go from {1, 5, 0} to {4, 6, 0}.
        CodeRainView.nextDrops(drops, new int[]{3, 0, 25}, 10, 1.0);
        assertArrayEquals(new int[]{4, 6, 0}, drops);
        // Speed 0.0 and 0 rows each leave the drops unchanged.
        CodeRainView.nextDrops(drops, 10, 0.0);
        assertArrayEquals(new int[]{4, 6, 0}, drops);
        CodeRainView.nextDrops(drops, 0, 1.0);
        assertEquals("[4, 6, 0]", Arrays.toString(drops));
    }

    @Test
    public void hueShiftAndTrailRules() {
        // Red shifted 120 degrees becomes green, and green becomes blue with alpha 0x80 kept. Gray
        // has no saturation, so it stays the same.
        assertEquals(0xFF00FF00, CodeRainView.shiftHue(0xFFFF0000, 120f));
        assertEquals(0x800000FF, CodeRainView.shiftHue(0x8000FF00, 120f));
        assertEquals(Color.GRAY, CodeRainView.shiftHue(Color.GRAY, 90f));

        // The cases cover wrap-around, equal positions giving 1, and 0 rows giving 1.
        assertEquals(3, CodeRainView.trailDistance(2, 9, 10));
        assertEquals(1, CodeRainView.trailDistance(5, 5, 10));
        assertEquals(6, CodeRainView.trailDistance(9, 0, 10));
        assertEquals(1, CodeRainView.trailDistance(3, 1, 0));

        // Zero as the last argument, or 1 as the third, always gives false.
        assertTrue(CodeRainView.inFlickerZone(8, 0, 10, 3));
        assertFalse(CodeRainView.inFlickerZone(8, 8, 10, 3));
        assertFalse(CodeRainView.inFlickerZone(8, 2, 10, 3));
        assertFalse(CodeRainView.inFlickerZone(0, 1, 10, 0));
        assertFalse(CodeRainView.inFlickerZone(0, 1, 1, 3));
    }
}
