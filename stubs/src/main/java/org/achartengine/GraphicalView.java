// Stand-in for AChartEngine (not on Maven Central): a view that plainly draws a chart's axes, grid, labels and series.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import org.achartengine.chart.BarChart;
import org.achartengine.chart.LineChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.chart.ScatterChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.Map;

public class GraphicalView extends View {

    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    /** One chart type per series (LineChart.TYPE, ScatterChart.TYPE or BarChart.TYPE). */
    private final String[] types;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String[] types) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
        this.types = types;
    }

    public XYMultipleSeriesDataset getDataset() {
        return dataset;
    }

    public XYMultipleSeriesRenderer getRenderer() {
        return renderer;
    }

    public String getChartType(int seriesIndex) {
        return types[Math.min(seriesIndex, types.length - 1)];
    }

    /**
     * Draws no legend, chart title or zoom buttons, which AChartEngine shows when they are
     * enabled.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int[] m = renderer.getMargins();
        float left = m[1], top = m[0], right = getWidth() - m[3], bottom = getHeight() - m[2];
        if (right <= left || bottom <= top) {
            return;
        }
        canvas.drawColor(renderer.getMarginsColor());

        // The range is used as set on the renderer; AChartEngine works out an unset range from the
        // data.
        double xMin = renderer.getXAxisMin(), xMax = renderer.getXAxisMax();
        double yMin = renderer.getYAxisMin(), yMax = renderer.getYAxisMax();
        double xSpan = xMax - xMin == 0 ? 1 : xMax - xMin;
        double ySpan = yMax - yMin == 0 ? 1 : yMax - yMin;
        float sx = (float) ((right - left) / xSpan), sy = (float) ((bottom - top) / ySpan);

        // grid and numeric labels
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setTextSize(renderer.getLabelsTextSize());
        for (int i = 0; i <= renderer.getXLabels(); i++) {
            float x = left + (right - left) * i / Math.max(1, renderer.getXLabels());
            if (renderer.isShowGrid()) {
                paint.setColor(renderer.getGridColor());
                canvas.drawLine(x, top, x, bottom, paint);
            }
            if (renderer.getXLabels() > 0) {
                paint.setColor(Color.LTGRAY);
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(label(xMin + xSpan * i / renderer.getXLabels()), x, bottom + paint.getTextSize(), paint);
            }
        }
        for (int i = 0; i <= renderer.getYLabels(); i++) {
            float y = bottom - (bottom - top) * i / Math.max(1, renderer.getYLabels());
            if (renderer.isShowGrid()) {
                paint.setColor(renderer.getGridColor());
                canvas.drawLine(left, y, right, y, paint);
            }
            if (renderer.getYLabels() > 0) {
                paint.setColor(Color.LTGRAY);
                paint.setTextAlign(renderer.getYLabelsAlign());
                canvas.drawText(label(yMin + ySpan * i / renderer.getYLabels()), left - renderer.getYLabelsPadding(), y, paint);
            }
        }
        paint.setColor(Color.LTGRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        for (Map.Entry<Double, String> e : renderer.getXTextLabels().entrySet()) {
            canvas.drawText(e.getValue(), left + (float) (e.getKey() - xMin) * sx, bottom + paint.getTextSize(), paint);
        }
        canvas.drawLine(left, top, left, bottom, paint);
        canvas.drawLine(left, bottom, right, bottom, paint);

        // axis titles
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(renderer.getAxisTitleTextSize());
        canvas.drawText(renderer.getXTitle(), (left + right) / 2, getHeight() - 2, paint);
        canvas.save();
        canvas.rotate(-90, paint.getTextSize(), (top + bottom) / 2);
        canvas.drawText(renderer.getYTitle(), paint.getTextSize(), (top + bottom) / 2, paint);
        canvas.restore();

        // series
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        int count = Math.min(dataset.getSeriesCount(), renderer.getSeriesRendererCount());
        for (int s = 0; s < count; s++) {
            XYSeries series = dataset.getSeriesAt(s);
            XYSeriesRenderer r = renderer.getSeriesRendererAt(s);
            String type = getChartType(s);
            paint.setColor(r.getColor());
            Path path = new Path();
            for (int i = 0; i < series.getItemCount(); i++) {
                float x = left + (float) (series.getX(i) - xMin) * sx;
                float y = bottom - (float) (series.getY(i) - yMin) * sy;
                if (BarChart.TYPE.equals(type)) {
                    paint.setStyle(Paint.Style.FILL);
                    float half = renderer.getBarWidth() / 2;
                    // Bars of all series centre on the same x and overlap; AChartEngine's default
                    // layout sets them side by side.
                    canvas.drawRect(x - half, y, x + half, bottom, paint);
                } else if (ScatterChart.TYPE.equals(type)) {
                    paint.setStyle(r.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
                    paint.setStrokeWidth(r.getPointStrokeWidth());
                    if (r.getPointStyle() == PointStyle.CIRCLE) {
                        canvas.drawCircle(x, y, renderer.getPointSize(), paint);
                    } else {
                        // Other styles, such as X or SQUARE, become a single dot; AChartEngine
                        // draws their shapes.
                        canvas.drawPoint(x, y, paint);
                    }
                } else if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            if (LineChart.TYPE.equals(type)) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(r.getLineWidth());
                canvas.drawPath(path, paint);
            }
        }
        canvas.restore();
    }

    private static String label(double value) {
        // Whole values drop their decimals (3.0 gives 3) and others round to one place (2.25 gives
        // 2.3); AChartEngine prints the full value when no format is set.
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format("%.1f", value);
    }
}
