package com.belteria.qifteli.common;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Swipe-to-dismiss for the rows of a ListView. Set it as the list's touch listener and its
 * makeScrollListener() as the scroll listener. A row dragged sideways past half the list width,
 * or flung sideways, slides out and collapses; once every running dismissal has collapsed, the
 * callbacks get all their positions at once.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    private final ListView mListView;
    private final DismissCallbacks mCallbacks;
    private final int mSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private final long mAnimationTime;

    // state of the gesture in progress
    private boolean mEnabled = true;
    private float mDownX;
    private float mDownY;
    private View mDownView;
    private int mDownPosition;
    private boolean mSwiping;
    private float mSwipingSlop;
    private VelocityTracker mVelocityTracker;

    // rows that slid out and are collapsing; onDismiss waits until the count is back to 0
    private int mDismissAnimationRefCount = 0;
    private final List<PendingDismiss> mPendingDismisses = new ArrayList<>();

    public interface DismissCallbacks {

        public boolean canDismiss(int position);

        /**
         * Positions come highest first, so they can be removed one by one from the adapter.
         */
        public void onDismiss(ListView listView, int[] reverseSortedPositions);

    }

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        mListView = listView;
        mCallbacks = callbacks;
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        mSlop = vc.getScaledTouchSlop();
        // The platform minimum is meant for scrolling; a dismiss asks for a clearly deliberate
        // flick.
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 20;
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mAnimationTime = listView.getContext().getResources()
                .getInteger(android.R.integer.config_shortAnimTime);
    }

    /**
     * Swipes are ignored while the list is being scrolled by touch.
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                setEnabled(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }
        };
    }

    private void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    /**
     * Events are in the list's coordinates. Only a sideways drag is consumed; everything else
     * also reaches the list, so taps and vertical scrolls keep working.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // a gesture that never got its up or cancel is dropped
                if (mVelocityTracker != null) {
                    resetGesture();
                }
                if (!mEnabled) {
                    return false;
                }
                // find the row under the finger
                mDownView = null;
                Rect rect = new Rect();
                int x = (int) event.getX();
                int y = (int) event.getY();
                for (int i = 0; i < mListView.getChildCount(); i++) {
                    View child = mListView.getChildAt(i);
                    child.getHitRect(rect);
                    if (rect.contains(x, y)) {
                        mDownView = child;
                        break;
                    }
                }
                if (mDownView != null) {
                    mDownPosition = mListView.getPositionForView(mDownView);
                    if (mDownPosition != ListView.INVALID_POSITION
                            && mCallbacks.canDismiss(mDownPosition)) {
                        mDownX = event.getX();
                        mDownY = event.getY();
                        mVelocityTracker = VelocityTracker.obtain();
                        mVelocityTracker.addMovement(event);
                    } else {
                        mDownView = null;
                    }
                }
                return false;
            }

            case MotionEvent.ACTION_MOVE: {
                if (mVelocityTracker == null || !mEnabled) {
                    break;
                }
                mVelocityTracker.addMovement(event);
                float deltaX = event.getX() - mDownX;
                float deltaY = event.getY() - mDownY;
                // a mostly sideways move past the touch slop starts the swipe
                if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    mSwiping = true;
                    // the row follows the finger from where the swipe started, without a jump
                    mSwipingSlop = deltaX > 0 ? mSlop : -mSlop;
                    mListView.requestDisallowInterceptTouchEvent(true);
                    // the list gets a cancel so it drops the press and does not scroll or click
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    mListView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (mSwiping) {
                    mDownView.setTranslationX(deltaX - mSwipingSlop);
                    // fully transparent at half the list width
                    mDownView.setAlpha(Math.max(0f,
                            Math.min(1f, 1f - 2f * Math.abs(deltaX) / mListView.getWidth())));
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (mVelocityTracker == null) {
                    break;
                }
                boolean swiped = mSwiping;
                float deltaX = event.getX() - mDownX;
                mVelocityTracker.addMovement(event);
                mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                float velocityX = mVelocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean dismissRight = false;
                if (mSwiping && Math.abs(deltaX) > mListView.getWidth() / 2f) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (mSwiping && absVelocityX >= mMinFlingVelocity
                        && absVelocityX > absVelocityY && (velocityX > 0) == (deltaX > 0)) {
                    // a fling only counts in the direction the row was dragged
                    dismiss = true;
                    dismissRight = velocityX > 0;
                }
                if (dismiss) {
                    slideOut(mDownView, mDownPosition, dismissRight);
                } else if (mSwiping) {
                    snapBack(mDownView);
                }
                resetGesture();
                // a finished swipe is not passed on, so the list sees no tap
                return swiped;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (mVelocityTracker == null) {
                    break;
                }
                if (mSwiping) {
                    snapBack(mDownView);
                }
                resetGesture();
                break;
            }
        }
        return false;
    }

    private void resetGesture() {
        mVelocityTracker.recycle();
        mVelocityTracker = null;
        mDownX = 0;
        mDownY = 0;
        mDownView = null;
        mDownPosition = ListView.INVALID_POSITION;
        mSwiping = false;
    }

    private void snapBack(View row) {
        // The listener is cleared because the row's animator keeps the one from an earlier
        // slide-out.
        row.animate()
                .translationX(0)
                .alpha(1)
                .setDuration(mAnimationTime)
                .setListener(null);
    }

    private void slideOut(final View row, final int position, boolean toRight) {
        mDismissAnimationRefCount++;
        float width = mListView.getWidth();
        row.animate()
                .translationX(toRight ? width : -width)
                .alpha(0)
                .setDuration(mAnimationTime)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        collapse(row, position);
                    }
                });
    }

    /**
     * Shrinks the row's height to 1 pixel. The last collapse to end reports every pending
     * position and then puts the rows back as they were, since the list reuses them.
     */
    private void collapse(final View row, int position) {
        final ViewGroup.LayoutParams lp = row.getLayoutParams();
        final int originalHeight = lp.height;
        mPendingDismisses.add(new PendingDismiss(position, row, originalHeight));

        ValueAnimator animator = ValueAnimator.ofInt(row.getHeight(), 1).setDuration(mAnimationTime);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                lp.height = (Integer) animation.getAnimatedValue();
                row.setLayoutParams(lp);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mDismissAnimationRefCount--;
                if (mDismissAnimationRefCount > 0) {
                    return;
                }
                List<PendingDismiss> done = new ArrayList<>(mPendingDismisses);
                mPendingDismisses.clear();
                Collections.sort(done, (a, b) -> Integer.compare(b.position, a.position));
                int[] positions = new int[done.size()];
                for (int i = 0; i < done.size(); i++) {
                    positions[i] = done.get(i).position;
                }
                mCallbacks.onDismiss(mListView, positions);

                for (PendingDismiss pending : done) {
                    pending.view.setAlpha(1f);
                    pending.view.setTranslationX(0);
                    ViewGroup.LayoutParams params = pending.view.getLayoutParams();
                    params.height = pending.originalHeight;
                    pending.view.setLayoutParams(params);
                }
            }
        });
        animator.start();
    }

    private static class PendingDismiss {
        final int position;
        final View view;
        // the row's layout height before collapsing, e.g. WRAP_CONTENT
        final int originalHeight;

        PendingDismiss(int position, View view, int originalHeight) {
            this.position = position;
            this.view = view;
            this.originalHeight = originalHeight;
        }
    }
}
