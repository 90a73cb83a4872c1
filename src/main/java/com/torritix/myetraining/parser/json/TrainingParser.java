/*
 * Loads the training plan for one program level from a bundled JSON asset at construction time and
 * keeps it as a list of weeks. The constructor picks the file, then readWeeks walks the "weeks"
 * array, readWeek walks each week's "days", readProgram walks each day's "segments" and
 * readSegment reads each segment's fields. The result is nested Week, DailyProgram and Segment
 * objects. Parsing happens only in the constructor, and getWeeks afterwards returns the same list
 * every time.
 */
package com.torritix.myetraining.parser.json;

import android.content.Context;
import android.util.JsonReader;

import com.torritix.myetraining.utils.Logging;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class TrainingParser {
    private final Context                   context;
    private final List<Week> weeks = new ArrayList<Week>();

    // =============================================================================================

    public TrainingParser(int programLevel, Context context) {
        super();
        this.context = context.getApplicationContext();
        // An IOException is only logged, which leaves weeks empty or holding whatever weeks were
        // read before the failure.
        try {
            this.readWeeks(programLevel);
        }
        catch (IOException ex) {
            Logging.error("Impossibile leggere il JSON di input");
        }
    }

    // =============================================================================================

    public List<Week> getWeeks() {
        // This is the parser's own list rather than a copy, so changes made by one caller are seen
        // by later callers.
        return this.weeks;
    }

    /**
     * Days and segments both use the key time_percentage, and which setter receives the value
     * depends only on the nesting level being read.
     */
    private DailyProgram readProgram(JsonReader jsonReader) throws IOException {
        DailyProgram dailyProgram = new DailyProgram();

        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String name = jsonReader.nextName();
            if(name.equals(KEY_DAY_TIME_PERCENTAGE)) {
                dailyProgram.setTimePercentage(jsonReader.nextDouble());
            }
            else if(name.equals(KEY_SEGMENTS)) {
                jsonReader.beginArray();
                while (jsonReader.hasNext()) {
                    dailyProgram.addSegment(readSegment(jsonReader));
                }
                jsonReader.endArray();
            }
            else {
                jsonReader.skipValue();
            }
        }
        jsonReader.endObject();

        return dailyProgram;
    }

    /**
     * Missing fields keep their defaults: rhythm stays null, and time and timePercentage stay 0.0.
     */
    private Segment readSegment(JsonReader jsonReader) throws IOException {
        Segment segment = new Segment();

        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String name = jsonReader.nextName();
            if(name.equals(KEY_RHYTHM)) {
                segment.setRhythm(jsonReader.nextString());
            }
            else if(name.equals(KEY_SEGMENT_TIME_PERCENTAGE)) {
                segment.setTimePercentage(jsonReader.nextDouble());
            }
            else if(name.equals(KEY_SEGMENT_TIME)) {
                segment.setTime(jsonReader.nextDouble());
            }
            else {
                jsonReader.skipValue();
            }
        }
        jsonReader.endObject();

        return segment;
    }

    /**
     * Days are appended in array order, so an index in a week's list matches the day's position in
     * the file.
     */
    private Week readWeek(JsonReader jsonReader) throws IOException {
        Week week = new Week();

        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String name = jsonReader.nextName();
            if(name.equals(KEY_LOAD_PERCENTAGE)) {
                week.setLoadPercentage(jsonReader.nextDouble());
            }
            else if(name.equals(KEY_DAYS)) {
                jsonReader.beginArray();
                while (jsonReader.hasNext()) {
                    week.addProgram(readProgram(jsonReader));
                }
                jsonReader.endArray();
            }
            else {
                jsonReader.skipValue();
            }
        }
        jsonReader.endObject();

        return week;
    }

    private void readWeeks(int programLevel) throws IOException {
        InputStream inputStream;
        JsonReader  jsonReader;
        // The file name is appended to ProgramParser's program path. Level 0 gives
        // fitness_training.json, 1 gives plain_training.json and 2 gives climb_training.json,
        // while any other level appends nothing.
        StringBuilder pathBuilder = new StringBuilder(ProgramParser.PATH_PROGRAM);

        switch (programLevel) {
            case 0:
                pathBuilder.append(FITNESS_FILE_NAME);;
                break;
            case 1:
                pathBuilder.append(PLAIN_FILE_NAME);
                break;
            case 2:
                pathBuilder.append(CLIMB_FILE_NAME);
                break;
        }
        String path = pathBuilder.toString();
        // The asset is opened before the try, so a missing asset throws straight back to the
        // constructor with no reader to close.
        inputStream = this.context.getAssets().open(path);
        jsonReader  = new JsonReader(new InputStreamReader(inputStream));

        try {
            jsonReader.beginObject();

            // Root keys other than weeks are skipped, and if weeks appeared more than once, every
            // array would be appended.
            while (jsonReader.hasNext()) {
                if (jsonReader.nextName().equals(KEY_WEEKS)) {
                    jsonReader.beginArray();
                    while (jsonReader.hasNext()) {
                        Week weeklyProgram = readWeek(jsonReader);
                        weeks.add(weeklyProgram);
                    }
                    jsonReader.endArray();
                }
                else {
                    jsonReader.skipValue();
                }
            }
            jsonReader.endObject();
        }
        finally {
            // Closing in finally releases the asset stream even when the JSON does not match the
            // expected shape.
            jsonReader.close();
        }
    }

    public static class Segment {

        private String rhythm;
        private double timePercentage;
        private double time;

        Segment() {

        }

        public String getRhythm() {
            return rhythm;
        }

        public double getTime() {
            return time;
        }

        public double getTimePercentage() {
            return timePercentage;
        }

        void setRhythm(String rhythm) {
            this.rhythm = rhythm;
        }

        void setTime(double time) {
            this.time = time;
        }

        void setTimePercentage(double timePercentage) {
            this.timePercentage = timePercentage;
        }
    }

    /**
     * One day's program: its time percentage and its segments in file order.
     */
    public static class DailyProgram {

        private double timePercentage;
        private final List<Segment> segments = new ArrayList<Segment>();

        DailyProgram() {
            super();
        }

        void addSegment(Segment segment) {
            this.segments.add(segment);
        }

        public List<Segment> getSegments() {
            return this.segments;
        }

        public double getTimePercentage() {
            return timePercentage;
        }

        void setTimePercentage(double timePercentage) {
            this.timePercentage = timePercentage;
        }

    }

    /**
     * One week's load percentage and its daily programs in file order.
     */
    public static class Week {
        // == PROPERTIES
        // ========================================================================

        private double loadPercentage;
        private final List<DailyProgram> programs = new ArrayList<DailyProgram>();

        // == CONSTRUCTORS
        // ========================================================================

        Week() {
            super();
        }

        // == METHODS
        // =============================================================================

        void addProgram(DailyProgram program) {
            this.programs.add(program);
        }

        public List<DailyProgram> getDailyPrograms() {
            return this.programs;
        }

        public double getLoadPercentage() {
            return loadPercentage;
        }

        void setLoadPercentage(double loadPercentage) {
            this.loadPercentage = loadPercentage;
        }

    }

    /**
     * KEY_SEGMENT_TIME_PERCENTAGE and KEY_DAY_TIME_PERCENTAGE hold the same string, and they are
     * told apart only by the object level that reads them.
     */
    private static final String KEY_LOAD_PERCENTAGE = "load_percentage";
    private static final String KEY_SEGMENT_TIME = "time";
    private static final String KEY_SEGMENT_TIME_PERCENTAGE = "time_percentage";
    private static final String KEY_RHYTHM = "rhythm";
    private static final String KEY_DAY_TIME_PERCENTAGE = "time_percentage";
    private static final String KEY_SEGMENTS = "segments";
    private static final String KEY_DAYS = "days";
    private static final String KEY_WEEKS = "weeks";
    /**
     * File names that readWeeks appends for levels 1, 2 and 0 respectively.
     */
    private static final String PLAIN_FILE_NAME = "plain_training.json";
    private static final String CLIMB_FILE_NAME = "climb_training.json";
    private static final String FITNESS_FILE_NAME = "fitness_training.json";
}
