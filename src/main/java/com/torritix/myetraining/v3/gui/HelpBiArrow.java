package com.torritix.myetraining.v3.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.torritix.myetraining.R;

/**
 * View simulates a connection between two views: a line with an arrow at each end.
 */
public class HelpBiArrow extends View {
    /**
     * Reset and reconfigured at the start of every onDraw, so no paint state carries over between
     * draws.
     */
    private final Paint paint;

    // xml params. Default value is horizontal
    private final int orientation;

    // view size and arrow length
    private float height;
    private float width;
    /**
     * Length of each arrow leg in pixels, recomputed from ARROW_LEGTH_DIP on every horizontal or
     * vertical draw.
     */
    private float radius;

    // line angle
    private double angle;

    // draw params
    private PointF start;
    /**
     * start and end are shared scratch points. The arrow helpers overwrite one of them, so after a
     * draw they hold the last arrow leg, not the main line.
     */
    private PointF end;

    // orientation values
    private static final int ORIENTATION_VERTICAL = 1;
    private static final int ORIENTATION_HORIZONTAL = 0;
    // 30 degrees
    private static final int ANGLE_DEG = 30;
    /**
     * Stroke width and leg length are in dip and converted with the display density, e.g. 15 dip
     * at density 2.0 gives a 30 px leg.
     */
    private static final int LINE_WIDTH_DIP = 1;
    // 15 dip
    private static final int ARROW_LEGTH_DIP = 15;

    // indexes used in array of padding
    private static final int TOP    = 0;
    private static final int LEFT   = 1;
    private static final int BOTTOM = 2;
    private static final int RIGHT  = 3;

    public HelpBiArrow(final Context context) {
        super(context);

        this.paint = new Paint();
        this.start = new PointF();
        this.end = new PointF();
        this.orientation = ORIENTATION_HORIZONTAL;
    }


