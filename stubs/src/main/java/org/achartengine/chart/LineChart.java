// Stand-in for AChartEngine (not on Maven Central): names the line chart type.
package org.achartengine.chart;

public class LineChart {
    public static final String TYPE = "Line";
}
