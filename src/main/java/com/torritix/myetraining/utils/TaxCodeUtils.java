/*
 * Derives the leading part of a 16-character tax code from personal data and checks codes.
 * calculate() joins three surname letters and three name letters. Only when year, month, day and
 * gender are all set does it add year digits, a month letter and a two-digit day. isConsistent()
 * asks whether a given code starts with that text. isValid() needs no personal data: it checks
 * length, characters and the final check letter. Letter picking is delegated to TaxCodeUtilsInner,
 * and InputData comes from its Builder.
 */
package com.torritix.myetraining.utils;

import android.text.TextUtils;

import java.util.Locale;

public class TaxCodeUtils {
    /**
     * Missing date data drops the whole date block rather than padding it: ROSSI MARIO with no
     * birth date gives RSSMRA.
     */
    private String calculate(InputData inputData) {
        StringBuilder taxCode = new StringBuilder();

        //Surname
        taxCode.append(calculateSurname(inputData.surname));

        //Name
        taxCode.append(calculateName(inputData.name));

        //Day, month, year, gender
        if (inputData.year == 0 || inputData.month < 0 || inputData.day == 0
                || TextUtils.isEmpty(inputData.gender)) {
            // Not enough data
        } else {
            // gender only has to be non-empty here; calculateDay() adds 40 for F alone.
            taxCode.append(calculateDate(inputData.year, inputData.month, inputData.day, inputData.gender));
        }

        //City
        if (!TextUtils.isEmpty(inputData.cityOfBirth)) {
            taxCode.append(calculateCity(inputData.cityOfBirth));
        }

        //Control
        taxCode.append(calculateControl(taxCode.toString()));

        return taxCode.toString();
    }

    /**
     * The comparison is case-sensitive against an upper-case prefix, and a prefix shortened by
     * missing data checks fewer characters.
     */
    public boolean isConsistent(InputData inputData, String actualTaxCode) {
        String calculatedPrefix = calculate(inputData);
        Logging.debug("Calculated prefix: " + calculatedPrefix);
        Logging.debug("Actual tax code: " + actualTaxCode);
        return actualTaxCode.startsWith(calculatedPrefix);
    }

