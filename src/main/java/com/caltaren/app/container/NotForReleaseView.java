/*
 * Draws a fixed "Demo Version" label turned 45 degrees near the top-right corner, over a
 * translucent band. The paints, the text size and the text width are computed once in the
 * constructor, so onDraw only moves and rotates the canvas and draws.
 */
package com.caltaren.app.container;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * Draws a watermark text on top of the rest of the window.
 */
public class NotForReleaseView extends View {
    private Paint textPaint;
    private Paint backgroundPaint;

    private final String watermarkText;
    private final float textWidth;
    private final float textSize;

    public NotForReleaseView(Context context) {
        super(context);
        backgroundPaint = new Paint();
        backgroundPaint.setColor(0x33CCCCCC);
        backgroundPaint.setStyle(Paint.Style.FILL);
        textPaint = new Paint();
        textPaint.setColor(0x55FFFFFF);
        // Scales 28 by the display density; at density 2.0 the text is 56 pixels.
        textSize = 28f * getResources().getDisplayMetrics().density;
        textPaint.setTextSize(textSize);
        watermarkText = "Demo Version";
        // Measured once, because onDraw uses it to place the label against the right edge.
        textWidth = textPaint.measureText(watermarkText);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Puts the origin one text width left of the right edge and 50 pixels down; the text
        // baseline starts here.
        canvas.translate(this.getWidth() - textWidth, 50);
        canvas.rotate(45);
        // The band extends 200 pixels past the text on each side, and spans from 30 below the
        // baseline to 30 above the text's top.
        canvas.drawRect(- 200, 30,  textWidth + 200, - textSize - 30,
                backgroundPaint);
        canvas.drawText(watermarkText, 0, 0, textPaint);
        // Restores the canvas so the translation and rotation do not affect later drawing.
        canvas.restore();
    }
}
