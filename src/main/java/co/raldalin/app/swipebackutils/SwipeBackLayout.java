/*
 * Hands touch handling to a ViewDragHelper whose callback lets only the first child move,
 * horizontally, between 0 and the layout width. onInterceptTouchEvent and onTouchEvent feed it
 * events. onViewReleased starts a settle that computeScroll drives frame by frame, and where the
 * settle ends decides whether the activity finishes.
 */
package co.raldalin.app.swipebackutils;

import android.app.Activity;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

// Holds the activity's content; a drag from a tracked edge slides it away and finishes the activity.
public class SwipeBackLayout extends FrameLayout {
    private final Activity activity;
    private final ViewDragHelper dragHelper;

    public SwipeBackLayout(Activity activity) {
        super(activity);
        this.activity = activity;
        dragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                // Refusing direct captures means only a drag from an enabled edge moves the
                // content.
                return false;
            }

            @Override
            public void onEdgeDragStarted(int edgeFlags, int pointerId) {
                // On an edge drag, grabs the content child whichever view was touched.
                dragHelper.captureChildView(getChildAt(0), pointerId);
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                // A zero range here would stop the helper's touch-slop check from ever starting a
                // horizontal drag.
                return getWidth();
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                return Math.max(0, Math.min(left, getWidth()));
            }

            @Override
            public void onViewReleased(View child, float xvel, float yvel) {
                // Uses integer division: with a width of 900, a release past 300 slides the
                // content out to 900, otherwise back to 0.
                dragHelper.settleCapturedViewAt(child.getLeft() > getWidth() / 3 ? getWidth() : 0, 0);
                invalidate();
            }

            @Override
            public void onViewDragStateChanged(int state) {
                // Finishes only once settling stops with the content fully off screen; a snap back
                // to 0 leaves the activity open.
                if (state == ViewDragHelper.STATE_IDLE && getChildAt(0).getLeft() >= getWidth()) {
                    SwipeBackLayout.this.activity.finish();
                }
            }
        });
    }

    // Edge flags as in ViewDragHelper, e.g. ViewDragHelper.EDGE_LEFT.
    public void setEdgeTrackingEnabled(int edgeFlags) {
        dragHelper.setEdgeTrackingEnabled(edgeFlags);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return dragHelper.shouldInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dragHelper.processTouchEvent(event);
        // Returning true keeps the rest of the gesture coming to this layout.
        return true;
    }

    @Override
    public void computeScroll() {
        // Repeats every frame until the settle animation ends.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }
}
