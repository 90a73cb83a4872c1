// Stand-in for AChartEngine (not on Maven Central): the shape drawn at each point.
package org.achartengine.chart;

public enum PointStyle {
    X, CIRCLE, TRIANGLE, SQUARE, DIAMOND, POINT
}
