/*
 * Draws one stroked line icon, picked by name, on a 24-unit grid that is scaled to the view's
 * shorter side and centered in it. Each case builds its shape from lines, open point-list
 * polylines, arcs, rounded rects and circles with one shared pen, and any unrecognized name falls
 * through to the wave glyph. The view defaults to 24 dp square and is hidden from accessibility,
 * so any label has to come from elsewhere.
 */
package com.velvitix.aura;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public final class AuraIcons extends View {
    /**
     * Shared by every glyph; stroke width is in grid units, so lines thicken as the view grows.
     */
    private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Fixed for the life of the view and must be non-null, since switching on a null String throws
     * NullPointerException.
     */
    private final String name;

    public AuraIcons(Context context, String name, int color) {
        super(context);
        this.name = name;
        pen.setColor(color);
        pen.setStrokeWidth(1.8f);
        pen.setStrokeCap(Paint.Cap.ROUND);
        pen.setStrokeJoin(Paint.Join.ROUND);
        pen.setStyle(Paint.Style.STROKE);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Has no lasting effect on the company glyph, which resets the pen to the brand primary on
     * every draw.
     */
    public void setColor(int color) { pen.setColor(color); invalidate(); }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = AuraUi.dp(getContext(), 24);
        // resolveSize keeps 24 dp when the spec allows it, takes an exact size as given, and caps
        // at an at-most limit.
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    private void line(Canvas canvas, float x1, float y1, float x2, float y2) {
        canvas.drawLine(x1, y1, x2, y2, pen);
    }

    /**
     * Joins x,y pairs in order without closing the shape; it needs at least one pair and an even
     * count, or indexing runs past the array. A new Path is allocated per call.
     */
    private void path(Canvas canvas, float... points) {
        Path path = new Path();
        path.moveTo(points[0], points[1]);
        for (int index = 2; index < points.length; index += 2) path.lineTo(points[index], points[index + 1]);
        canvas.drawPath(path, pen);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Example: a 48 x 32 view gives side 32, a shift of (8, 0) and a scale of 4/3, so the
        // 1.8-unit stroke renders about 2.4 px wide.
        float side = Math.min(getWidth(), getHeight());
        canvas.translate((getWidth() - side) / 2, (getHeight() - side) / 2);
        canvas.scale(side / 24f, side / 24f);
        switch (name) {
            // Unknown names land here too. The 2.5-unit width stays on the pen, but since the name
            // never changes it only ever affects this view's wave.
            case "wave": default:
                pen.setStrokeWidth(2.5f);
                line(canvas, 4, 9, 4, 15); line(canvas, 8, 5, 8, 19); line(canvas, 12, 2, 12, 22);
                line(canvas, 16, 6, 16, 18); line(canvas, 20, 9, 20, 15); break;
            case "home": path(canvas, 3, 10, 12, 3, 21, 10); path(canvas, 5, 9, 5, 21, 10, 21,
                    10, 15, 14, 15, 14, 21, 19, 21, 19, 9); break;
            case "style": path(canvas, 3, 6, 15, 6); line(canvas, 9, 6, 9, 20);
                line(canvas, 16, 11, 22, 11); line(canvas, 19, 11, 19, 20); break;
            case "dictionary": canvas.drawRoundRect(4, 3, 20, 21, 3, 3, pen);
                line(canvas, 8, 3, 8, 21); line(canvas, 12, 8, 17, 8); line(canvas, 12, 12, 16, 12); break;
            case "snippets": canvas.drawRoundRect(3, 3, 17, 17, 3, 3, pen);
                path(canvas, 8, 21, 18, 21, 21, 18, 21, 8); line(canvas, 7, 8, 13, 8);
                line(canvas, 7, 12, 11, 12); break;
            case "menu": line(canvas, 4, 6, 20, 6); line(canvas, 4, 12, 20, 12);
                line(canvas, 4, 18, 15, 18); break;
            case "plus": line(canvas, 12, 5, 12, 19); line(canvas, 5, 12, 19, 12); break;
            case "search": canvas.drawCircle(10.5f, 10.5f, 6.5f, pen);
                line(canvas, 15.5f, 15.5f, 21, 21); break;
            case "tick": path(canvas, 5, 12, 10, 17, 20, 7); break;
            case "back": path(canvas, 14, 5, 7, 12, 14, 19); line(canvas, 7, 12, 21, 12); break;
            case "arrow": path(canvas, 14, 5, 21, 12, 14, 19); line(canvas, 3, 12, 21, 12); break;
            case "chevron": path(canvas, 9, 6, 15, 12, 9, 18); break;
            case "close": line(canvas, 6, 6, 18, 18); line(canvas, 6, 18, 18, 6); break;
            // The arc's oval runs past the bottom of the grid, but only the 160-degree upper sweep
            // is drawn, which stays inside it.
            case "account": canvas.drawCircle(12, 8, 4, pen); canvas.drawArc(4, 14, 20, 28, 190, 160, false, pen); break;
            // The first point is repeated at the end because path never closes on its own.
            case "settings": path(canvas, 9, 3, 15, 3, 16, 6, 19, 7, 21, 12, 19, 17, 16, 18,
                    15, 21, 9, 21, 8, 18, 5, 17, 3, 12, 5, 7, 8, 6, 9, 3);
                canvas.drawCircle(12, 12, 3, pen); break;
            // Both share one outlined box with a tail at the lower left; report adds a bar and
            // dot, feedback two text lines.
            case "feedback": case "report":
                path(canvas, 4, 4, 20, 4, 20, 17, 10, 17, 5, 21, 5, 17, 4, 17, 4, 4);
                // drawPoint with the round cap renders a dot as wide as the stroke.
                if (name.equals("report")) { line(canvas, 12, 8, 12, 11); canvas.drawPoint(12, 14, pen); }
                else { line(canvas, 8, 9, 16, 9); line(canvas, 8, 13, 14, 13); } break;
            case "mic": canvas.drawRoundRect(9, 3, 15, 14, 3, 3, pen);
                canvas.drawArc(6, 8, 18, 20, 0, 180, false, pen); line(canvas, 12, 20, 12, 22);
                line(canvas, 9, 22, 15, 22); break;
            // history and restore differ only in the arc sweep, 290 versus 285 degrees, and where
            // the second hand line starts.
            case "history": canvas.drawArc(4, 4, 21, 21, -90, 290, false, pen);
                path(canvas, 3, 5, 3, 10, 8, 10); path(canvas, 12, 7, 12, 12, 16, 14); break;
            case "bubble": canvas.drawRoundRect(3, 4, 21, 18, 5, 5, pen);
                path(canvas, 8, 18, 8, 21, 12, 18); line(canvas, 8, 11, 16, 11); break;
            case "restore": canvas.drawArc(4, 4, 21, 21, -90, 285, false, pen);
                path(canvas, 3, 5, 3, 10, 8, 10); path(canvas, 12, 8, 12, 12, 16, 14); break;
            case "library": canvas.drawRoundRect(4, 4, 18, 19, 2, 2, pen);
                path(canvas, 8, 22, 20, 22, 20, 8); line(canvas, 8, 9, 14, 9); line(canvas, 8, 13, 14, 13); break;
            case "shield": path(canvas, 12, 2, 21, 6, 20, 14, 17, 19, 12, 22, 7, 19, 4, 14, 3, 6, 12, 2);
                path(canvas, 8, 12, 11, 15, 16, 9); break;
            case "copy": canvas.drawRoundRect(8, 8, 21, 21, 2, 2, pen);
                path(canvas, 16, 4, 16, 3, 3, 3, 3, 16, 4, 16); break;
            case "share": path(canvas, 12, 15, 12, 3, 7, 8); path(canvas, 12, 3, 17, 8);
                path(canvas, 5, 12, 5, 21, 19, 21, 19, 12); break;
            case "language": canvas.drawCircle(12, 12, 9, pen);
                canvas.drawOval(8, 3, 16, 21, pen); line(canvas, 3, 12, 21, 12); break;
            case "check_circle": canvas.drawCircle(12, 12, 9, pen);
                path(canvas, 7, 12, 10, 15, 17, 8); break;
            case "info": canvas.drawCircle(12, 12, 9, pen); line(canvas, 12, 11, 12, 17);
                canvas.drawPoint(12, 7, pen); break;
            // Unlike the other glyphs this forces the brand color and a 1-unit stroke for the
            // frame, then switches to FILL for the polygon; these pen changes stay on this view.
            case "company": pen.setColor(BrandTheme.PRIMARY); pen.setStyle(Paint.Style.STROKE);
                pen.setStrokeWidth(1f); canvas.drawRect(1, 1, 23, 23, pen);
                pen.setStyle(Paint.Style.FILL); path(canvas, 4, 3, 20, 3, 20, 8, 10, 8,
                        10, 10, 18, 10, 18, 15, 10, 15, 10, 21, 4, 21, 4, 3); break;
        }
        // Pairs with the save above, undoing the translate and scale.
        canvas.restore();
    }
}
