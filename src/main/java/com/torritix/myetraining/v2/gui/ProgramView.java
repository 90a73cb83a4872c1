/*
 * Draws a program as adjacent bars, one per segment. Each bar's width is its share of the view by
 * duration or distance, and its height runs from a zero line to its power or slope. The setters
 * only store state and call invalidate, and onDraw recomputes the scale from the copied segment
 * list on every pass.
 */
package com.torritix.myetraining.v2.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.torritix.myetraining.entities.Program;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the profile of a program: one bar per segment, as wide as its duration (or distance) and
 * as high as its power (or slope), with the active segment highlighted.
 */
public class ProgramView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Program.Segment> segments = new ArrayList<>();
    private int programType;
    /**
     * -1 highlights no segment; an index outside the list has the same effect.
     */
    private int activeSegmentIndex = -1;

    public ProgramView(Context context) {
        super(context);
    }

    public ProgramView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgramView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setProgramType(int programType) {
        this.programType = programType;
        invalidate();
    }

    public void displayProgram(List<Program.Segment> program) {
        segments.clear();
        // The list is copied into segments; a null program clears the view.
        if (program != null) {
            segments.addAll(program);
        }
        invalidate();
    }

    public void setActiveSegmentIndex(int index) {
        activeSegmentIndex = index;
        invalidate();
    }

    // Types 1, 2 and 4 run by distance; 2, 3 and 4 are drawn by slope.
    private boolean isDistanceMode() {
        return programType == 1 || programType == 2 || programType == 4;
    }

    private boolean isSlopeMode() {
        return programType == 2 || programType == 3 || programType == 4;
    }

    private double lengthOf(Program.Segment segment) {
        return isDistanceMode() ? segment.getDistance() : segment.getDuration();
    }

    private double valueOf(Program.Segment segment) {
        return isSlopeMode() ? segment.getSlope() : segment.getPower();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Min and max start at 0, so the zero line always lies inside the range: powers 100 and
        // 200 scale from 0 to 200.
        double totalLength = 0, minValue = 0, maxValue = 0;
        for (Program.Segment segment : segments) {
            totalLength += lengthOf(segment);
            minValue = Math.min(minValue, valueOf(segment));
            maxValue = Math.max(maxValue, valueOf(segment));
        }
        // Nothing is drawn for an empty list, a zero total length or values that are all zero.
        if (totalLength <= 0 || maxValue - minValue <= 0) {
            return;
        }
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // With max 10, min -5 and height 150, the zero line sits 100 pixels below the top padding.
        float zeroY = getPaddingTop() + (float) (maxValue / (maxValue - minValue)) * height;
        double position = 0;
        for (int i = 0; i < segments.size(); i++) {
            Program.Segment segment = segments.get(i);
            // Edges come from the running total: lengths 60, 30 and 10 over a width of 200 give
            // bars 0-120, 120-180 and 180-200 from the left padding.
            float left = getPaddingLeft() + (float) (position / totalLength) * width;
            position += lengthOf(segment);
            float right = getPaddingLeft() + (float) (position / totalLength) * width;
            float top = getPaddingTop() + (float) ((maxValue - valueOf(segment)) / (maxValue - minValue)) * height;
            paint.setColor(i == activeSegmentIndex ? Color.YELLOW : Color.RED);
            // Ordering top and zeroY lets negative slopes draw downward from the zero line.
            canvas.drawRect(left, Math.min(top, zeroY), right, Math.max(top, zeroY), paint);
        }
    }
}
