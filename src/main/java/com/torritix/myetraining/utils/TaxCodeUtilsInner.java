/*
 * Stateless letter helpers for TaxCodeUtils, held in a single enum instance. They expect
 * upper-case input. Only A, E, I, O and U count as vowels, and every other character counts as a
 * consonant, including digits, apostrophes and lower-case vowels.
 */
package com.torritix.myetraining.utils;

enum TaxCodeUtilsInner {
    INSTANCE;
    private static final String VOWELS = "AEIOU";

    public static TaxCodeUtilsInner getInstance() {
        return TaxCodeUtilsInner.INSTANCE;
    }

    boolean isVowel(char c) {
        return VOWELS.contains(Character.toString(c));
    }

    int getConsonantCount(String s) {
        int count = 0;
        for (int i = 0; i < s.length(); i++) {
            if (!isVowel(s.charAt(i))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Scans the whole string but stops appending after count consonants; a count of 0 or less
     * gives an empty string.
     */
    String getFirstConsonants(String s, int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            if (!isVowel(s.charAt(i)) && builder.length() < count) {
                builder.append(Character.toString(s.charAt(i)));
            }
        }
        return builder.toString();
    }

    /**
     * n is 1-based; returns null when the string has fewer than n consonants, e.g. asking ROMA for
     * its 3rd.
     */
    String getConsonant(String s, int n) {
        int count = 0;
        for (int i = 0; i < s.length(); i++) {
            if (!isVowel(s.charAt(i)) && ++count == n) {
                return Character.toString(s.charAt(i));
            }
        }
        return null;
    }

    String getFirstVowels(String s, int count) {
        String res = "";
        for (int i = 0; i < s.length(); i++) {
            if (isVowel(s.charAt(i)) && res.length() < count) {
                res += Character.toString(s.charAt(i));
            }
        }
        return res;
    }

    /**
     * Returns an empty string for n of 0 or less.
     */
    String nXChar(int n) {
        String result = "";
        for (int i = 0; i < n; i++) {
            result += "X";
        }
        return result;
    }

    String trimWhiteCharacters(String s) {
        return s.replaceAll("\\s+", "");
    }

    /**
     * Positions are 1-based: ABCDE gives BD here and ACE from getOddString().
     */
    String getEvenString(String s) {
        String result = "";
        for (int i = 0; i < s.length(); i++) {
            if ((i + 1) % 2 == 0) {
                result += Character.toString(s.charAt(i));
            }
        }
        return result;
    }

    String getOddString(String s) {
        String result = "";
        for (int i = 0; i < s.length(); i++) {
            if ((i + 1) % 2 == 1) {
                result += Character.toString(s.charAt(i));
            }
        }
        return result;
    }
}
