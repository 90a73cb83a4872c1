package com.torritix.myetraining.utils;

import java.util.List;

/***
 * Monotone cubic spline through a set of control points.
 ***/

public class SplineInterpolator {
    /**
     * Interpolate the data using the monotone cubic spline interpolation method. The {@code x}-array must be
     * sorted in strictly ascending order.
     *
     * @param x the x-coordinates of the data where {@code y = f(x)}. {@code x} must be sorted in
     *          ascending order.
     * @param y the y-coordinates of the data where {@code y = f(x)}.
     */
    public static SplineInterpolator createMonotoneCubicSpline(List<Float> x, List<Float> y) {
        if (x == null || y == null || x.size() != y.size() || x.size() < 2) {
            throw new IllegalArgumentException(
                    "There must be at least two control "
                            + "points and the arrays must be of equal length.");
        }

        final int n = x.size();
        float[] d = new float[n - 1];
        float[] m = new float[n];

        // Compute slopes of secant lines between successive points.
        for (int i = 0; i < n - 1; i++) {
            float h = x.get(i + 1) - x.get(i);
            if (h <= 0f) {
                throw new IllegalArgumentException("The control points must all "
                        + "have strictly increasing X values.");
            }
            d[i] = (y.get(i + 1) - y.get(i)) / h;
        }

        // Initialize the tangents as the average of the secants.
        m[0] = d[0];
        // An interior tangent is the mean of its two neighbouring secants; secants 1 and 3 give 2.
        // The endpoints take their single secant.
        for (int i = 1; i < n - 1; i++) {
            m[i] = (d[i - 1] + d[i]) * 0.5f;
        }
        m[n - 1] = d[n - 2];

        // Update the tangents to preserve monotonicity.
        for (int i = 0; i < n - 1; i++) {
            // A flat segment gets zero tangents at both ends, so the curve cannot bulge above or
            // below the equal values.
            if (d[i] == 0f) { // successive Y values are equal
                m[i] = 0f;
                m[i + 1] = 0f;
            } else {
                float a = m[i] / d[i];
                float b = m[i + 1] / d[i];
                float h = (float) Math.hypot(a, b);
                // Fritsch–Carlson test: if a² + b² exceeds 9, both tangents are scaled back onto
                // the circle of radius 3, which keeps the segment monotone. The next segment may
                // shrink a shared tangent again.
                if (h > 3f) {
                    float t = 3f / h;
                    m[i] = t * a * d[i];
                    m[i + 1] = t * b * d[i];
                }
            }
        }
        return new SplineInterpolator(x, y, m);
    }

    private final List<Float> mX, mY;
    private final float[] mM;

    private SplineInterpolator(List<Float> x, List<Float> y, float[] m) {
        // The lists are kept by reference, not copied. Changing them later changes the curve but
        // not the tangents computed from them.
        mX = x;
        mY = y;
        mM = m;
    }

    /**
     * Interpolates the value of Y = f(X) for given X. Clamps X to the domain of the spline.
     *
     * @param x The X value.
     * @return The interpolated Y = f(X) value.
     */
    public float interpolate(float x) {
        final int n = mX.size();
        // Handle the boundary cases.
        if (Float.isNaN(x)) {
            // NaN passes straight through instead of being clamped.
            return x;
        }
        if (x <= mX.get(0)) {
            return mY.get(0);
        }
        if (x >= mX.get(n - 1)) {
            return mY.get(n - 1);
        }

        // Find the index 'i' of the last point with smaller X.
        // We know this will be within the spline due to the boundary tests.
        int i = 0;
        // Linear scan, so each call costs O(n). A query landing exactly on a knot returns that
        // knot's Y.
        while (x >= mX.get(i + 1)) {
            i += 1;
            if (x == mX.get(i)) {
                return mY.get(i);
            }
        }

        // Perform cubic Hermite spline interpolation.
        float h = mX.get(i + 1) - mX.get(i);
        float t = (x - mX.get(i)) / h;
        // Cubic Hermite basis with t in (0,1). For points (0,0) and (1,2) both tangents are 2, and
        // x = 0.5 gives 0.25 + 0.75 = 1.0.
        return (mY.get(i) * (1 + 2 * t) + h * mM[i] * t) * (1 - t) * (1 - t)
                + (mY.get(i + 1) * (3 - 2 * t) + h * mM[i + 1] * (t - 1)) * t * t;
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        int n = mX.size();
        str.append("[");
        for (int i = 0; i < n; i++) {
            if (i != 0) {
                str.append(", ");
            }
            str.append("(").append(mX.get(i));
            str.append(", ").append(mY.get(i));
            str.append(": ").append(mM[i]).append(")");
        }
        str.append("]");
        return str.toString();
    }
}
