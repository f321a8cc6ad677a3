/*
 * Draws a spinning arc whose sizes come from the display density. onMeasure asks for a 48 dp
 * square. onDraw fits the arc inside the view with room for its stroke, advances the start angle
 * and schedules the next frame, so each draw triggers the one after it.
 */
package co.raldalin.app.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

// Indeterminate progress wheel: a 270 degree arc that turns a little on every frame.
public class MaterialishProgressWheel extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private float angle;

    public MaterialishProgressWheel(Context context) {
        this(context, null);
    }

    public MaterialishProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The stroke width is 3 dp in pixels, for example 6 px at density 2.
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        paint.setColor(0xFF2196F3);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The preferred size is 48 dp (96 px at density 2); resolveSize keeps it unless the parent
        // demands an exact size or allows less.
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Subtracting the whole stroke width keeps the round caps inside the view: a 96 px view
        // with a 6 px stroke gets a radius of 42.
        float radius = Math.min(getWidth(), getHeight()) / 2f - paint.getStrokeWidth();
        rect.set(getWidth() / 2f - radius, getHeight() / 2f - radius, getWidth() / 2f + radius, getHeight() / 2f + radius);
        canvas.drawArc(rect, angle, 270, false, paint);
        // The modulo keeps the angle within 0 to 359, so 356 + 8 wraps to 4.
        angle = (angle + 8) % 360;
        // onDraw only runs while the wheel is shown, so hiding it stops the animation.
        postInvalidateOnAnimation();
    }
}
