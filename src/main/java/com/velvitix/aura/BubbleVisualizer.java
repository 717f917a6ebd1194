/*
 * Draws a scrolling twelve-bar level meter from amplitude readings. setLevel pushes each reading
 * onto the right end of a fixed history and, when animators are enabled and the view is attached,
 * starts a 70 ms animation. onDraw uses that animation's progress to blend each bar from its last
 * drawn height to its new target. Detaching the view or calling clear cancels any running
 * animation and empties both arrays.
 */
package com.velvitix.aura;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.Arrays;

/** Small floating-bubble level meter. */
public final class BubbleVisualizer extends View {
  private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * Target bar levels, oldest first, each in 0..1 after the square-root mapping in setLevel.
   */
  private final float[] samples = new float[12];
  /**
   * Per-bar starting points for the current blend; onDraw draws previous + (samples - previous) *
   * progress.
   */
  private final float[] previous = new float[12];
  private ValueAnimator interpolation;
  private float progress = 1f;

  public BubbleVisualizer(Context context) {
    super(context);
    pen.setColor(BrandTheme.TEXT);
    pen.setStrokeCap(Paint.Cap.ROUND);
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
  }

  public void setColor(int color) {
    pen.setColor(color);
    invalidate();
  }

  /**
   * Freezes the heights now on screen into previous before shifting, so a reading that arrives
   * mid-animation continues from what is visible rather than jumping.
   */
  public void setLevel(float level) {
    for (int index = 0; index < samples.length; index++) {
      previous[index] += (samples[index] - previous[index]) * progress;
    }
    if (interpolation != null) {
      interpolation.cancel();
    }
    System.arraycopy(samples, 1, samples, 0, samples.length - 1);
    // Non-finite input becomes 0, and the rest is clamped to 0..1 and square-rooted so quiet input
    // still shows: a level of 0.25 draws as 0.5.
    samples[samples.length - 1] = Float.isFinite(level)
        ? (float) Math.sqrt(Math.max(0f, Math.min(1f, level))) : 0f;
    // Without an animation, progress stays 1, so onDraw draws the new targets at once.
    progress = 1f;
    if (ValueAnimator.areAnimatorsEnabled() && isAttachedToWindow()) {
      progress = 0f;
      interpolation = ValueAnimator.ofFloat(0f, 1f);
      interpolation.setDuration(70);
      interpolation.setInterpolator(new LinearInterpolator());
      interpolation.addUpdateListener(animator -> {
        progress = (float) animator.getAnimatedValue();
        invalidate();
      });
      interpolation.start();
    }
    invalidate();
  }

  /** Removes all captured amplitude from the live and fading waveform in one frame. */
  public void clear() {
    if (interpolation != null) {
      interpolation.cancel();
      interpolation = null;
    }
    progress = 1f;
    Arrays.fill(samples, 0f);
    Arrays.fill(previous, 0f);
    invalidate();
  }

  @Override
  protected void onDetachedFromWindow() {
    clear();
    super.onDetachedFromWindow();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    float step = getWidth() / (float) samples.length;
    // Stroke is half a bar slot, capped at 3dp and never below 1px.
    pen.setStrokeWidth(Math.max(1f, Math.min(AuraUi.dp(getContext(), 3f), step / 2f)));
    float center = getHeight() / 2f;
    for (int index = 0; index < samples.length; index++) {
      float level = previous[index] + (samples[index] - previous[index]) * progress;
      // A full level of 1 spans 68% of the view height, centred vertically.
      float amplitude = level * getHeight() * 0.34f;
      float x = step * (index + 0.5f);
      // A zero-height bar is drawn as a dot, which shows as a round dot with the round cap.
      if (amplitude == 0f) {
        canvas.drawPoint(x, center, pen);
      } else {
        canvas.drawLine(x, center - amplitude, x, center + amplitude, pen);
      }
    }
  }
}
