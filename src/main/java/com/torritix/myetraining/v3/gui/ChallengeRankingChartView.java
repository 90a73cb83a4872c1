/*
 * Draws a full pie chart of a user's ranking, clockwise from the top: won in green, then lost in
 * red. onDraw computes the won share and hands each slice to drawSlice, which builds a wedge from
 * the center and advances the shared start angle.
 */
package com.torritix.myetraining.v3.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.UserRanking;

public class ChallengeRankingChartView extends View {

    private final Paint paint = new Paint();
    private final RectF rectf = new RectF();
    private final PointF center = new PointF();

    /**
     * Canvas degrees (clockwise from the positive x axis); -90 is straight up.
     */
    private float angleGraphics;
    private float radius;

    private UserRanking ranking;
    private final Path path = new Path();

    public ChallengeRankingChartView(Context context) {
        super(context);
        setup();
    }


    public ChallengeRankingChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }


    public ChallengeRankingChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }


    private void setup() {

        // Sample data used only in the layout editor preview.
        if (isInEditMode()) {
            ranking = new UserRanking();
            ranking.setWon(145);
            ranking.setLost(60);
        }
    }


    public void setData(UserRanking ranking) {
        this.ranking = ranking;
        invalidate();
    }




    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        center.x = getWidth() / 2f;
        center.y = getHeight() / 2f;

        // The radius is 40% of the width, whatever the height.
        radius = getWidth() / 2.5f;

        angleGraphics = -90f;

        if (ranking == null)
            return;

        // With 145 won and 60 lost, the denominator is 205 and won is 0.707, which gives a 254.6°
        // green wedge.
        float denominator = ranking.getLost() + ranking.getWon();

        float wonAngle = 0f;
        float lostAngle = 0f;

        if (denominator != 0f)
            wonAngle = ranking.getWon() / denominator;

        drawSlice(wonAngle * 360f, getResources().getColor(R.color.gps_tracking_enabled_green), canvas);

        // Lost is the remainder (105.4° in the example), so the two wedges together fill the
        // circle; with no games the circle is entirely red.
        lostAngle = 1f - wonAngle;

        drawSlice(lostAngle * 360f, getResources().getColor(R.color.met_red), canvas);

    }


    private void drawSlice(float degrees, int color, Canvas canvas) {
        path.reset();

        // Starting at the center makes arcTo draw a line out to the arc start, and close returns
        // to the center, which forms a wedge.
        path.moveTo(center.x, center.y);
        rectf.set(center.x - radius, center.y - radius, center.x + radius, center.y + radius);
        path.arcTo(rectf, angleGraphics, degrees);

        path.close();

        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);

        canvas.drawPath(path, paint);
        // The next slice begins where this one ended.
        angleGraphics += degrees;
    }


}
