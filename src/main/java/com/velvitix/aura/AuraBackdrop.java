/*
 * Paints an ambient backdrop from four stacked full-size rectangles: a linear base wash and three
 * radial glows. drawScene takes paints from a per-thread Scene, which rebuilds its shaders only
 * when the size changes. The drawable clips to its bounds and routes through an offscreen layer
 * only when alpha or a color filter applies. It then moves the origin to the bounds' corner so the
 * scene can draw from zero.
 */
package com.velvitix.aura;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/** Cheap ambient gradient backdrop drawable. */
public final class AuraBackdrop extends Drawable {
    /**
     * Each thread gets its own Scene, so a resize on one thread never swaps shaders out from under
     * another thread's draw.
     */
    private static final ThreadLocal<Scene> SCENE = ThreadLocal.withInitial(Scene::new);
    private final Paint layer = new Paint();

    public AuraBackdrop() {
        layer.setAlpha(255);
    }

    public static void drawScene(Canvas canvas, int width, int height) {
        // Zero or negative sizes draw nothing and leave the cached shaders untouched.
        if (width <= 0 || height <= 0) return;
        Scene scene = SCENE.get();
        scene.resize(width, height);
        // Order matters: the base is drawn first and each glow composites over what is already
        // there.
        canvas.drawRect(0f, 0f, width, height, scene.base);
        canvas.drawRect(0f, 0f, width, height, scene.upper);
        canvas.drawRect(0f, 0f, width, height, scene.lower);
        canvas.drawRect(0f, 0f, width, height, scene.light);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // A fully transparent drawable skips all drawing work.
        if (bounds.isEmpty() || layer.getAlpha() == 0) return;
        int count = canvas.save();
        canvas.clipRect(bounds);
        // Only composite through an offscreen layer when alpha or a color filter must be applied.
        if (layer.getAlpha() != 255 || layer.getColorFilter() != null) {
            canvas.saveLayer(bounds.left, bounds.top, bounds.right, bounds.bottom, layer);
        }
        canvas.translate(bounds.left, bounds.top);
        drawScene(canvas, bounds.width(), bounds.height());
        // Pops both the clip save and any offscreen layer in one step.
        canvas.restoreToCount(count);
    }

    @Override
    public void setAlpha(int alpha) {
        layer.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public int getAlpha() {
        return layer.getAlpha();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        layer.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public ColorFilter getColorFilter() {
        return layer.getColorFilter();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    private static final class Scene {
        final Paint base = new Paint();
        final Paint upper = new Paint();
        final Paint lower = new Paint();
        final Paint light = new Paint();
        int width;
        int height;

        Scene() {
            base.setColor(BrandTheme.BACKGROUND);
        }

        void resize(int width, int height) {
            // A Scene starts at 0x0, and drawScene rejects non-positive sizes, so the first real
            // call always builds the shaders.
            if (this.width == width && this.height == height) return;
            this.width = width;
            this.height = height;
            base.setShader(new LinearGradient(0f, 0f, width, height,
                new int[] {
                    AuraUi.blend(BrandTheme.BACKGROUND, BrandTheme.OVERLAY_ACCENT, 0.22f),
                    BrandTheme.BACKGROUND,
                    AuraUi.blend(BrandTheme.BACKGROUND, BrandTheme.OVERLAY_ACCENT, 0.12f)
                },
                new float[] {0f, 0.58f, 1f},
                Shader.TileMode.CLAMP));

            // For 1080x1920, radius is max(1080, 1190.4) = 1190.4, giving an upper glow radius of
            // 1011.84.
            float radius = Math.max(width, height * 0.62f);
            // The colors carry no alpha byte, so the last stop is fully transparent and each glow
            // fades to nothing at its edge.
            int accent = 0x72D6D2;
            upper.setShader(new RadialGradient(width * 0.95f, height * 0.12f, radius * 0.85f,
                new int[] {(0x80 << 24) | accent, (0x24 << 24) | accent, accent},
                new float[] {0f, 0.5f, 1f},
                Shader.TileMode.CLAMP));

            int teal = 0x09747A;
            lower.setShader(new RadialGradient(-width * 0.18f, height * 0.82f, radius * 0.75f,
                new int[] {(0x48 << 24) | teal, (0x16 << 24) | teal, teal},
                new float[] {0f, 0.55f, 1f},
                Shader.TileMode.CLAMP));

            // Null positions spread the two stops evenly from the center to the radius.
            light.setShader(new RadialGradient(width * 0.10f, height * 0.22f, radius * 0.65f,
                new int[] {0xC0FFFFFF, 0x00FFFFFF},
                null,
                Shader.TileMode.CLAMP));
        }
    }
}
