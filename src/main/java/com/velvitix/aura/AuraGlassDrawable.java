/*
 * Paints a rounded glass panel in one pass: a slice of the shared backdrop scene clipped to the
 * shape, a diagonal translucent white fill, a diagonal sheen, then an outer gradient rim and a
 * fainter inner rim drawn outside the clip. onBoundsChange builds the geometry and shaders, so
 * draw shows nothing until bounds are non-empty. The backdrop is offset by the owner's position
 * under the nearest ancestor with an AuraBackdrop background, so neighbouring panels show one
 * continuous scene. When animated, the first attached, visible draw starts a one-shot slide of the
 * fill gradient.
 */
package com.velvitix.aura;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;

/** One-pass glass: wallpaper backdrop, translucent fill, angled highlight and rim light. */
public final class AuraGlassDrawable extends Drawable {
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint innerRim = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sheen = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Never painted with directly; it holds the alpha and color filter from setAlpha and
     * setColorFilter, and draw applies them through saveLayer.
     */
    private final Paint layer = new Paint();
    private final RectF rect = new RectF();
    private final RectF inner = new RectF();
    private final Path clip = new Path();
    private final float radius;
    private final View owner;
    private final boolean prominent;
    private final boolean animated;
    private final int[] location = new int[2];
    private final int[] hostLocation = new int[2];
    private final Matrix drift = new Matrix();
    /**
     * Set once the intro is attempted and never cleared, so the intro runs at most once per
     * drawable, even after stopIntro.
     */
    private boolean started;
    /**
     * Kept so the intro can slide the fill through its local matrix; replaced on each non-empty
     * bounds change.
     */
    private LinearGradient gradient;
    private ValueAnimator intro;