    /**
     * Checks form and check letter only: 16 letters or digits in any case, with the last equal to
     * the letter computed from the first 15. The total modulo 26 plus 65, the code of A, gives
     * that letter: a total of 81 leaves 3 and expects D.
     */
    public boolean isValid(String taxCode) {
        //PESO dei caratteri in posizione dispari
        int[] sumOfOddPos = {1, 0, 5, 7, 9, 13, 15, 17, 19, 21, 2, 4, 18, 20, 11, 3, 6, 8, 12, 14, 16, 10, 22, 25, 24, 23};

        if (taxCode.length() != 16)
            return false;
        taxCode = taxCode.toUpperCase();
        for (int i = 0; i < 16; i++) {
            char c = taxCode.charAt(i);
            if (!((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z')))
                return false;
        }

        // SOMMA PARI
        int sumOddChar = 0;
        // Indexes 1, 3 up to 13 add a plain value, a digit its number and a letter its offset from
        // A, so 7 and H both add 7.
        for (int i = 1; i <= 13; i += 2) {
            char c = taxCode.charAt(i);
            if (c >= '0' && c <= '9') {
                sumOddChar += c - '0';
            } else {
                sumOddChar += c - 'A';
            }
        }

        // SOMMA DISPARI
        int sumEvenChar = 0;
        // Indexes 0, 2 up to 14 are weighted through the table by letter; a digit is first shifted
        // to the letter at the same offset, so 0 weighs like A and 9 like J.
        for (int i = 0; i <= 14; i += 2) {
            int c = taxCode.charAt(i);
            if (c >= '0' && c <= '9') c = c - '0' + 'A';
            sumEvenChar += sumOfOddPos[c - 'A'];
        }

        //CONTROLLO DELLA SOMMA
        return (((sumOddChar + sumEvenChar) % 26) + 65) == taxCode.charAt(15);
    }

    /**
     * Whitespace is removed first, so compound names count as one word. Four or more consonants
     * give the 1st, 3rd and 4th: ROBERTO has R, B, R, T and gives RRT. Consonants always come
     * before vowels, whatever their order in the name.
     */
    private String calculateName(String name) {
        TaxCodeUtilsInner taxCodeUtilsInstance = TaxCodeUtilsInner.getInstance();
        name = taxCodeUtilsInstance.trimWhiteCharacters(name).toUpperCase();

        String s;
        if (name.length() >= 3) {
            int nConsonants = taxCodeUtilsInstance.getConsonantCount(name);

            // Four or more consonants
            if (nConsonants >= 4) {
                s = taxCodeUtilsInstance.getConsonant(name, 1)
                        + taxCodeUtilsInstance.getConsonant(name, 3)
                        + taxCodeUtilsInstance.getConsonant(name, 4);
            }
            // Exactly three consonants
            else if (nConsonants >= 3) {
                s = taxCodeUtilsInstance.getFirstConsonants(name, 3);
            }
            // Fewer than three consonants
            else {
                // MARIO has only M and R, so one vowel completes it: MRA.
                s = taxCodeUtilsInstance.getFirstConsonants(name, nConsonants)
                        + taxCodeUtilsInstance.getFirstVowels(name, 3 - nConsonants);
            }
        }
        // Less than three chars
        else {
            // Shorter names take consonants then vowels, padded with X: LI becomes LIX.
            s = calculateShort(name);
        }

        return s;
    }

    /**
     * Unlike the name rule, three or more consonants always give the first three, so BIANCHI gives
     * BNC where the name rule would give BCH.
     */
    private String calculateSurname(String surname) {
        TaxCodeUtilsInner taxCodeUtilsInstance = TaxCodeUtilsInner.getInstance();
        surname = taxCodeUtilsInstance.trimWhiteCharacters(surname).toUpperCase();

        String s;
        if (surname.length() >= 3) {
            int nConsonants = taxCodeUtilsInstance.getConsonantCount(surname);

            // At least three consonants
            if (nConsonants >= 3) {
                s = taxCodeUtilsInstance.getFirstConsonants(surname, 3);
            }
            // Fewer than three consonants
            else {
                // RIVA has only R and V, so its first vowel completes it: RVI.
                s = taxCodeUtilsInstance.getFirstConsonants(surname, nConsonants)
                        + taxCodeUtilsInstance.getFirstVowels(surname, 3 - nConsonants);
            }
        }
        // Less than three chars
        else {
            s = calculateShort(surname);
        }

        return s;
    }

    /**
     * A name or surname of fewer than three letters: its consonants, then its vowels, padded with X.
     */
    private String calculateShort(String part) {
        TaxCodeUtilsInner taxCodeUtilsInstance = TaxCodeUtilsInner.getInstance();
        int nConsonants = taxCodeUtilsInstance.getConsonantCount(part);
        // part.length() - nConsonants is the vowel count, so every character is kept before the X
        // padding: O gives OXX.
        String letters = taxCodeUtilsInstance.getFirstConsonants(part, nConsonants)
                + taxCodeUtilsInstance.getFirstVowels(part, part.length() - nConsonants);
        return letters + taxCodeUtilsInstance.nXChar(3 - letters.length());
    }

    private String calculateDate(int year, int month, int day, String gender) {
        return calculateYear(year) + calculateMonth(month) + calculateDay(day, gender);
    }

    /**
     * The day is zero-padded, and only gender F adds 40, so day 5 gives 45 for F and 05 otherwise.
     */
    private String calculateDay(int day, String gender) {
        String d = String.format(Locale.US, "%02d", day);
        if ("F".equals(gender)) {
            return Integer.toString(Integer.parseInt(d) + 40);
        } else {
            return d;
        }
    }

    /**
     * Keeps the digits after the first two: 1985 gives 85.
     */
    private String calculateYear(int year) {
        return Integer.toString(year).substring(2);
    }

    private String calculateCity(String city) {
        return "";
    }

    private String calculateControl(String taxCode) {
        return "";
    }

    /**
     * month is zero-based, so 0 gives A and 5 gives H; anything outside 0 to 11 gives an empty
     * string.
     */
    private String calculateMonth(int month) {
        String s;
        switch (month + 1) {
            case 1:
                s = "A";
                break;
            case 2:
                s = "B";
                break;
            case 3:
                s = "C";
                break;
            case 4:
                s = "D";
                break;
            case 5:
                s = "E";
                break;
            case 6:
                s = "H";
                break;
            case 7:
                s = "L";
                break;
            case 8:
                s = "M";
                break;
            case 9:
                s = "P";
                break;
            case 10:
                s = "R";
                break;
            case 11:
                s = "S";
                break;
            case 12:
                s = "T";
                break;
            default:
                s = "";
        }
        return s;
    }


    /**
     * Filled only through Builder. Unset day and year stay 0 and an unset month stays -1, which
     * calculate() treats as missing.
     */
    public static class InputData {
        private String name;
        private String surname;
        private String gender;
        private int day;
        private int month;
        private int year;
        private String cityOfBirth;

        public static class Builder {
            private String name;
            private String surname;
            private String gender;
            private int day;
            /**
             * -1 marks the month unset because 0 is January in calculateMonth().
             */
            private int month = -1;
            private int year;
            private String cityOfBirth;

            public Builder name(String name) {
                this.name = name;
                return this;
            }

            public Builder surname(String surname) {
                this.surname = surname;
                return this;
            }

            public Builder gender(String gender) {
                this.gender = gender;
                return this;
            }

            public Builder day(int day) {
                this.day = day;
                return this;
            }

            public Builder month(int month) {
                this.month = month;
                return this;
            }

            public Builder year(int year) {
                this.year = year;
                return this;
            }

            public Builder cityOfBirth(String cityOfBirth) {
                this.cityOfBirth = cityOfBirth;
                return this;
            }

            /**
             * Copies the builder's current values, so later setter calls leave an already built
             * InputData unchanged.
             */
            public InputData build() {
                InputData inputData = new InputData();
                inputData.name = name;
                inputData.surname = surname;
                inputData.gender = gender;
                inputData.day = day;
                inputData.month = month;
                inputData.year = year;
                inputData.cityOfBirth = cityOfBirth;
                return inputData;
            }
        }
    }
}
