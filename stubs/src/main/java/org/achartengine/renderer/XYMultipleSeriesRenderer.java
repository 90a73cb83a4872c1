// Stand-in for AChartEngine (not on Maven Central): axes, labels, grid and per-series renderers of a chart.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class XYMultipleSeriesRenderer {

    private final List<XYSeriesRenderer> seriesRenderers = new ArrayList<>();
    private final Map<Double, String> xTextLabels = new LinkedHashMap<>();
    private String xTitle = "";
    private String yTitle = "";
    /**
     * Axes default to 0 to 1 here; AChartEngine leaves them unset and fits them to the data.
     */
    private double xMin = 0, xMax = 1, yMin = 0, yMax = 1;
    private int xLabels = 5, yLabels = 5;
    private boolean showGrid, showLegend = true;
    private int gridColor = Color.GRAY;
    private int marginsColor = Color.TRANSPARENT;
    private int[] margins = {20, 30, 10, 20};
    private float axisTitleTextSize = 12f, labelsTextSize = 10f, pointSize = 3f, barWidth = 10f;
    private float yLabelsPadding;
    private Paint.Align yLabelsAlign = Paint.Align.CENTER;
    private float zoomRate = 1.5f;
    private boolean zoomX, zoomY, panX = true, panY = true;

    public void addSeriesRenderer(XYSeriesRenderer r) { seriesRenderers.add(r); }
    public int getSeriesRendererCount() { return seriesRenderers.size(); }
    public XYSeriesRenderer getSeriesRendererAt(int index) { return seriesRenderers.get(index); }

    public void addXTextLabel(double x, String text) { xTextLabels.put(x, text); }
    public Map<Double, String> getXTextLabels() { return xTextLabels; }

    public void setXTitle(String title) { xTitle = title; }
    public String getXTitle() { return xTitle; }
    public void setYTitle(String title) { yTitle = title; }
    public String getYTitle() { return yTitle; }

    public void setXAxisMin(double v) { xMin = v; }
    public double getXAxisMin() { return xMin; }
    public void setXAxisMax(double v) { xMax = v; }
    public double getXAxisMax() { return xMax; }
    public void setYAxisMin(double v) { yMin = v; }
    public double getYAxisMin() { return yMin; }
    public void setYAxisMax(double v) { yMax = v; }
    public double getYAxisMax() { return yMax; }

    public void setXLabels(int n) { xLabels = n; }
    public int getXLabels() { return xLabels; }
    public void setYLabels(int n) { yLabels = n; }
    public int getYLabels() { return yLabels; }

    public void setShowGrid(boolean show) { showGrid = show; }
    public boolean isShowGrid() { return showGrid; }
    /**
     * Stored with no getter, so nothing reads it; AChartEngine uses it to draw or hide the legend.
     */
    public void setShowLegend(boolean show) { showLegend = show; }
    public void setGridColor(int color) { gridColor = color; }
    public int getGridColor() { return gridColor; }
    public void setMarginsColor(int color) { marginsColor = color; }
    public int getMarginsColor() { return marginsColor; }
    /** top, left, bottom, right */
    public void setMargins(int[] m) { margins = m; }
    public int[] getMargins() { return margins; }

    public void setAxisTitleTextSize(float size) { axisTitleTextSize = size; }
    public float getAxisTitleTextSize() { return axisTitleTextSize; }
    public void setLabelsTextSize(float size) { labelsTextSize = size; }
    public float getLabelsTextSize() { return labelsTextSize; }
    public void setYLabelsAlign(Paint.Align align) { yLabelsAlign = align; }
    public Paint.Align getYLabelsAlign() { return yLabelsAlign; }
    public void setYLabelsPadding(float padding) { yLabelsPadding = padding; }
    public float getYLabelsPadding() { return yLabelsPadding; }
    public void setPointSize(float size) { pointSize = size; }
    public float getPointSize() { return pointSize; }
    public void setBarWidth(float width) { barWidth = width; }
    public float getBarWidth() { return barWidth; }

    /**
     * These three are only stored, with no getters, so nothing reads them; AChartEngine uses them
     * for touch zoom and pan.
     */
    public void setZoomRate(float rate) { zoomRate = rate; }
    public void setZoomEnabled(boolean x, boolean y) { zoomX = x; zoomY = y; }
    public void setPanEnabled(boolean x, boolean y) { panX = x; panY = y; }
}
