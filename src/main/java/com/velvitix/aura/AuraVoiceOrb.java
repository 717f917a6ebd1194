/*
 * Draws a decorative circular orb with five vertical bars and plays a short settle-in when
 * attached to a window. onSizeChanged() sizes the orb and builds every shader around the origin,
 * and onDraw() translates the canvas to the view center, so shader and drawing coordinates share
 * one centered space. A single progress value driven from 0 to 1 controls lift, scale, tilt,
 * gradient drift, highlight angle and bar height; finishIntro() snaps it to 1 when the view is
 * detached, hidden or motion is turned off. The view is excluded from accessibility.
 */
package com.velvitix.aura;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/** A glossy orb with a short waveform that settles in when attached. */
public final class AuraVoiceOrb extends View {
    /**
     * Shaders for these paints are built in onSizeChanged(); wave has none and stays solid white.
     */
    private final Paint body = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint light = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint wave = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint glaze = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();
    private final Matrix gradientDrift = new Matrix();
    /**
     * 1 is the resting look; values below 1 mean the intro is still running.
     */
    private float progress = 1f;
    /**
     * Orb radius in pixels; zero or less makes onDraw() skip everything.
     */
    private float radius;
    private ValueAnimator intro;

    public AuraVoiceOrb(Context context) {
        super(context);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        rim.setStyle(Paint.Style.STROKE);
        rim.setStrokeWidth(AuraUi.dp(context, 1));
        rim.setColor(0xDDFFFFFF);
        light.setStyle(Paint.Style.STROKE);
        light.setStrokeCap(Paint.Cap.ROUND);
        light.setStrokeWidth(AuraUi.dp(context, 3));
        wave.setColor(Color.WHITE);
        wave.setStrokeCap(Paint.Cap.ROUND);
        wave.setStrokeWidth(AuraUi.dp(context, 4));
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // Uses 36% of the shorter side, so a 300 by 200 view gives 72px.
        radius = Math.min(width, height) * 0.36f;
        if (radius <= 0) return;
        // Gradient centers sit up and left of the origin, which onDraw() places at the view
        // center, so the glossy spots land on the orb's upper left.
        body.setShader(new RadialGradient(-radius * 0.38f, -radius * 0.48f, radius * 1.8f,
                new int[]{BrandTheme.OVERLAY_ACCENT,
                        AuraUi.blend(AuraUi.PRIMARY, BrandTheme.OVERLAY_ACCENT, 0.58f), AuraUi.PRIMARY,
                        BrandTheme.PRIMARY_PRESSED, AuraUi.blend(BrandTheme.PRIMARY_PRESSED, AuraUi.INK, 0.35f)},
                new float[]{0f, 0.22f, 0.58f, 0.82f, 1f}, Shader.TileMode.CLAMP));
        rim.setShader(new LinearGradient(-radius, -radius, radius, radius,
                new int[]{0xFFFFFFFF, 0xB0FFFFFF, 0x3072D6D2, 0xC0FFFFFF},
                new float[]{0f, 0.25f, 0.7f, 1f}, Shader.TileMode.CLAMP));
        glaze.setShader(new RadialGradient(-radius * 0.42f, -radius * 0.6f, radius * 1.3f,
                new int[]{0x90FFFFFF, 0x18FFFFFF, 0x00FFFFFF},
                new float[]{0f, 0.4f, 1f}, Shader.TileMode.CLAMP));
        light.setShader(new LinearGradient(-radius, 0f, radius, 0f,
                new int[]{0x00FFFFFF, 0xEEFFFFFF, 0x00FFFFFF}, null, Shader.TileMode.CLAMP));
        shadow.setShader(new RadialGradient(0f, 0f, radius, new int[]{0x2009747A, 0x00000000},
                null, Shader.TileMode.CLAMP));
        // The highlight arc follows a circle at 78% of the orb radius.
        arc.set(-radius * 0.78f, -radius * 0.78f, radius * 0.78f, radius * 0.78f);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resets to rest first, so with motion disabled the orb is drawn fully settled and no
        // animator is created.
        progress = 1.0f;
        // Respect the platform's per-app and global motion controls.
        if (!AuraUi.motionEnabled(getContext())) return;
        progress = 0.0f;
        intro = ValueAnimator.ofFloat(0f, 1f);
        intro.setDuration(650);
        intro.setInterpolator(new DecelerateInterpolator(1.6f));
        intro.addUpdateListener(animation -> {
            // Checks visibility and motion settings on each frame, ending the intro at once if
            // either stops allowing it.
            if (!isShown() || !AuraUi.motionEnabled(getContext())) {
                finishIntro();
                return;
            }
            progress = (Float) animation.getAnimatedValue();
            invalidate();
        });
        intro.start();
    }

    private void finishIntro() {
        // Nulling the reference means that when detach and visibility changes both call this, only
        // the first call cancels anything.
        if (intro != null) {
            intro.cancel();
            intro = null;
        }
        progress = 1.0f;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        finishIntro();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility != VISIBLE) finishIntro();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (radius <= 0) return;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        int shadowState = canvas.save();
        // The shadow is an ellipse squashed to 22% height just below the orb, drawn outside the
        // lifted and scaled layer so it stays still.
        canvas.translate(cx, cy + radius * 1.03f);
        canvas.scale(1f, 0.22f);
        canvas.drawCircle(0, 0, radius * 0.95f, shadow);
        canvas.restoreToCount(shadowState);

        int state = canvas.save();
        // Follows sin(progress times pi): zero at start and end and peaking at 5dp when progress
        // is 0.5, so the orb rises and then settles.
        float lift = AuraUi.dp(getContext(), 5) * (float) Math.sin(progress * Math.PI);
        canvas.translate(cx, cy - lift);
        // Scale grows from 0.97 to 1 and the tilt eases from -2 degrees to 0 as progress reaches
        // 1.
        float scale = 0.97f + 0.03f * progress;
        canvas.scale(scale, scale);
        canvas.rotate(-2f * (1f - progress));
        // At the start the body gradient is shifted right by 32% of the radius and up by 18%,
        // drifting back to no offset.
        gradientDrift.setTranslate(radius * 0.32f * (1f - progress),
                -radius * 0.18f * (1f - progress));
        body.getShader().setLocalMatrix(gradientDrift);
        canvas.drawCircle(0, 0, radius, body);
        canvas.drawCircle(0, 0, radius, glaze);
        // Two rim strokes, 0.5dp and 3dp inside the edge, give a double outline.
        canvas.drawCircle(0, 0, radius - AuraUi.dp(getContext(), 0.5f), rim);
        canvas.drawCircle(0, 0, radius - AuraUi.dp(getContext(), 3), rim);
        // The 72-degree highlight starts at 204 degrees and rotates to 248 as progress reaches 1.
        canvas.drawArc(arc, 204 + 44 * progress, 72, false, light);

        float gap = radius * 0.25f;
        for (int index = 0; index < 5; index++) {
            // Bars mirror around the center: index 2 reaches 42% of the radius, 1 and 3 reach 27%,
            // 0 and 4 reach 13%, spaced a quarter radius apart, and heights grow from 80% to full
            // during the intro.
            float height = radius * (index == 2 ? 0.42f : index == 1 || index == 3 ? 0.27f : 0.13f);
            height *= 0.8f + 0.2f * progress;
            canvas.drawLine((index - 2) * gap, -height, (index - 2) * gap, height, wave);
        }
        canvas.restoreToCount(state);
    }
}