    AuraGlassDrawable(Context context, View owner, int radiusDp, boolean prominent, boolean animated) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Radius is clamped to 0..32 dp before scaling; 40 dp at density 2 gives 64 px.
        radius = Math.max(0, Math.min(radiusDp, 32)) * scale;
        this.owner = owner;
        this.prominent = prominent;
        this.animated = animated;
        rim.setStyle(Paint.Style.STROKE);
        rim.setStrokeWidth(Math.max(1.0f, scale));
        innerRim.setStyle(Paint.Style.STROKE);
        innerRim.setStrokeWidth(Math.max(1.0f, .75f * scale));
        // Cancels a running intro when the owner leaves the window.
        if (animated && owner != null) owner.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View view) {}
            public void onViewDetachedFromWindow(View view) { stopIntro(); }
        });
    }

    public AuraGlassDrawable(Context context, View owner, int radiusDp, boolean prominent) {
        this(context, owner, radiusDp, prominent, false);
    }

    @Override protected void onBoundsChange(Rect bounds) {
        rect.set(bounds);
        // Insetting by half the rim width keeps the centered stroke inside the bounds: at density
        // 2 the rim is 2 px wide and rect shrinks by 1 px per side.
        rect.inset(rim.getStrokeWidth() / 2, rim.getStrokeWidth() / 2);
        // Empty bounds leave rect inverted and so empty, which makes draw return; the previous
        // path and shaders are kept.
        if (bounds.isEmpty()) return;
        clip.reset(); clip.addRoundRect(rect, radius, radius, Path.Direction.CW);
        // The inner rim sits a full rim width further in, and draw shrinks its corner radius by
        // the same amount so both outlines stay parallel.
        inner.set(rect); inner.inset(rim.getStrokeWidth(), rim.getStrokeWidth());
        gradient = new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.bottom,
                prominent ? new int[] {0xdeffffff, 0x8cffffff, 0xbcffffff} : new int[] {0xe6ffffff, 0x99ffffff, 0xccffffff},
                new float[] {0f, .52f, 1f}, Shader.TileMode.CLAMP);
        fill.setShader(gradient);
        rim.setShader(new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.bottom,
                new int[] {0xffffffff, 0xb3ffffff, AuraUi.blend(BrandTheme.BORDER, BrandTheme.PRIMARY, .16f)},
                new float[] {0f, .45f, 1f}, Shader.TileMode.CLAMP));
        innerRim.setColor(0x80ffffff);
        sheen.setShader(new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.bottom,
                new int[] {0x48ffffff, 0x00ffffff, 0x00ffffff, 0x24ffffff}, new float[] {0f, .30f, .70f, 1f},
                Shader.TileMode.CLAMP));
    }

    @Override public void draw(Canvas canvas) {
        if (rect.isEmpty() || layer.getAlpha() == 0) return;
        // The intro starts lazily from the first draw made while attached and visible.
        if (animated && !started && attached() && isVisible()) startIntro();
        int save = canvas.save();
        Rect bounds = getBounds();
        // An offscreen layer is used only when alpha or a filter is in effect, so they apply once
        // to the composed result rather than to each overlapping paint.
        if (layer.getAlpha() != 255 || layer.getColorFilter() != null) {
            canvas.saveLayer(bounds.left, bounds.top, bounds.right, bounds.bottom, layer);
        }
        int clipSave = canvas.save();
        // Backdrop, fill and sheen are clipped to the shape; the rims come after the clip is
        // popped, since a stroke centered on the edge would lose its outer half.
        canvas.clipPath(clip);
        drawWallpaper(canvas);
        canvas.drawRoundRect(rect, radius, radius, fill);
        canvas.drawRoundRect(rect, radius, radius, sheen);
        canvas.restoreToCount(clipSave);
        canvas.drawRoundRect(rect, radius, radius, rim);
        // With a 64 px radius and a 2 px rim the inner radius is 62 px; the max keeps it from
        // going negative.
        if (!inner.isEmpty()) canvas.drawRoundRect(inner, Math.max(0, radius - rim.getStrokeWidth()),
                Math.max(0, radius - rim.getStrokeWidth()), innerRim);
        canvas.restoreToCount(save);
    }

    private void drawWallpaper(Canvas canvas) {
        View source = owner != null ? owner : getCallback() instanceof View ? (View) getCallback() : null;
        View root = source;
        // The walk starts at the source itself, so a source whose own background is an
        // AuraBackdrop becomes the host.
        while (root != null && !(root.getBackground() instanceof AuraBackdrop)) {
            ViewParent parent = root.getParent();
            root = parent instanceof View ? (View) parent : null;
        }
        int save = canvas.save();
        if (source != null && root != null && source.isAttachedToWindow() && root.getWidth() > 0 && root.getHeight() > 0) {
            source.getLocationInWindow(location); root.getLocationInWindow(hostLocation);
            // Shifting by host minus source window position draws the host-sized scene from the
            // host's origin; a host at (0, 100) and source at (20, 300) translate by (-20, -200).
            canvas.translate(hostLocation[0] - location[0], hostLocation[1] - location[1]);
            AuraBackdrop.drawScene(canvas, root.getWidth(), root.getHeight());
        } else {
            // Without a host, before layout, or while detached, the scene is sized to this
            // drawable's own bounds.
            Rect bounds = getBounds();
            canvas.translate(bounds.left, bounds.top);
            AuraBackdrop.drawScene(canvas, bounds.width(), bounds.height());
        }
        canvas.restoreToCount(save);
    }

    private void startIntro() {
        started = true;
        // started is already set, so with system animations off the intro is skipped for good and
        // the fill stays at rest.
        if (!ValueAnimator.areAnimatorsEnabled()) return;
        intro = ValueAnimator.ofFloat(0f, 1f);
        intro.setDuration(650); intro.setInterpolator(new DecelerateInterpolator());
        intro.addUpdateListener(animator -> {
            // Cancels itself from inside the update when the drawable is hidden, detached or
            // animations are switched off.
            if (!attached() || !isVisible() || !ValueAnimator.areAnimatorsEnabled()) {
                stopIntro(); return;
            }
            float value = (float) animator.getAnimatedValue();
            // The offset falls from 30% of the width to zero; for a 300 px rect it starts at 90 px
            // and decelerates to 0.
            drift.setTranslate(rect.width() * .30f * (1f - value), 0);
            if (gradient != null) gradient.setLocalMatrix(drift);
            invalidateSelf();
        });
        intro.start();
    }

    private boolean attached() {
        // A non-View callback counts as attached; a View callback must also be in a window.
        return getCallback() != null && (!(getCallback() instanceof View) || ((View) getCallback()).isAttachedToWindow());
    }

    private void stopIntro() {
        if (intro != null) { intro.cancel(); intro = null; }
        // Resetting the matrix puts the fill back at rest even when cancelled midway.
        drift.reset(); if (gradient != null) gradient.setLocalMatrix(drift); invalidateSelf();
    }

    @Override public boolean setVisible(boolean visible, boolean restart) {
        if (!visible) stopIntro();
        return super.setVisible(visible, restart);
    }

    /**
     * Uses the full bounds rather than the inset rect, so outline clipping and shadow follow the
     * outer edge.
     */
    @Override public void getOutline(Outline outline) { outline.setRoundRect(getBounds(), radius); }
    @Override public void setAlpha(int alpha) { layer.setAlpha(alpha); invalidateSelf(); }
    @Override public int getAlpha() { return layer.getAlpha(); }
    @Override public void setColorFilter(ColorFilter filter) { layer.setColorFilter(filter); invalidateSelf(); }
    @Override public ColorFilter getColorFilter() { return layer.getColorFilter(); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
