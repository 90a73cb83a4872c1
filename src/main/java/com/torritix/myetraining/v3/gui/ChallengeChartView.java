/*
 * Draws a doughnut chart of challenge results, clockwise from the top: won in green, lost in red
 * and refused in yellow. onDraw turns the counts into fractions of a full turn and calls drawSlice
 * once per category. drawSlice builds each ring segment and advances two shared angle fields, so
 * the next slice starts where the last one ended. The ring thickness comes from a dimension read
 * in onMeasure, so drawing relies on measurement having run first.
 */
package com.torritix.myetraining.v3.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.ChallengeStatistics;

public class ChallengeChartView extends View {

    private final Paint paint = new Paint();
    private final RectF rectf = new RectF();
    private final PointF center = new PointF();

    /**
     * Start of the next slice in mathematical degrees (counterclockwise, y up), used to place the
     * path's first point.
     */
    private float angle;
    /**
     * The same position in Canvas degrees (clockwise, y down), used by arcTo; 90 there equals -90
     * here, and both point straight up.
     */
    private float angleGraphics;
    private float doughnutWidth;
    private float innerRadius;
    private float radius;

    private ChallengeStatistics stats;
    private final Path path = new Path();

    public ChallengeChartView(Context context) {
        super(context);
        setup();
    }


    public ChallengeChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }


    public ChallengeChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }


    private void setup() {

        // Sample counts appear only in the layout editor preview, so the chart is visible there
        // without real data.
        if (isInEditMode()) {
            stats = new ChallengeStatistics();
            stats.setWon(145);
            stats.setLost(60);
            stats.setRefused(40);
        }
    }


    public void setData(ChallengeStatistics stats) {
        this.stats = stats;
        invalidate();
    }




    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        center.x = getWidth() / 2f;
        center.y = getHeight() / 2f;

        // The radius is 40% of the width, for example 200 px in a 500 px wide view; the height is
        // not considered.
        radius = getWidth() / 2.5f;
        innerRadius = radius - doughnutWidth;

        // Reset on every draw because drawSlice advances both angles.
        angleGraphics = -90f;
        angle = 90f;

        if (stats == null)
            return;

        // With 145 won, 60 lost and 40 refused, the denominator is 245, won is 0.592 (213.1°) and
        // lost is 0.245 (88.2°).
        float denominator = stats.getLost() + stats.getWon() + stats.getRefused();

        float wonAngle = 0f;
        float lostAngle = 0f;
        float refusedAngle = 0f;

        if (denominator != 0f)
            wonAngle = stats.getWon() / denominator;

        drawSlice(wonAngle * 360f, getResources().getColor(R.color.gps_tracking_enabled_green), canvas);

        if (denominator != 0f)
            lostAngle = stats.getLost() / denominator;

        drawSlice(lostAngle * 360f, getResources().getColor(R.color.met_red), canvas);

        // Refused takes the remainder, here 0.163 (58.8°), so the three slices fill a full turn;
        // with all counts zero this is 1 and the ring is entirely yellow.
        refusedAngle = 1f - lostAngle - wonAngle;

        drawSlice(refusedAngle * 360f, Color.YELLOW, canvas);

    }


    private void drawSlice(float degrees, int color, Canvas canvas) {
        path.reset();

        // y is subtracted because screen y grows downward; with angle 90 this point is the top of
        // the outer circle, where the first arc begins.
        path.moveTo(center.x + radius * (float) Math.cos((float) Math.toRadians(angle)), center.y - radius * (float) Math.sin((float) Math.toRadians(angle)));
        rectf.set(center.x - radius, center.y - radius, center.x + radius, center.y + radius);
        path.arcTo(rectf, angleGraphics, degrees);
        rectf.set(center.x - innerRadius, center.y - innerRadius, center.x + innerRadius, center.y + innerRadius);
        // Runs back along the inner circle from the slice's end to its start, so closing the path
        // joins the inner and outer edges into one ring segment.
        path.arcTo(rectf, angleGraphics + degrees, -degrees);

        path.close();

        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);

        canvas.drawPath(path, paint);
        // Moves both trackers past this slice, each in its own direction, so they keep pointing at
        // the same spot.
        angle -= degrees;
        angleGraphics += degrees;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        doughnutWidth = getResources().getDimension(R.dimen.challenge_doughnut_width);

    }
}
