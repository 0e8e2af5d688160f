// Stand-in for android-simple-tooltip (not served by any registry): the tooltip's arrow, a filled triangle pointing one way.
package io.github.douglasjunior.androidSimpleTooltip;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class ArrowDrawable extends Drawable {

    public static final int LEFT = 0;
    public static final int TOP = 1;
    public static final int RIGHT = 2;
    public static final int BOTTOM = 3;
    public static final int AUTO = 4;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int direction;

    ArrowDrawable(int color, int direction) {
        this.direction = direction;
        paint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        Path path = new Path();
        if (direction == TOP) {
            path.moveTo(bounds.left, bounds.bottom); path.lineTo(bounds.centerX(), bounds.top); path.lineTo(bounds.right, bounds.bottom);
        } else if (direction == BOTTOM) {
            path.moveTo(bounds.left, bounds.top); path.lineTo(bounds.centerX(), bounds.bottom); path.lineTo(bounds.right, bounds.top);
        } else if (direction == LEFT) {
            path.moveTo(bounds.right, bounds.top); path.lineTo(bounds.left, bounds.centerY()); path.lineTo(bounds.right, bounds.bottom);
        } else {
            path.moveTo(bounds.left, bounds.top); path.lineTo(bounds.right, bounds.centerY()); path.lineTo(bounds.left, bounds.bottom);
        }
        path.close();
        canvas.drawPath(path, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
