package com.belteria.qifteli.common;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnSwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context ctx){
        gestureDetector = new GestureDetector(ctx, new GestureListener());
    }

    /**
     * Every touch goes to the detector. Its result decides whether the view consumes the event.
     */
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Override hook. It is called once each time the horizontal scroll direction changes.
     */
    public void onSwipe(){}

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        private static final int UP_DOWN_THRESHOLD = 8;
        private static final int SWIPE_DISTANCE_THRESHOLD = 125;
        private static final int TIME_THRESHOLD = 50;

        private float prevX = -1;
        private long lastEntry = 0;
        private final int LEFT = 1;
        private final int RIGHT = 2;
        // determine the direction of scroll
        private int NOW = -1, PREV = -2;

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            long currentTimeInMillis = System.currentTimeMillis();

            // ignore scrolls with too much vertical movement
            if(Math.abs(distanceY) > UP_DOWN_THRESHOLD) {
                return true;
            }

            // on a scroll event, e2 would be the current position
            // and e1 the position where the user first touched the screen
            float dx = e2.getX() - e1.getX();
            /*
             * scroll to one direction until it ends, then start counting again;
             * repeated events in the same direction are dropped
             */

            if (Float.valueOf(dx).compareTo(prevX) < 0) {
                NOW = LEFT;
            }
            if (Float.valueOf(dx).compareTo(prevX) > 0) {
                NOW = RIGHT;
            }
            // PREV is -2 only before a gesture's first direction is recorded; onDown resets it and
            // prevX for each new gesture.
            if(PREV != -2)
            if (PREV == NOW ) {
                return true;
            }
            PREV = NOW;

            // prevX only moves on a direction change. Example: prevX 0, dx 30 fires RIGHT; dx 60
            // is dropped; dx 20 (below 30) fires LEFT.
            prevX = dx;
            lastEntry = currentTimeInMillis;
            onSwipe();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            prevX = -1;
            PREV = -2;
            return true;
        }

    }
}
