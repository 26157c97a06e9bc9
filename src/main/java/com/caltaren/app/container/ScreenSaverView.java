/*
 * An animated screensaver. A background bitmap fades in and out, and two layers of a spots bitmap
 * pulse in scale and alpha, all scaled together to cover the view. Each onDraw measures uptime
 * since the first frame, turns it into phases of 20, 15 and 30 second cycles, and maps those
 * phases through polynomial curves. It then posts another invalidate, so the view keeps redrawing
 * itself. onMeasure sets the overall scale.
 */
package com.caltaren.app.container;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.Interpolator;

import com.iptvhub.app.R;

public class ScreenSaverView extends  View {

    private long startTime;
    private int frameCount;

    private final Bitmap backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.screensaver_background);
    private final Bitmap spotsBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.screensaver_spots);
    private final Matrix matrix = new Matrix();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private float scale;

    /**
     * Evaluates a cubic with no constant term, so an input of 0 always maps to 0.
     */
    private class PolynomialInterpolator implements Interpolator {

        private final float cubicCoefficient;
        private final float quadraticCoefficient;
        private final float linearCoefficient;

        public PolynomialInterpolator(float cubicCoefficient, float quadraticCoefficient,
                                      float linearCoefficient) {
            this.cubicCoefficient = cubicCoefficient;
            this.quadraticCoefficient = quadraticCoefficient;
            this.linearCoefficient = linearCoefficient;
        }

        @Override
        public float getInterpolation(float input) {
            // Subtracts 1 only once, so inputs up to 2 wrap correctly; the callers pass at most
            // 1.25.
            if (input > 1)
                input -= 1; /** Use decimal part only. */

            return cubicCoefficient * input * input * input + quadraticCoefficient * input * input
                    + linearCoefficient * input;
        }
    }

    private final Interpolator fadeInterpolator;
    private final Interpolator spotAlphaInterpolator;
    private final Interpolator spotScaleInterpolator;

    public ScreenSaverView(Context context) {
        super(context);

        setLayerType(LAYER_TYPE_HARDWARE, null);
        // Gives 3.75t(1-t), which is 0 at both ends of a cycle and peaks at 0.9375 (alpha 239)
        // halfway through.
        fadeInterpolator = new PolynomialInterpolator(0, -3.75f, 3.75f);
        // Gives 2.38095t(1-t), which peaks at about 0.595 (alpha 151) halfway through.
        spotAlphaInterpolator = new PolynomialInterpolator(0, -2.38095f, 2.38095f);
        // Runs from 0 at t=0 through 0.5 at t=0.5 to 1.0 at t=1.
        spotScaleInterpolator = new PolynomialInterpolator(-2.08333f, 3.125f, -0.0416667f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // A startTime of 0 marks the first frame; it is then fixed at the current uptime.
        if (startTime == 0) {
            startTime = SystemClock.uptimeMillis();
        }

        long cycleMillis = SystemClock.uptimeMillis() - startTime;
        // A phase in [0,1); for example, 25000 ms gives 0.25, so the fade curve gives 0.703 and
        // alpha 179.
        float backgroundFadeAnimation = 1.0f * (cycleMillis % 20000) / 20000;
        float spotFadeAnimation = 1.0f * (cycleMillis % 15000) / 15000;
        float spotFlyAnimation = 1.0f * (cycleMillis % 30000) / 30000;

        float backgroundBitmapHalfWidth = backgroundBitmap.getWidth() / 2.0f;
        float backgroundBitmapHalfHeight = backgroundBitmap.getHeight() / 2.0f;

        canvas.save();
        // After this scale, everything below is drawn in bitmap pixels.
        canvas.scale(scale, scale);

        // Draw background.
        float backgroundAlpha = fadeInterpolator.getInterpolation(backgroundFadeAnimation);
        paint.setAlpha((int) (backgroundAlpha * 255));
        matrix.reset();
        canvas.drawBitmap(backgroundBitmap, matrix, paint);

        // Draw fading bright spots.
        matrix.reset();
        // Grows from 1.5 to 3.0 over the curve; halfway through it is 2.25.
        float spotAlphaScale = 1.5f + 1.5f * spotScaleInterpolator.getInterpolation(spotFadeAnimation);
        paint.setAlpha((int) (255 * spotAlphaInterpolator.getInterpolation(spotFadeAnimation)));
        matrix.postScale(spotAlphaScale, spotAlphaScale, backgroundBitmapHalfWidth, backgroundBitmapHalfHeight);
        canvas.drawBitmap(spotsBitmap, matrix, paint);

        // Draw "walking" bright spots, using the same bitmap rotated by 180 degrees.
        matrix.reset();
        // The 0.25 offset moves this layer a quarter cycle ahead, and phases past 1 wrap: 0.9
        // becomes 1.15, which is evaluated as 0.15. The scale ranges from 1 to 3.
        float spotWalkScale = 1 + 2 * spotScaleInterpolator.getInterpolation(spotFlyAnimation + 0.25f);
        paint.setAlpha((int)(255 * spotAlphaInterpolator.getInterpolation(spotFlyAnimation + 0.25f)));
        matrix.postScale(spotWalkScale, spotWalkScale, backgroundBitmapHalfWidth, backgroundBitmapHalfHeight);
        // Runs after the scale, about the same centre, so this layer is the scaled spots turned
        // upside down.
        matrix.postRotate(180, backgroundBitmapHalfWidth, backgroundBitmapHalfHeight);
        canvas.drawBitmap(spotsBitmap, matrix, paint);

        canvas.restore();

        ++frameCount;

        // Ask OS to (re)draw the view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            postInvalidateOnAnimation();
        } else {
            postInvalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Takes the larger ratio so the bitmap covers both dimensions. A 1000x1000 bitmap in a
        // 1920x1080 view gives 1.92. Because the scale is from the origin, the overflow falls past
        // the bottom edge.
        scale = Math.max(1.0f * getMeasuredWidth() / backgroundBitmap.getWidth(),
                1.0f * getMeasuredHeight() / backgroundBitmap.getHeight());
    }

    /**
     * Not opaque: the background fades in from transparent, so what lies behind it shows through.
     */
    @Override
    public boolean isOpaque() {
        return false;
    }
}
