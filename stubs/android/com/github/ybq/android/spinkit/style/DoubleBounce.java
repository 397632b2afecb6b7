// Stand-in for the spinner library's DoubleBounce (not served by a registry here): two circles
// that grow and shrink in turn.
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class DoubleBounce extends Sprite {
    public DoubleBounce() {
        paint.setColor(0xFF3F51B5);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        double phase = (SystemClock.uptimeMillis() % 2000) / 2000.0 * 2 * Math.PI;
        int alpha = paint.getAlpha();
        for (int i = 0; i < 2; i++) {
            float scale = (float) (0.5 + 0.5 * Math.sin(phase + i * Math.PI));
            paint.setAlpha(alpha / 2);
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius * scale, paint);
        }
        paint.setAlpha(alpha);
        if (isRunning()) invalidateSelf();
    }
}
