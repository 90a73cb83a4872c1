/*
 * Turns a raw list of ride points into an evenly spaced, smoothed profile. getSmoothedPoints
 * repairs time counters that restart, drops points that add no distance, rebases time and distance
 * to start at zero, and thins the track to about one point per 100 distance units. It then smooths
 * speed and slope with the three private window functions, each a weighted mean over up to nine
 * neighbours of one index. Each window function reads from a deep-copied snapshot, so values
 * already rewritten in the same pass never feed into the next index. Slope is smoothed twice, used
 * with K to rebuild altitudes, and then recomputed and clamped from those altitudes. Times of
 * points in the caller's list are changed in place, while every returned point is a copy.
 */
package com.torritix.myetraining.utils;

import com.torritix.myetraining.entities.RidePoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds no per-call state, only static fields, so the one shared instance can serve every call.
 */
public class RacePointSmoother {
  private static RacePointSmoother inst = null;
  /**
   * Spacing between points kept by the thinning step, in the units of getDistance; the threshold
   * rises by this amount each time a point is kept.
   */
  private static final double METER_FOR_AVERAGE = 100.0d;
  /**
   * Weight of the measured altitude when altitudes are rebuilt; the other 1 - K (0.97) goes to the
   * altitude predicted from the previous point and its smoothed slope.
   */
  private static final double K = 0.03D;

  private RacePointSmoother() {
  }

  /**
   * Creates the instance on the first call and returns that same object on every later call.
   */
  public static RacePointSmoother getInstance() {
    if (inst == null) {
      inst = new RacePointSmoother();
    }
    return inst;
  }

