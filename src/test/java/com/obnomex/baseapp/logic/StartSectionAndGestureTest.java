package com.obnomex.baseapp.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.view.MotionEvent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StartSectionAndGestureTest {

    @Test
    public void startSectionIsOnlineUntilChangedAndUnknownValuesGiveNull() {
        Context context = RuntimeEnvironment.getApplication();
        StartSectionManager manager = StartSectionManager.INSTANCE;
        assertEquals(StartSectionManager.MAIN_SECTIONS.ONLINE, manager.getStartSection(context));
        manager.setStartSection(context, StartSectionManager.MAIN_SECTIONS.E_PAPER);
        manager.setStartSection(context, null);
        assertEquals(StartSectionManager.MAIN_SECTIONS.E_PAPER, manager.getStartSection(context));
        context.getSharedPreferences("startSectionManagerPref", Context.MODE_PRIVATE).edit()
                .putString("spParamStartSection", "kiosk").commit();
        assertNull(manager.getStartSection(context));
    }

    @Test
    public void swipesCountOnlyBetween350And3000PixelsPerAxis() {
        StringBuilder seen = new StringBuilder();
        SimpleGestureDetector detector = new SimpleGestureDetector(new SimpleGestureDetector.GestureListener() {
            public void onSwipeLeft() { seen.append("L"); }
            public void onSwipeRight() { seen.append("R"); }
            public void onSwipeUp() { seen.append("U"); }
            public void onSwipeDown() { seen.append("D"); }
            public void onSingleTap() { seen.append("T"); }
            public void onDoubleTap() { seen.append("2"); }
        });
        fling(detector, 1000, 1000, 650, 1000);   // 350 left: counts
        fling(detector, 1000, 1000, 1349, 1000);  // 349 right: too short
        fling(detector, 0, 0, 3000, 3000);        // diagonal: right and down
        fling(detector, 0, 4000, 0, 999);         // 3001 up: too long
        assertEquals("LRD", seen.toString());
    }

    private static void fling(SimpleGestureDetector detector, float x1, float y1, float x2, float y2) {
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x1, y1, 0);
        MotionEvent up = MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, x2, y2, 0);
        detector.onFling(down, up, 0, 0);
    }
}
