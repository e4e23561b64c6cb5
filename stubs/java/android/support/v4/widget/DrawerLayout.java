/*
 * Stand-in for the Android support library's DrawerLayout: a FrameLayout whose first child is the content and
 * whose child with a start/left (or end/right) layout_gravity is a drawer, shown over the content when open and
 * GONE when closed. No sliding animation; listeners hear of each open and close.
 */
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class DrawerLayout extends FrameLayout {

    /** Hears of the drawer opening and closing. */
    public interface DrawerListener {
        void onDrawerSlide(View drawerView, float slideOffset);

        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);

        /**
         * Never called by this stub, unlike the support library, whose drawers report idle,
         * dragging and settling states.
         */
        void onDrawerStateChanged(int newState);
    }

    private final List<DrawerListener> listeners = new ArrayList<>();
    private Drawable shadow;
    private int shadowGravity;

    public DrawerLayout(Context context) {
        super(context);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the drawable drawn along the inner edge of the drawer with this gravity while it is open. */
    public void setDrawerShadow(int resId, int gravity) {
        shadow = getContext().getDrawable(resId);
        shadowGravity = gravity;
        invalidate();
    }

    public void addDrawerListener(DrawerListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public boolean isDrawerOpen(int gravity) {
        View drawer = findDrawer(gravity);
        return drawer != null && isDrawerOpen(drawer);
    }

    public boolean isDrawerOpen(View drawer) {
        return drawer.getVisibility() == VISIBLE;
    }

    public void openDrawer(int gravity) {
        openDrawer(requireDrawer(gravity));
    }

    /**
     * Accepts any view without checking that it is a drawer, unlike the support library, which
     * throws IllegalArgumentException.
     */
    public void openDrawer(View drawer) {
        if (isDrawerOpen(drawer)) {
            return;
        }
        drawer.setVisibility(VISIBLE);
        for (DrawerListener listener : new ArrayList<>(listeners)) {
            listener.onDrawerSlide(drawer, 1f);
            listener.onDrawerOpened(drawer);
        }
    }

    public void closeDrawer(int gravity) {
        closeDrawer(requireDrawer(gravity));
    }

    public void closeDrawer(View drawer) {
        if (!isDrawerOpen(drawer)) {
            return;
        }
        drawer.setVisibility(GONE);
        for (DrawerListener listener : new ArrayList<>(listeners)) {
            listener.onDrawerSlide(drawer, 0f);
            listener.onDrawerClosed(drawer);
        }
    }

    /** Drawers start closed: each one is hidden as it is added (e.g. while inflating). */
    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (drawerSide(child) != 0) {
            child.setVisibility(GONE);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        View drawer = shadow == null ? null : findDrawer(shadowGravity);
        if (drawer == null || !isDrawerOpen(drawer)) {
            return;
        }
        int width = shadow.getIntrinsicWidth();
        if (width <= 0) {
            width = Math.round(8 * getResources().getDisplayMetrics().density);
        }
        if (drawerSide(drawer) == Gravity.LEFT) {
            shadow.setBounds(drawer.getRight(), drawer.getTop(), drawer.getRight() + width, drawer.getBottom());
        } else {
            shadow.setBounds(drawer.getLeft() - width, drawer.getTop(), drawer.getLeft(), drawer.getBottom());
        }
        shadow.draw(canvas);
    }

    private View requireDrawer(int gravity) {
        View drawer = findDrawer(gravity);
        if (drawer == null) {
            throw new IllegalArgumentException("No drawer view found with gravity 0x" + Integer.toHexString(gravity));
        }
        return drawer;
    }

    private View findDrawer(int gravity) {
        int side = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (drawerSide(child) == side) {
                return child;
            }
        }
        return null;
    }

    /** Gravity.LEFT or Gravity.RIGHT for a drawer child, 0 for the content or any other child. */
    private int drawerSide(View child) {
        if (indexOfChild(child) == 0 || !(child.getLayoutParams() instanceof LayoutParams)) {
            return 0;
        }
        int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
        if (gravity == LayoutParams.UNSPECIFIED_GRAVITY) {
            return 0;
        }
        int side = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        return side == Gravity.LEFT || side == Gravity.RIGHT ? side : 0;
    }
}