  /**
   * An empty input, or any track that thins to fewer than 10 points, yields an empty list.
   * Otherwise every point except the last gets smoothed speed, rebuilt segment length, cumulative
   * distance, altitude and clamped slope.
   */
  public List<RidePoint> getSmoothedPoints(List<RidePoint> rawPoints) {
    Logging.info("Smoothing started");
    ArrayList<RidePoint> smoothedRacePoints = new ArrayList<RidePoint>();
    // Time of the last point before a restart; it is added to the restarted run so that time keeps
    // increasing.
    double offset = 0.0;
    for (int i = 0; i < rawPoints.size() - 1; i++) {
      // A drop in time starts a shift. For times 10, 20, 5, 8, 3: at i=1, offset=20 turns 5, 8
      // into 25, 28; at i=2, 3 < 28 gives offset 28 and the last time becomes 31.
      if (rawPoints.get(i + 1).getTime() < rawPoints.get(i).getTime()) {
        offset = rawPoints.get(i).getTime();
        int n = i + 1;
        // shift the following non-decreasing times by the offset
        while (n < rawPoints.size() - 1
                && rawPoints.get(n).getTime() <= rawPoints.get(n + 1).getTime()) {
          rawPoints.get(n).setTime(rawPoints.get(n).getTime() + offset);
          n++;
        }
        // The while loop stops on the last point of the non-decreasing run (or on the final point)
        // without shifting it, so that point is shifted here.
        rawPoints.get(n).setTime(rawPoints.get(n).getTime() + offset);
      }
      // Uses the times after any shift above, so a segment across a restart gets a positive time.
      double addSegmentDist = rawPoints.get(i + 1).getDistance() - rawPoints.get(i).getDistance();
      double addSegmentTime = rawPoints.get(i + 1).getTime() - rawPoints.get(i).getTime();
      // Only a segment that adds distance keeps its start point, so during a stop only the last
      // sample before moving on survives.
      if (addSegmentDist > 0) {
        RidePoint addPoint = rawPoints.get(i).deepCopy();
        // Distance per time times 3.6, which converts metres per second to kilometres per hour.
        addPoint.setSpeedCalculated(addSegmentDist / addSegmentTime * 3.6);
        smoothedRacePoints.add(addPoint);
      }
    }
    // The loop above only adds segment starts, so the final point has to be added on its own.
    if (!rawPoints.isEmpty()) {
      smoothedRacePoints.add(rawPoints.get(rawPoints.size() - 1).deepCopy());
    }
    // Point 0 is skipped here and zeroed afterwards, because each subtraction still needs its
    // original time and distance.
    for (int i = 1; i < smoothedRacePoints.size(); i++) {
      smoothedRacePoints.get(i)
              .setTime(smoothedRacePoints.get(i).getTime() - smoothedRacePoints.get(0).getTime());
      smoothedRacePoints.get(i).setDistance(
              smoothedRacePoints.get(i).getDistance() - smoothedRacePoints.get(0).getDistance());
    }
    if (!smoothedRacePoints.isEmpty()) {
      smoothedRacePoints.get(0).setTime(0.0d);
      smoothedRacePoints.get(0).setDistance(0.0d);
    }
    ArrayList<RidePoint> meterRacePoints = new ArrayList<RidePoint>();
    double meters = 0.0;
    for (int i = 0; i < smoothedRacePoints.size(); i++) {
      // The threshold grows by 100 per kept point, not from the kept point's distance. With points
      // at 0, 95, 102, 350, 360, the kept ones are 0, 102 (next threshold 200), 350 (300) and 360
      // (400). After a long gap, points are therefore kept densely until the threshold catches up,
      // and the final point is always kept.
      if (meterRacePoints.size() == 0 || smoothedRacePoints.get(i).getDistance() >= meters
              || i == smoothedRacePoints.size() - 1) {
        meterRacePoints.add(smoothedRacePoints.get(i).deepCopy());
        meters += METER_FOR_AVERAGE;
      }
    }

    // With at least 10 points, every index the smoothing loops visit has its window inside the
    // list.
    if (meterRacePoints.size() < 10) {
      Logging.warning("too few points for smooth (" + meterRacePoints.size() + ")");
      return Collections.emptyList();
    }
    // Speed over each thinned segment in km/h; the last point has no following segment and keeps
    // the value it was copied with.
    for (int i = 0; i < meterRacePoints.size() - 1; i++) {
      double segmentDistance =
              meterRacePoints.get(i + 1).getDistance() - meterRacePoints.get(i).getDistance();
      double segmentTime = meterRacePoints.get(i + 1).getTime() - meterRacePoints.get(i).getTime();
      meterRacePoints.get(i).setSpeedCalculated(segmentDistance / segmentTime * 3.6);
    }
    // Smoothing reads from this copy so that speeds already replaced in meterRacePoints do not
    // feed into later indices.
    ArrayList<RidePoint> smooth9ConvolutionIn = new ArrayList<RidePoint>();
    for (RidePoint mp : meterRacePoints) {
      smooth9ConvolutionIn.add(mp.deepCopy());
    }
    for (int i = 0; i < meterRacePoints.size() - 1; i++) {
      meterRacePoints.get(i).setSpeed(smooth9Values(smooth9ConvolutionIn, i));
    }
    // Turns the smoothed speed back into a length: time / 3.6 * speed. For example, 20 s at 18
    // km/h gives 100.
    for (int i = 0; i < meterRacePoints.size() - 1; i++) {
      meterRacePoints.get(i).setSegmentLengthNew(
              (meterRacePoints.get(i + 1).getTime() - meterRacePoints.get(i).getTime()) / 3.6
                      * meterRacePoints.get(i).getSpeed());
    }
    // distanceNew is the running sum of the rebuilt segment lengths, starting at 0.
    for (int i = 0; i < meterRacePoints.size(); i++) {
      if (i == 0) {
        meterRacePoints.get(0).setDistanceNew(0.0d);
      } else {
        meterRacePoints.get(i).setDistanceNew(meterRacePoints.get(i - 1).getSegmentLengthNew()
                + meterRacePoints.get(i - 1).getDistanceNew());
      }
    }

    double dmax = 0;
    // Slope in percent is the rise to the next point over the rebuilt length, so 3 m over 100
    // gives 3. The result is clamped to ±30, so 40 m over 100 is stored as 30.
    for (int i = 0; i < meterRacePoints.size(); i++) {
      dmax = Math.max(dmax, meterRacePoints.get(i).getDistanceNew());
      if (meterRacePoints.get(i).getSegmentLengthNew() != 0) {
        double slope =
                (meterRacePoints.get(i + 1).getAltitude() - meterRacePoints.get(i).getAltitude())
                        / meterRacePoints.get(i).getSegmentLengthNew() * 100;
        double trimmedSlope = Math.max(-30, Math.min(slope, 30));
        meterRacePoints.get(i).setSlopePercent(trimmedSlope);
      } else {
        meterRacePoints.get(i).setSlopePercent(0.0);
      }
      // The final point has no following segment, so its slope is set to 0.
      if (i == meterRacePoints.size() - 1) {
        meterRacePoints.get(i).setSlopePercent(0.0);
      }

    }

    // smooth slope in 3 steps
    ArrayList<RidePoint> smooth9ConvolutionInSlope = new ArrayList<RidePoint>();
    // A fresh snapshot for the first slope pass, which uses the wide weights 0.4 to 1 over nine
    // points.
    for (RidePoint mp : meterRacePoints) {
      smooth9ConvolutionInSlope.add(mp.deepCopy());
    }
    for (int i = 0; i < meterRacePoints.size() - 1; i++) {
      meterRacePoints.get(i).setSlopePercent(smooth9ValuesSlope(smooth9ConvolutionInSlope, i));
    }
    ArrayList<RidePoint> smooth9ConvolutionInSlope2 = new ArrayList<RidePoint>();
    // The second pass works on the output of the first and uses a narrow window of 0.2, 1, 0.2.
    for (RidePoint mp : meterRacePoints) {
      smooth9ConvolutionInSlope2.add(mp.deepCopy());
    }
    for (int i = 0; i < meterRacePoints.size() - 1; i++) {
      meterRacePoints.get(i).setSlopePercent(smooth9ValuesSlope2(smooth9ConvolutionInSlope2, i));
    }

    // SMOOTH2
    meterRacePoints.get(0).setAltitudeNew(meterRacePoints.get(0).getAltitude());
    // Each altitude is predicted from the previous rebuilt altitude plus slope × length / 100, and
    // then pulled 3% toward the measured value. With a previous value of 100, slope 4, length 100
    // and measured 110, the result is 0.97 × 104 + 0.03 × 110 = 104.18.
    for (int i = 1; i < meterRacePoints.size(); i++) {
      double newAltitude = (1 - K) * meterRacePoints.get(i - 1).getAltitudeNew()
              + meterRacePoints.get(i - 1).getSlopePercent()
                      * meterRacePoints.get(i - 1).getSegmentLengthNew() / 100 * (1 - K)
              + (K) * meterRacePoints.get(i).getAltitude();
      meterRacePoints.get(i).setAltitudeNew(newAltitude);
    }

    // The final slope comes from the rebuilt altitudes and is clamped to ±30 as before; the last
    // point keeps the 0 set earlier.
    for (int i = 0; i < meterRacePoints.size() - 1; i++) {
      double slope =
              (meterRacePoints.get(i + 1).getAltitudeNew() - meterRacePoints.get(i).getAltitudeNew())
                      / meterRacePoints.get(i).getSegmentLengthNew() * 100;
      double trimmedSlope = Math.max(-30, Math.min(slope, 30));
      meterRacePoints.get(i).setSlopePercent(trimmedSlope);
    }
    Logging.info("smoothing finished, produced " + meterRacePoints.size() + " point/s");
    return meterRacePoints;
  }

