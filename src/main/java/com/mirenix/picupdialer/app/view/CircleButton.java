/*
 * Draws a circle centred in the view with half the shorter side as radius, then lets ImageView
 * draw the icon on top, centred and shrunk only if too big.
 */
package com.mirenix.picupdialer.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A round button: a filled circle in the skin colour behind its icon.
 */
public class CircleButton extends ImageView {
    private Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_INSIDE);
    }

    public void setColor(int color) {
        // Paint starts black, so the circle is black until setColor; invalidate redraws it with
        // the new colour.
        mCirclePaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, mCirclePaint);
        super.onDraw(canvas);
    }
}
