/*
 * Static unit conversions in which each pair shares one constant: one direction multiplies by it
 * and the reverse divides by it, so a round trip returns the starting value up to floating-point
 * rounding.
 */
package com.torritix.myetraining.utils;

public class Converters {

    private Converters() {
    }

    public static double convertFeetToMeters(double feet) {
        return feet / 3.280839895;
    }

    public static double convertKilogramsToPounds(double kilograms) {
        return kilograms * 2.2046;
    }

    public static double convertKilometersToMiles(double kilometers)
    {
        return kilometers * 0.62137;
    }

    public static double convertMetersToFeet(double meters) {
        return meters * 3.280839895;
    }

    public static double convertMilesToKilometers(double miles)
    {
        return miles / 0.62137;
    }

    public static double convertPoundsToKilograms(double pounds) {
        return pounds / 2.2046;
    }
}