  // un peso più alto lo do' al centro
  private double smooth9Values(ArrayList<RidePoint> values, int index) {
    // Weighted mean with weights 0.5, 1, 0.5 around index. d is the sum of the weights that
    // actually hold data: 2 in the middle, 1.5 when one neighbour is left out. Speeds 20, 24, 22
    // give (10 + 24 + 11) / 2 = 22.5.
    double sum = 0;
    double r[] = new double[] {0, 0, 0, 0, 0, 0, 0, 0, 0};
    double d = 2;

    // Positions of the last four elements, compared with index to choose the edge branches. The
    // tests for indices 0 to 3 come first, so those branches win on short lists.
    double l = values.size() - 1;
    double ll = values.size() - 2;
    double lll = values.size() - 3;
    double llll = values.size() - 4;

    if (index == 0) {
      // There is no left neighbour, so only the weights 1 + 0.5 count.
      d = 1.5;
      r[4] = values.get(0).getSpeedCalculated();
      r[5] = values.get(1).getSpeedCalculated();
      r[6] = values.get(2).getSpeedCalculated();
      r[7] = values.get(3).getSpeedCalculated();
      r[8] = values.get(4).getSpeedCalculated();
    } else if (index == 1) {
      r[3] = values.get(0).getSpeedCalculated();
      r[4] = values.get(1).getSpeedCalculated();
      r[5] = values.get(2).getSpeedCalculated();
      r[6] = values.get(3).getSpeedCalculated();
      r[7] = values.get(4).getSpeedCalculated();
      r[8] = values.get(5).getSpeedCalculated();
    } else if (index == 2) {
      r[2] = values.get(0).getSpeedCalculated();
      r[3] = values.get(1).getSpeedCalculated();
      r[4] = values.get(2).getSpeedCalculated();
      r[5] = values.get(3).getSpeedCalculated();
      r[6] = values.get(4).getSpeedCalculated();
      r[7] = values.get(5).getSpeedCalculated();
      r[8] = values.get(6).getSpeedCalculated();
    } else if (index == 3) {
      r[1] = values.get(0).getSpeedCalculated();
      r[2] = values.get(1).getSpeedCalculated();
      r[3] = values.get(2).getSpeedCalculated();
      r[4] = values.get(3).getSpeedCalculated();
      r[5] = values.get(4).getSpeedCalculated();
      r[6] = values.get(5).getSpeedCalculated();
      r[7] = values.get(6).getSpeedCalculated();
      r[8] = values.get(7).getSpeedCalculated();
    } else if (index == llll) {
      r[0] = values.get(index - 4).getSpeedCalculated();
      r[1] = values.get(index - 3).getSpeedCalculated();
      r[2] = values.get(index - 2).getSpeedCalculated();
      r[3] = values.get(index - 1).getSpeedCalculated();
      r[4] = values.get(index).getSpeedCalculated();
      r[5] = values.get(index + 1).getSpeedCalculated();
      r[6] = values.get(index + 2).getSpeedCalculated();
      r[7] = values.get(index + 3).getSpeedCalculated();
    } else if (index == lll) {
      r[0] = values.get(index - 4).getSpeedCalculated();
      r[1] = values.get(index - 3).getSpeedCalculated();
      r[2] = values.get(index - 2).getSpeedCalculated();
      r[3] = values.get(index - 1).getSpeedCalculated();
      r[4] = values.get(index).getSpeedCalculated();
      r[5] = values.get(index + 1).getSpeedCalculated();
      r[6] = values.get(index + 2).getSpeedCalculated();
    } else if (index == ll) {
      // This branch fills slots only up to index, so the following point is left out and d drops
      // to 1.5.
      d = 1.5;
      r[0] = values.get(index - 4).getSpeedCalculated();
      r[1] = values.get(index - 3).getSpeedCalculated();
      r[2] = values.get(index - 2).getSpeedCalculated();
      r[3] = values.get(index - 1).getSpeedCalculated();
      r[4] = values.get(index).getSpeedCalculated();
    } else if (index == l) {
      d = 1.5;
      r[0] = values.get(index - 4).getSpeedCalculated();
      r[1] = values.get(index - 3).getSpeedCalculated();
      r[2] = values.get(index - 2).getSpeedCalculated();
      r[3] = values.get(index - 1).getSpeedCalculated();
      r[4] = values.get(index).getSpeedCalculated();
    } else {
      r[0] = values.get(index - 4).getSpeedCalculated();
      r[1] = values.get(index - 3).getSpeedCalculated();
      r[2] = values.get(index - 2).getSpeedCalculated();
      r[3] = values.get(index - 1).getSpeedCalculated();
      r[4] = values.get(index).getSpeedCalculated();
      r[5] = values.get(index + 1).getSpeedCalculated();
      r[6] = values.get(index + 2).getSpeedCalculated();
      r[7] = values.get(index + 3).getSpeedCalculated();
      r[8] = values.get(index + 4).getSpeedCalculated();
    }
    sum += r[0] * (0);
    sum += r[1] * (0);
    sum += r[2] * (0);
    sum += r[3] * (0.5);
    sum += r[4] * (1);
    sum += r[5] * (0.5);
    sum += r[6] * (0);
    sum += r[7] * (0);
    sum += r[8] * (0);

    return sum / d;
  }

