/*
 * Draws a progress ring: a full circle in the inside colour as the track, an arc in the outside
 * colour sweeping the finished share of maxProgress, and the whole percentage centred as text. The
 * constructor reads every look from XML attributes, with defaults scaled to the screen's density.
 * Each setter stores its value and calls invalidate, so onDraw runs again with it. onDraw reuses
 * one Paint, switching it from stroke to fill before the text.
 */
package com.dravoro.app.dreye.quiz.enterprise;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Circular progress ring with the percentage written in its centre, styled by the
 * CustomCircleProgressBar attributes.
 */
public class MyProgressView extends View {

    private int outsideColor;
    private float outsideRadius;
    private int insideColor;
    private int progressTextColor;
    private float progressTextSize;
    private float progressWidth;
    private int maxProgress;
    private int progress;
    /**
     * Read from XML with default 3; onDraw turns it into the arc's start angle.
     */
    private int direction;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MyProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomCircleProgressBar);
        outsideColor = a.getColor(R.styleable.CustomCircleProgressBar_outside_color, 0xFF4CAF50);
        // getDimension returns pixels, so the 50 dp default is converted with dp2px to match.
        outsideRadius = a.getDimension(R.styleable.CustomCircleProgressBar_outside_radius, DensityUtil.dp2px(context, 50f));
        insideColor = a.getColor(R.styleable.CustomCircleProgressBar_inside_color, 0xFFDDDDDD);
        progressTextColor = a.getColor(R.styleable.CustomCircleProgressBar_progress_text_color, 0xFF4CAF50);
        progressTextSize = a.getDimension(R.styleable.CustomCircleProgressBar_progress_text_size, DensityUtil.dp2px(context, 16f));
        progressWidth = a.getDimension(R.styleable.CustomCircleProgressBar_progress_width, DensityUtil.dp2px(context, 8f));
        maxProgress = a.getInt(R.styleable.CustomCircleProgressBar_max_progress, 100);
        progress = a.getInt(R.styleable.CustomCircleProgressBar_progress, 0);
        direction = a.getInt(R.styleable.CustomCircleProgressBar_direction, 3);
        // The TypedArray must be recycled once every attribute has been read and must not be used
        // after.
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Keeps the whole stroke inside the view, since the stroke is centred on the circle's
        // path. For a 200×120 px view with an 16 px width: min(100, 60) − 8 = 52, so a 150 px
        // outsideRadius is cut to 52.
        float radius = Math.min(outsideRadius, Math.min(cx, cy) - progressWidth / 2);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(progressWidth);
        paint.setColor(insideColor);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setColor(outsideColor);
        // The oval bounds the same circle as the track, so the arc lies on it. drawArc sweeps 360
        // × progress / maxProgress degrees: 25 of 100 gives 90. It starts at 180 + 90 × direction,
        // so the default 3 gives 450, which is 90 degrees.
        RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        // direction: 0 left, 1 top, 2 right, 3 bottom as the start of the arc
        canvas.drawArc(oval, 180 + 90 * direction, 360f * progress / maxProgress, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(progressTextColor);
        paint.setTextSize(progressTextSize);
        paint.setTextAlign(Paint.Align.CENTER);
        // ascent is negative, so subtracting half of descent + ascent moves the baseline down to
        // centre the glyphs. With ascent −15 and descent 4, the baseline lands 5.5 px below cy.
        canvas.drawText(getProgressText(), cx, cy - (paint.descent() + paint.ascent()) / 2, paint);
    }

    String getProgressText() {
        // Multiplies before the integer division, so 1 of 3 gives 33%; dividing first would give
        // 0.
        return progress * 100 / maxProgress + "%";
    }

    public void setProgress(int progress) {
        // Clamps to 0..maxProgress, so 150 with a max of 100 draws a full ring and shows 100%.
        this.progress = Math.max(0, Math.min(progress, maxProgress));
        invalidate();
    }

    public void setOutsideColor(int outsideColor) {
        this.outsideColor = outsideColor;
        invalidate();
    }

    public void setProgressTextColor(int progressTextColor) {
        this.progressTextColor = progressTextColor;
        invalidate();
    }
}
