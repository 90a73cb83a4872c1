/*
 * Checks the utility classes by exact expected values. Unit converters must round-trip, RoundUtils
 * rounds to a step, the monotone spline clamps its ends, and the circular buffer keeps its newest
 * values oldest first. The tax code checker gets full and partial codes, and the smoother
 * resamples a synthetic ride built by ride. Utils rules cover the cyclist classes, file sizes,
 * trainer circumferences, record names and colours.
 */
package com.torritix.myetraining.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.torritix.myetraining.entities.CourseMap;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.RidePoint;
import com.torritix.myetraining.entities.Trainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules of the utility classes: units, rounding, interpolation, buffering, smoothing, fiscal
 * codes and the wheel circumference.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {

    @Test
    public void unitConversionsAndRounding() {
        // 10 km gives 6.2137 miles, a factor of 0.62137; converting back must return 10 within
        // 1e-9.
        assertEquals(6.2137, Converters.convertKilometersToMiles(10), 1e-9);
        assertEquals(10, Converters.convertMilesToKilometers(Converters.convertKilometersToMiles(10)), 1e-9);
        // 1000 ft is 304.8 m, a factor of 0.3048; 70 kg is 154.322 lb, a factor of 2.20460.
        assertEquals(304.8, Converters.convertFeetToMeters(1000), 1e-6);
        assertEquals(1000, Converters.convertMetersToFeet(304.8), 1e-6);
        assertEquals(154.322, Converters.convertKilogramsToPounds(70), 1e-9);
        assertEquals(70, Converters.convertPoundsToKilograms(154.322), 1e-9);

        // With a step of 10, 47 rounds down to 40 and up to 50, and 40 is already a multiple, so
        // both directions leave it.
        RoundUtils round = new RoundUtils(10);
        assertEquals(40, round.roundDown(47));
        assertEquals(50, round.roundUp(47));
        assertEquals(40, round.roundDown(40));
        assertEquals("a multiple stays", 40, round.roundUp(40));
    }

    @Test
    public void splineStaysMonotoneAndClampsItsDomain() {
        // The knots are at x 0 to 3 with y values 0, 2, 2 and 10, so they hold a flat stretch
        // between x 1 and 2.
        SplineInterpolator spline = SplineInterpolator.createMonotoneCubicSpline(
                Arrays.asList(0f, 1f, 2f, 3f), Arrays.asList(0f, 2f, 2f, 10f));
        // Inputs outside [0, 3] take the y value of the nearest end knot.
        assertEquals(0f, spline.interpolate(-5f), 0);
        assertEquals(10f, spline.interpolate(7f), 0);
        assertEquals(2f, spline.interpolate(1f), 0);
        assertEquals("a flat stretch stays flat", 2f, spline.interpolate(1.5f), 1e-6);
        // Starts below every y value, so the first comparison always passes.
        float previous = -1;
        // Adding 0.1f repeatedly builds up float error, so the last x may land just under or over
        // 3; the 1e-5 tolerance allows for this in the monotonicity check.
        for (float x = 0; x <= 3; x += 0.1f) {
            float y = spline.interpolate(x);
            assertTrue(y >= previous - 1e-5f);
            previous = y;
        }
        assertTrue(Float.isNaN(spline.interpolate(Float.NaN)));
        try {
            // Two knots with the same x are refused; fail runs only if no exception is thrown.
            SplineInterpolator.createMonotoneCubicSpline(Arrays.asList(0f, 0f), Arrays.asList(1f, 2f));
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void circularBufferKeepsTheLastValues() {
        // Capacity 3: {1, 2} averages 1.5, and adding 3 and 9 pushes out 1, giving (2 + 3 + 9) / 3
        // = 14/3.
        CircularDoubleBuffer buffer = new CircularDoubleBuffer(3);
        buffer.addAll(new double[] {1, 2});
        assertEquals(2, buffer.size());
        assertEquals(1.5, buffer.getAverage(), 0);
        buffer.addAll(new double[] {3, 9});
        assertEquals(3, buffer.size());
        assertEquals("1 was overwritten", 14 / 3.0, buffer.getAverage(), 1e-9);
        assertEquals(9, buffer.getMax(), 0);
        assertArrayEquals("oldest first", new double[] {2, 3, 9}, buffer.getAll(), 0);
        buffer.clear();
        assertEquals(0, buffer.size());
        // Once cleared, the average of no values is NaN, not 0.
        assertTrue(Double.isNaN(buffer.getAverage()));
    }

    @Test
    public void taxCodeChecks() {
        TaxCodeUtils taxCodes = new TaxCodeUtils();
        // isValid accepts lower case; it rejects a wrong final check letter, a 15-character code
        // and a hyphen.
        assertTrue(taxCodes.isValid("RSSMRA85T10A562S"));
        assertTrue(taxCodes.isValid("rssmra85t10a562s"));
        assertFalse("wrong check letter", taxCodes.isValid("RSSMRA85T10A562T"));
        assertFalse(taxCodes.isValid("RSSMRA85T10A562"));
        assertFalse(taxCodes.isValid("RSSMRA85T10A56-S"));

        // Months are counted from 0 (0 is January in the code "DRSGFR90A45" below), so month 11 is
        // December and encodes as T.
        TaxCodeUtils.InputData mario = new TaxCodeUtils.InputData.Builder().surname("Rossi").name("Mario")
                .gender("M").day(10).month(11).year(1985).build();
        assertTrue(taxCodes.isConsistent(mario, "RSSMRA85T10A562S"));
        // Day 50 is a woman's day 10, so it does not match Mario's gender "M".
        assertFalse(taxCodes.isConsistent(mario, "RSSMRA85T50A562S"));
        TaxCodeUtils.InputData maria = new TaxCodeUtils.InputData.Builder().surname("De Rossi").name("Gianfranca")
                .gender("F").day(5).month(0).year(1990).build();
        // four consonants in the name: first, third and fourth; women add 40 to the day
        assertTrue(taxCodes.isConsistent(maria, "DRSGFR90A45"));
        assertFalse("January is a month", taxCodes.isConsistent(maria, "DRSGFR90B45"));
        TaxCodeUtils.InputData shortNames = new TaxCodeUtils.InputData.Builder().surname("Fo").name("Ea").build();
        // "Fo" gives F, O, X and "Ea" gives E, A, X; no date was given, so the "12" in the code is
        // not compared.
        assertTrue("without a date only the letters count", taxCodes.isConsistent(shortNames, "FOXEAX12"));
        assertTrue("consonants first", taxCodes.isConsistent(
                new TaxCodeUtils.InputData.Builder().surname("Ol").name("Ed").build(), "LOXDEX"));
    }

    /**
     * Builds count points metersApart apart; time is distance / 10, a steady 10 m/s or 36 km/h,
     * and altitude rises by grade times distance.
     */
    private static List<RidePoint> ride(int count, double metersApart, double grade) {
        List<RidePoint> points = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            CourseMap.Point point = new CourseMap.Point();
            point.setDistance(i * metersApart);
            point.setTime(i * metersApart / 10.0);
            point.setAltitude(i * metersApart * grade);
            points.add(point);
        }
        return points;
    }

    @Test
    public void smootherResamplesEveryHundredMeters() {
        // Nine points 100 m apart cover 800 m, and the smoother returns an empty list for them.
        assertTrue("too few points", RacePointSmoother.getInstance().getSmoothedPoints(ride(9, 100, 0)).isEmpty());

        // 41 points 50 m apart cover 0 to 2000 m at a 5% grade.
        List<RidePoint> raw = ride(41, 50, 0.05);
        // a clock restart in the middle is carried over
        for (int i = 21; i < raw.size(); i++) {
            raw.get(i).setTime(raw.get(i).getTime() - raw.get(20).getTime());
        }
        // Point 19 is at 95 s, so point 20 stays at 100 s.
        raw.get(20).setTime(raw.get(19).getTime() + 5);
        // Inserts a copy of point 30 right after it, which gives 42 raw points.
        raw.add(31, raw.get(30).deepCopy()); // a repeated sample after the restart
        List<RidePoint> smoothed = RacePointSmoother.getInstance().getSmoothedPoints(raw);
        // The 2000 m ride is resampled every 100 m, giving 21 points from 0 to 2000 m.
        assertEquals(21, smoothed.size());
        assertEquals(0.0, smoothed.get(0).getDistance(), 0);
        assertEquals(1000.0, smoothed.get(10).getDistance(), 0);
        // Even across the clock restart and the repeated sample, speed stays 10 m/s, which is 36
        // km/h.
        assertEquals(36.0, smoothed.get(5).getSpeed(), 1e-9);
        assertEquals(36.0, smoothed.get(5).getSpeedCalculated(), 1e-9);
        assertEquals(500.0, smoothed.get(5).getDistanceNew(), 1e-6);
        assertEquals(36.0, smoothed.get(15).getSpeed(), 1e-9);
        // The last point's slope is 0, although the ride climbs at 5%.
        assertEquals(0.0, smoothed.get(20).getSlopePercent(), 0);
        assertEquals("the last point's speed is not averaged in", 36.0, smoothed.get(19).getSpeed(), 1e-9);
        for (RidePoint point : smoothed) {
            // Every smoothed slope must stay within ±30.
            assertTrue(point.getSlopePercent() <= 30 && point.getSlopePercent() >= -30);
        }
    }

    @Test
    public void utilsRulesForClassesSizesCircumferenceAndRecords() {
        Context context = RuntimeEnvironment.getApplication();
        Utils utils = Utils.getInstance(context);
        // The class boundaries are 1.5 and 4.5: 1.49 is Sedentary, 1.5 is Cyclist, 4.4 is Amateur
        // and 4.5 is Competitive.
        assertEquals("Sedentary", utils.getCyclistClass(1.49));
        assertEquals("Cyclist", utils.getCyclistClass(1.5));
        assertEquals("Amateur", utils.getCyclistClass(4.4));
        assertEquals("Competitive", utils.getCyclistClass(4.5));

        // Zero prints as "0" with no unit; 1536 is 1.5 × 1024, so sizes are divided by 1024 and
        // printed with two decimals.
        assertEquals("0", utils.formatFileSize(0));
        assertEquals("1.50 KB", utils.formatFileSize(1536));
        String[] parts = new String[2];
        // This overload fills the array with the number and the unit instead of returning one
        // string: 3 × 1024 × 1024 gives "3.00" and "MB".
        utils.formatFileSize(3L * 1024 * 1024, parts);
        assertArrayEquals(new String[] {"3.00", "MB"}, parts);

        Parameters parameters = new Parameters();
        parameters.setCircumference(2100);
        Trainer gears = new Trainer();
        gears.setType(1);
        gears.setGearCadence(true);
        gears.setRollDiameter(30);
        gears.setEventsNumber(2);
        assertFalse(utils.mustShowCircumference(gears, parameters));
        // With gear cadence the circumference comes from the roll, π × 30 / 2, and is not shown to
        // the user.
        assertEquals(30 * Math.PI / 2, utils.getCircumference(gears, parameters), 1e-9);
        Trainer wheel = new Trainer();
        wheel.setType(1);
        assertTrue("cadence not from the gears needs the wheel", utils.mustShowCircumference(wheel, parameters));
        // Without gear cadence, a type 1 trainer uses the wheel circumference from the parameters,
        // 2100.
        assertEquals(2100, utils.getCircumference(wheel, parameters), 1e-9);
        Trainer smart = new Trainer();
        smart.setCode(52);
        // A trainer with code 52 divides the parameters' circumference by 8.89; a null trainer
        // gives 0.
        assertEquals(2100 / 8.89, utils.getRawCircumference(smart, parameters), 1e-9);
        assertEquals(0, utils.getCircumference(null, parameters), 0);

        HistoryRecord record = new HistoryRecord();
        record.setType(1);
        // Type 1 is named "Level mode" whatever its title; type 2 uses its title; a null record
        // gives "Unavailable".
        assertEquals("Level mode", utils.getNameForRecord(record));
        record.setType(2);
        record.setTitle("Intervals");
        assertEquals("Intervals", utils.getNameForRecord(record));
        assertEquals("Unavailable", utils.getNameForRecord(null));

        assertEquals(0.0, Utils.safeValue(Double.NaN), 0);
        // An ARGB hex string survives the round trip through an int; an unreadable string gives 0.
        assertEquals("#ffff2929", Utils.hexStringFromColor(Utils.colorFromHexString("#ffff2929")));
        assertEquals(0, Utils.colorFromHexString("not a color"));
    }
}