  /**
   * Same window scheme as smooth9Values, with weights 0.4, 0.4, 0.6, 0.8, 1, 0.8, 0.6, 0.4, 0.4
   * applied to slope. Each d equals the sum of the weights of the filled slots: 5.4 for the full
   * window.
   */
  private double smooth9ValuesSlope(ArrayList<RidePoint> values, int index) {
    double sum = 0;
    double r[] = new double[] {0, 0, 0, 0, 0, 0, 0, 0, 0};
    double d = 5;

    double l = values.size() - 1;
    double ll = values.size() - 2;
    double lll = values.size() - 3;
    double llll = values.size() - 4;

    if (index == 0) {
      // Only the centre and the four slots to its right hold data: 1 + 0.8 + 0.6 + 0.4 + 0.4 =
      // 3.2.
      d = 3.1999999999999997;
      r[4] = values.get(0).getSlopePercent();
      r[5] = values.get(1).getSlopePercent();
      r[6] = values.get(2).getSlopePercent();
      r[7] = values.get(3).getSlopePercent();
      r[8] = values.get(4).getSlopePercent();
    } else if (index == 1) {
      d = 4;
      r[3] = values.get(0).getSlopePercent();
      r[4] = values.get(1).getSlopePercent();
      r[5] = values.get(2).getSlopePercent();
      r[6] = values.get(3).getSlopePercent();
      r[7] = values.get(4).getSlopePercent();
      r[8] = values.get(5).getSlopePercent();
    } else if (index == 2) {
      d = 4.6000000000000005;
      r[2] = values.get(0).getSlopePercent();
      r[3] = values.get(1).getSlopePercent();
      r[4] = values.get(2).getSlopePercent();
      r[5] = values.get(3).getSlopePercent();
      r[6] = values.get(4).getSlopePercent();
      r[7] = values.get(5).getSlopePercent();
      r[8] = values.get(6).getSlopePercent();
    } else if (index == 3) {
      d = 5;
      r[1] = values.get(0).getSlopePercent();
      r[2] = values.get(1).getSlopePercent();
      r[3] = values.get(2).getSlopePercent();
      r[4] = values.get(3).getSlopePercent();
      r[5] = values.get(4).getSlopePercent();
      r[6] = values.get(5).getSlopePercent();
      r[7] = values.get(6).getSlopePercent();
      r[8] = values.get(7).getSlopePercent();
    } else if (index == llll) {
      // r[8] is left empty here, so its 0.4 is dropped from 5.4, leaving 5.
      d = 5;
      r[0] = values.get(index - 4).getSlopePercent();
      r[1] = values.get(index - 3).getSlopePercent();
      r[2] = values.get(index - 2).getSlopePercent();
      r[3] = values.get(index - 1).getSlopePercent();
      r[4] = values.get(index).getSlopePercent();
      r[5] = values.get(index + 1).getSlopePercent();
      r[6] = values.get(index + 2).getSlopePercent();
      r[7] = values.get(index + 3).getSlopePercent();
    } else if (index == lll) {
      d = 4.6000000000000005;
      r[0] = values.get(index - 4).getSlopePercent();
      r[1] = values.get(index - 3).getSlopePercent();
      r[2] = values.get(index - 2).getSlopePercent();
      r[3] = values.get(index - 1).getSlopePercent();
      r[4] = values.get(index).getSlopePercent();
      r[5] = values.get(index + 1).getSlopePercent();
      r[6] = values.get(index + 2).getSlopePercent();
    } else if (index == ll) {
      d = 4;
      r[0] = values.get(index - 4).getSlopePercent();
      r[1] = values.get(index - 3).getSlopePercent();
      r[2] = values.get(index - 2).getSlopePercent();
      r[3] = values.get(index - 1).getSlopePercent();
      r[4] = values.get(index).getSlopePercent();
      r[5] = values.get(index + 1).getSlopePercent();
    } else if (index == l) {
      d = 3.1999999999999997;
      r[0] = values.get(index - 4).getSlopePercent();
      r[1] = values.get(index - 3).getSlopePercent();
      r[2] = values.get(index - 2).getSlopePercent();
      r[3] = values.get(index - 1).getSlopePercent();
      r[4] = values.get(index).getSlopePercent();
    } else {
      d = 5.3999999999999995;
      r[0] = values.get(index - 4).getSlopePercent();
      r[1] = values.get(index - 3).getSlopePercent();
      r[2] = values.get(index - 2).getSlopePercent();
      r[3] = values.get(index - 1).getSlopePercent();
      r[4] = values.get(index).getSlopePercent();
      r[5] = values.get(index + 1).getSlopePercent();
      r[6] = values.get(index + 2).getSlopePercent();
      r[7] = values.get(index + 3).getSlopePercent();
      r[8] = values.get(index + 4).getSlopePercent();
    }
    sum += r[0] * (0.4);
    sum += r[1] * (0.4);
    sum += r[2] * (0.6);
    sum += r[3] * (0.8);
    sum += r[4] * (1);
    sum += r[5] * (0.8);
    sum += r[6] * (0.6);
    sum += r[7] * (0.4);
    sum += r[8] * (0.4);

    return sum / d;
  }

