/*
 * Creates the SwipeBackLayout in onCreate and splices it into the window in onPostCreate. That
 * runs after the subclass's onCreate has set its content view, so the layout wraps the real
 * content.
 */
package co.raldalin.app.swipebackutils;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

// Activity whose screen can be closed by dragging it away from the edge set on getSwipeBackLayout().
public class SwipeBackActivity extends FragmentActivity {
    private SwipeBackLayout swipeBackLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here so subclasses can call getSwipeBackLayout() in their own onCreate, before
        // the wrapping happens.
        swipeBackLayout = new SwipeBackLayout(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Move the decor view's content into the swipe layout.
        ViewGroup decor = (ViewGroup) getWindow().getDecorView();
        // The decor's first child holds the window content; it must leave its parent before
        // another view can adopt it.
        View content = decor.getChildAt(0);
        decor.removeView(content);
        swipeBackLayout.addView(content);
        decor.addView(swipeBackLayout);
    }

    public SwipeBackLayout getSwipeBackLayout() {
        return swipeBackLayout;
    }
}
