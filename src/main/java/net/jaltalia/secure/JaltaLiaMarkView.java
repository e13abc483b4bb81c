/*
 * Draws a glowing mark of two V-shaped strokes, an outer wide one and an inner one below it, with
 * round caps and a blue shadow whose blur pulses over time. It redraws itself about every 42 ms,
 * and all coordinates are fractions of the view size, so the mark scales with the view.
 */
package net.jaltalia.secure;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

final class JaltaLiaMarkView extends View {
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

    JaltaLiaMarkView(Context context) {
        // Software layer so the blur shadow set in onDraw is drawn around the paths.
        super(context); setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);
        float w = getWidth(), h = getHeight();
        // pulse swings from 0 to 1 with a period of about 4.4 s (2π × 700 ms), giving a shadow
        // blur of 18 to 28.
        float pulse = (float) ((Math.sin(System.currentTimeMillis() / 700.0) + 1.0) / 2.0);
        // Stroke width is 2.8% of the width but at least 4 px: width 400 gives 11.2.
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(Math.max(4f, w * 0.028f));
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setShadowLayer(18 + pulse * 10, 0, 0, Color.rgb(0, 195, 255));
        p.setColor(Color.rgb(135, 225, 255));
        Path v = new Path();
        v.moveTo(w * 0.16f, h * 0.16f); v.lineTo(w * 0.47f, h * 0.48f); v.lineTo(w * 0.84f, h * 0.12f);
        c.drawPath(v, p);
        p.setColor(Color.rgb(48, 170, 245));
        Path inner = new Path();
        inner.moveTo(w * 0.26f, h * 0.42f); inner.lineTo(w * 0.50f, h * 0.82f); inner.lineTo(w * 0.74f, h * 0.42f);
        c.drawPath(inner, p);
        // The shadow is set again at the start of each frame with that frame's pulse radius.
        p.clearShadowLayer();
        postInvalidateDelayed(42);
    }
}
