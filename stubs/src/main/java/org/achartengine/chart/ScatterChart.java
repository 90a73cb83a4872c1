// Stand-in for AChartEngine (not on Maven Central): names the scatter chart type.
package org.achartengine.chart;

public class ScatterChart {
    public static final String TYPE = "Scatter";
}