    public HelpBiArrow(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        this.paint = new Paint();
        this.start = new PointF();
        this.end = new PointF();

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HelpBiArrow);
        // Index 0 is the first attribute of the HelpBiArrow styleable. Only the value 1 selects
        // vertical drawing; any other value falls through to horizontal.
        this.orientation = a.getInt(0, ORIENTATION_HORIZONTAL);
        a.recycle();
    }

    public HelpBiArrow(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        this.paint = new Paint();
        this.start = new PointF();
        this.end = new PointF();

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HelpBiArrow, defStyle, 0);

        this.orientation = a.getInt(0, ORIENTATION_HORIZONTAL);

        a.recycle();
    }


    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        this.width  = getWidth();
        this.height = getHeight();

        this.paint.reset();
        this.paint.setColor(Color.WHITE);
        this.paint.setAntiAlias(true);

        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        this.paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, LINE_WIDTH_DIP, metrics));

        if (this.orientation == ORIENTATION_VERTICAL)
            drawVertical(canvas, metrics);
        else
            drawHorizontal(canvas, metrics);

    }

    private void drawHorizontal(final Canvas canvas, final DisplayMetrics metrics) {
        this.radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ARROW_LEGTH_DIP, metrics);
        // leftArrow and rightArrow read this field, and drawVertical leaves it at 60 degrees, so
        // it is set on each horizontal draw.
        this.angle = Math.toRadians(ANGLE_DEG);
        // The arrow's y is the centre of the padded height, e.g. height 40, top 4,
        // bottom 8 gives y 18. The left tip sits at the left padding edge.
        float[] padding = { getPaddingTop(), getPaddingLeft(), getPaddingBottom(), getPaddingRight() };

        // <- arrow
        this.start.set(padding[LEFT], padding[TOP] + (this.height - padding[TOP] - padding[BOTTOM]) * 0.5f);
        // leftArrow overwrites end but keeps start, so end is set only after it.
        leftArrow(canvas);

        // line and -> arrow
        this.end.set(this.width - padding[RIGHT], this.start.y);
        canvas.drawLine(this.start.x, this.start.y, this.end.x, this.end.y, this.paint);
        // rightArrow overwrites start, so the main line is drawn before it.
        rightArrow(canvas);
    }

    /**
     * Expects end at the right tip. Each leg runs back left from the tip at plus and minus the
     * angle: a 30 px leg at 30 degrees gives offsets of about 26 px in x and 15 px in y.
     */
    private void rightArrow(Canvas canvas) {
        // 1st line of -> arrow
        this.start.set(
                this.end.x - this.radius * (float) Math.cos(this.angle),
                this.end.y - this.radius * (float) Math.sin(this.angle)
        );
        canvas.drawLine(this.start.x, this.start.y, this.end.x, this.end.y, this.paint);
        // 2nd line of -> arrow
        this.start.set(
                this.end.x - this.radius * (float) Math.cos(-this.angle),
                this.end.y - this.radius * (float) Math.sin(-this.angle)
        );
        canvas.drawLine(this.start.x, this.start.y, this.end.x, this.end.y, this.paint);
    }

    /**
     * Expects start at the left tip. The legs run to the right, mirroring rightArrow; screen y
     * grows downward, so subtracting the sine puts the first leg above the line.
     */
    private void leftArrow(Canvas canvas) {
        // 1st line of <- arrow
        this.end.set(
                this.start.x + this.radius * (float) Math.cos(this.angle),
                this.start.y - this.radius * (float) Math.sin(this.angle)
        );
        canvas.drawLine(this.start.x, this.start.y, this.end.x, this.end.y, this.paint);
        // 2nd line of <- arrow
        this.end.set(
                this.start.x + this.radius * (float) Math.cos(-this.angle),
                this.start.y - this.radius * (float) Math.sin(-this.angle)
        );
        canvas.drawLine(this.start.x, this.start.y, this.end.x, this.end.y, this.paint);
    }

    private void drawVertical(Canvas canvas, DisplayMetrics metrics) {
        // The angle is not set here; topArrow and bottomArrow each set their own.
        this.radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ARROW_LEGTH_DIP, metrics);
        float[] padding = { getPaddingTop(), getPaddingLeft(), getPaddingBottom(), getPaddingRight() };

        // ^ line
        this.start.set(padding[LEFT] + (this.width - padding[LEFT] - padding[RIGHT]) * 0.5f, padding[TOP]);
        // The x is the centre of the padded width. topArrow changes only end, so start.x
        // is still the line's x when end is set below.
        topArrow(canvas);
        // v line
        this.end.set(start.x, this.height - padding[BOTTOM]);
        canvas.drawLine(this.start.x, this.start.y, this.end.x, this.end.y, this.paint);
        // bottomArrow overwrites start, so the line is drawn first.
        bottomArrow(canvas);
    }

    /**
     * assume that start preset at top of vertical line
     */
    private void topArrow(Canvas canvas) {
        // 1st line of arrow
        this.angle = Math.toRadians(-120);
        // With y subtracted, -120 and -60 degrees send the legs down-left and down-right, each 30
        // degrees off the vertical. A 30 px leg moves 15 px in x and about 26 px in y.
        this.end.set(
                this.start.x + this.radius * (float) Math.cos(this.angle),
                this.start.y - this.radius * (float) Math.sin(this.angle)
        );
        canvas.drawLine(this.start.x, this.start.y, this.end.x, this.end.y, this.paint);

        // 2nd line of arrow
        this.angle = Math.toRadians(-60);
        this.end.set(
                this.start.x + this.radius * (float) Math.cos(this.angle),
                this.start.y - this.radius * (float) Math.sin(this.angle)
        );
        canvas.drawLine(this.start.x, this.start.y, this.end.x, this.end.y, this.paint);
    }

    /**
     * assume that end preset at the bottom of vertical line
     */
    private void bottomArrow(Canvas canvas) {
        // 1st line of v arrow
        this.angle = Math.toRadians(120);
        // Legs are taken back from the tip at end. 120 and 60 degrees put them up-right and
        // up-left, mirroring topArrow.
        this.start.set(
                this.end.x - this.radius * (float) Math.cos(this.angle),
                this.end.y - this.radius * (float) Math.sin(this.angle)
        );
        canvas.drawLine(this.start.x, this.start.y, this.end.x, this.end.y, this.paint);

        // 2nd line of v arrow
        this.angle = Math.toRadians(60);
        this.start.set(
                this.end.x - this.radius * (float) Math.cos(this.angle),
                this.end.y - this.radius * (float) Math.sin(this.angle)
        );
        canvas.drawLine(this.start.x, this.start.y, this.end.x, this.end.y, this.paint);
    }
}