  /**
   * Light final slope pass with weights 0.2, 1, 0.2. d is 1.4 when both neighbours are filled and
   * 1.2 at the first and last index, where one side is missing.
   */
  private double smooth9ValuesSlope2(ArrayList<RidePoint> values, int index) {
    double sum = 0;
    double r[] = new double[] {0, 0, 0, 0, 0, 0, 0, 0, 0};
    double d = 1.2;

    double l = values.size() - 1;
    double ll = values.size() - 2;
    double lll = values.size() - 3;
    double llll = values.size() - 4;

    if (index == 0) {
      d = 1.2;
      r[4] = values.get(0).getSlopePercent();
      r[5] = values.get(1).getSlopePercent();
      r[6] = values.get(2).getSlopePercent();
      r[7] = values.get(3).getSlopePercent();
      r[8] = values.get(4).getSlopePercent();
    } else if (index == 1) {
      d = 1.4;
      r[3] = values.get(0).getSlopePercent();
      r[4] = values.get(1).getSlopePercent();
      r[5] = values.get(2).getSlopePercent();
      r[6] = values.get(3).getSlopePercent();
      r[7] = values.get(4).getSlopePercent();
      r[8] = values.get(5).getSlopePercent();
    } else if (index == 2) {
      d = 1.4;
      r[2] = values.get(0).getSlopePercent();
      r[3] = values.get(1).getSlopePercent();
      r[4] = values.get(2).getSlopePercent();
      r[5] = values.get(3).getSlopePercent();
      r[6] = values.get(4).getSlopePercent();
      r[7] = values.get(5).getSlopePercent();
      r[8] = values.get(6).getSlopePercent();
    } else if (index == 3) {
      d = 1.4;
      r[1] = values.get(0).getSlopePercent();
      r[2] = values.get(1).getSlopePercent();
      r[3] = values.get(2).getSlopePercent();
      r[4] = values.get(3).getSlopePercent();
      r[5] = values.get(4).getSlopePercent();
      r[6] = values.get(5).getSlopePercent();
      r[7] = values.get(6).getSlopePercent();
      r[8] = values.get(7).getSlopePercent();
    } else if (index == llll) {
      d = 1.4;
      r[0] = values.get(index - 4).getSlopePercent();
      r[1] = values.get(index - 3).getSlopePercent();
      r[2] = values.get(index - 2).getSlopePercent();
      r[3] = values.get(index - 1).getSlopePercent();
      r[4] = values.get(index).getSlopePercent();
      r[5] = values.get(index + 1).getSlopePercent();
      r[6] = values.get(index + 2).getSlopePercent();
      r[7] = values.get(index + 3).getSlopePercent();
    } else if (index == lll) {
      d = 1.4;
      r[0] = values.get(index - 4).getSlopePercent();
      r[1] = values.get(index - 3).getSlopePercent();
      r[2] = values.get(index - 2).getSlopePercent();
      r[3] = values.get(index - 1).getSlopePercent();
      r[4] = values.get(index).getSlopePercent();
      r[5] = values.get(index + 1).getSlopePercent();
      r[6] = values.get(index + 2).getSlopePercent();
    } else if (index == ll) {
      d = 1.4;
      r[0] = values.get(index - 4).getSlopePercent();
      r[1] = values.get(index - 3).getSlopePercent();
      r[2] = values.get(index - 2).getSlopePercent();
      r[3] = values.get(index - 1).getSlopePercent();
      r[4] = values.get(index).getSlopePercent();
      r[5] = values.get(index + 1).getSlopePercent();
    } else if (index == l) {
      d = 1.2;
      r[0] = values.get(index - 4).getSlopePercent();
      r[1] = values.get(index - 3).getSlopePercent();
      r[2] = values.get(index - 2).getSlopePercent();
      r[3] = values.get(index - 1).getSlopePercent();
      r[4] = values.get(index).getSlopePercent();
    } else {
      d = 1.4;
      r[0] = values.get(index - 4).getSlopePercent();
      r[1] = values.get(index - 3).getSlopePercent();
      r[2] = values.get(index - 2).getSlopePercent();
      r[3] = values.get(index - 1).getSlopePercent();
      r[4] = values.get(index).getSlopePercent();
      r[5] = values.get(index + 1).getSlopePercent();
      r[6] = values.get(index + 2).getSlopePercent();
      r[7] = values.get(index + 3).getSlopePercent();
      r[8] = values.get(index + 4).getSlopePercent();
    }
    sum += r[0] * (0);
    sum += r[1] * (0);
    sum += r[2] * (0);
    sum += r[3] * (0.2);
    sum += r[4] * (1);
    sum += r[5] * (0.2);
    sum += r[6] * (0);
    sum += r[7] * (0);
    sum += r[8] * (0);

    return sum / d;
  }
}
