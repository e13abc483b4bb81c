/*
 * Paints an animated dark backdrop: a pulsing radial glow, a faint square grid, a fixed field of
 * dots and two concentric rings, then asks for its own redraw about every 42 ms so the pulse keeps
 * moving. The splash flag moves the glow and rings down toward the middle instead of near the top.
 * Dot positions come from a fixed-seed Random in the constructor, so every instance draws the same
 * pattern.
 */
package net.jaltalia.secure;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;

import java.util.Random;

final class JaltaLiaBackdropView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final boolean splash;
    /**
     * Holds 24 dots as triples of (x fraction, y fraction, size factor), scaled to the view size
     * at draw time.
     */
    private final float[] stars = new float[72];
    private final Random random = new Random(712031L);

    JaltaLiaBackdropView(Context context, boolean splash) {
        super(context);
        this.splash = splash;
        for (int i = 0; i < stars.length; i += 3) {
            stars[i] = random.nextFloat();
            stars[i + 1] = random.nextFloat();
            // Size factor falls in 0.25 to 1.0.
            stars[i + 2] = 0.25f + random.nextFloat() * 0.75f;
        }
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        canvas.drawColor(Color.rgb(2, 7, 14));
        // t swings between 0 and 1 with a period of about 5.3 s (2π × 850 ms); when the sine is 0,
        // t is 0.5.
        float t = (float) ((Math.sin(System.currentTimeMillis() / 850.0) + 1.0) / 2.0);
        // Centre alpha runs from 95 to 125 as t goes from 0 to 1. The radius is 72% of the longer
        // side, so a 1080×1920 view gives 1382.4 px.
        paint.setShader(new RadialGradient(w * 0.52f, h * (splash ? 0.42f : 0.18f), Math.max(w, h) * 0.72f,
                new int[]{Color.argb(95 + (int) (30 * t), 0, 180, 255), Color.argb(28, 0, 90, 160), Color.TRANSPARENT},
                new float[]{0f, 0.42f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, paint);
        paint.setShader(null); paint.setStrokeWidth(1f);
        paint.setColor(Color.argb(34, 48, 180, 245));
        // Spacing is a twelfth of the width but never below 36 px: width 1080 gives 90, width 300
        // gives 36.
        int grid = Math.max(36, w / 12);
        for (int x = 0; x < w; x += grid) canvas.drawLine(x, 0, x, h, paint);
        for (int y = 0; y < h; y += grid) canvas.drawLine(0, y, w, y, paint);
        paint.setColor(Color.argb(90, 72, 212, 255));
        for (int i = 0; i < stars.length; i += 3) {
            // Base radius runs from 1.75 to 3.4 px, then pulses between 72% and 100% of that with
            // t.
            float r = 1.2f + stars[i + 2] * 2.2f;
            canvas.drawCircle(stars[i] * w, stars[i + 1] * h, r * (0.72f + 0.28f * t), paint);
        }
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2f);
        paint.setColor(Color.argb(68, 44, 190, 255));
        float cy = h * (splash ? 0.34f : 0.10f);
        canvas.drawCircle(w * 0.5f, cy, w * 0.39f, paint);
        paint.setColor(Color.argb(42, 44, 190, 255));
        canvas.drawCircle(w * 0.5f, cy, w * 0.31f, paint);
        // The paint is shared across frames, so FILL is restored here for the glow and dots of the
        // next frame.
        paint.setStyle(Paint.Style.FILL);
        // Requesting the next frame from inside onDraw keeps the animation going.
        postInvalidateDelayed(42);
    }
}
