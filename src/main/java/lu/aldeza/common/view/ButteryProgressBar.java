/*
 * Draws an animated loading bar. getInstance builds it invisible over the activity's decor view.
 * onDraw paints a segment one third of the width, placed according to the clock, and asks for the
 * next frame while the view is visible.
 */
package lu.aldeza.common.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A thin bar moving from left to right under the action bar while a page loads.
 */
public class ButteryProgressBar extends View {

    private static final int BAR_HEIGHT_DP = 4;
    private static final long CYCLE_MS = 1500;

    private final Paint paint = new Paint();

    public ButteryProgressBar(Context context) {
        super(context);
        paint.setColor(Color.parseColor("#33B5E5"));
    }

    /**
     * Creates the bar, invisible, and adds it to the activity's decor view at actionBarHeight
     * from the top.
     */
    public static ButteryProgressBar getInstance(Activity activity, int actionBarHeight) {
        ButteryProgressBar bar = new ButteryProgressBar(activity);
        // Turns 4 dp into pixels for the screen density, for example 8 px at density 2.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BAR_HEIGHT_DP,
                activity.getResources().getDisplayMetrics());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        params.topMargin = actionBarHeight;
        bar.setVisibility(View.INVISIBLE);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(bar, params);
        return bar;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        float segment = width / 3f;
        // Each 1.5 s cycle, the segment travels the width plus its own length, starting just off
        // the left edge. With width 900 the segment is 300: at 0 ms start is -300; at 750 ms it is
        // 750*1200/1500-300 = 300; near 1500 ms it is about 900, just off the right edge.
        float start = (System.currentTimeMillis() % CYCLE_MS) * (width + segment) / CYCLE_MS - segment;
        canvas.drawRect(start, 0, start + segment, getHeight(), paint);
        // The redraw loop continues only while the bar is visible; once it is hidden, no further
        // frame is requested.
        if (getVisibility() == View.VISIBLE) {
            postInvalidateOnAnimation();
        }
    }
}
