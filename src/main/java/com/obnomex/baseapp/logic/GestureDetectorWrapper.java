/*
 * Connects a View's touch stream to a SimpleGestureDetector through GestureDetectorCompat, so the
 * listener passed in receives the recognised gestures. All wiring happens in the constructor; a
 * null view leaves the detectors unset and installs nothing.
 */
package com.obnomex.baseapp.logic;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

public class GestureDetectorWrapper {
    private View view;
    private Context context;
    private SimpleGestureDetector.GestureListener listener;


    private SimpleGestureDetector gestureDetector;
    private GestureDetectorCompat compatDetector;


    public static final String TAG = GestureDetectorWrapper.class.getSimpleName();
    /**
     * Replaces any touch listener already set on the view. touchListener is a field initialiser,
     * so it is already non-null when the constructor body installs it.
     */
    public GestureDetectorWrapper(Context context, View view, SimpleGestureDetector.GestureListener listener) {
        this.context = context;
        this.listener = listener;
        this.view = view;


        if(this.view != null) {

            gestureDetector = new SimpleGestureDetector(listener);
            compatDetector = new GestureDetectorCompat(this.context, gestureDetector);
            this.view.setOnTouchListener(touchListener);
        }
    }

    /**
     * The return value tells the view whether the gesture detector consumed the event.
     */
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return compatDetector.onTouchEvent(event);
        }
    };

}
