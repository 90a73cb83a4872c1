// Stand-in for AChartEngine (not on Maven Central): names the bar chart type and its layouts.
package org.achartengine.chart;

public class BarChart {
    public static final String TYPE = "Bar";

    public enum Type {
        DEFAULT, STACKED
    }
}
