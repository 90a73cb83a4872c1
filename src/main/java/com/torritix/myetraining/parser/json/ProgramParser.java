/*
 * Loads the built-in training programs shipped as the asset program/programs.json into
 * DefaultProgram objects, each holding a number and a list of Segments with number, duration and
 * power. getPrograms finds the "programs" array and hands it to readPrograms, which reads each
 * element with readProgram. That in turn reads its "segments" array through readSegments and
 * readSegment. Unknown keys are skipped at every level, and an I/O failure is logged so the caller
 * gets an empty list.
 */
package com.torritix.myetraining.parser.json;

import android.content.Context;
import android.util.JsonReader;

import com.torritix.myetraining.utils.Logging;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Classe di parsing del file dei programmi di default
 */
public class ProgramParser {

    private static final String DEFAULT_PROGRAM_FILE_NAME = "programs.json";
    /**
     * Package-visible asset folder; with the separator "/" the full path becomes
     * program/programs.json.
     */
    static final String PATH_PROGRAM = "program" + File.separator;

    private final Context context;

    public ProgramParser(final Context context) {
        this.context = context;
    }

    public List<DefaultProgram> getPrograms() {
        List<DefaultProgram> defaultPrograms = new ArrayList<>();
        final String path = PATH_PROGRAM + DEFAULT_PROGRAM_FILE_NAME;

        // try-with-resources closes the reader first and then the asset stream, on success or
        // failure.
        try (final InputStream in = this.context.getAssets().open(path);
             JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"))) {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();

                if (name.equals(Keys.ROOT)) {
                    // Assigned only after the whole array is read, so a failure midway leaves the
                    // empty list.
                    defaultPrograms = readPrograms(reader);
                } else {
                    reader.skipValue();
                }

            }
            reader.endObject();
        } catch (final IOException e) {
            Logging.error("Impossibile leggere i programmi di default");
            e.printStackTrace();
        }

        return defaultPrograms;
    }

    /**
     * A missing "number" gives 0, and a missing "segments" key leaves segments null rather than
     * empty.
     */
    private DefaultProgram readProgram(JsonReader reader) throws IOException {
        reader.beginObject();
        int id = 0;
        List<Segment> segments = null;

        while (reader.hasNext()) {
            String name = reader.nextName();

            if (name.equals(Keys.PROGRAM_NUMBER)) {
                id = reader.nextInt();
            } else if (name.equals(Keys.SEGMENTS)) {
                segments = readSegments(reader);
            } else {
                reader.skipValue();
            }

        }
        reader.endObject();

        return new DefaultProgram(id, segments);
    }

    private List<DefaultProgram> readPrograms(JsonReader reader) throws IOException {
        List<DefaultProgram> programs = new ArrayList<>();
        reader.beginArray();

        while (reader.hasNext()) {
            programs.add(readProgram(reader));
        }

        reader.endArray();
        return programs;
    }

    /**
     * Absent fields default to 0; duration is read as a double, so a value like 2.5 is kept whole.
     */
    private Segment readSegment(JsonReader reader) throws IOException {
        reader.beginObject();
        int id = 0;
        double duration = 0.0;
        int power = 0;

        while (reader.hasNext()) {
            String name = reader.nextName();

            if (name.equals(Keys.SEGMENT_NUMBER)) {
                id = reader.nextInt();
            } else if (name.equals(Keys.DURATION)) {
                duration = reader.nextDouble();
            } else if (name.equals(Keys.POWER)) {
                power = reader.nextInt();
            } else {
                reader.skipValue();
            }

        }
        reader.endObject();

        return new Segment(id, duration, power);
    }

    private List<Segment> readSegments(JsonReader reader) throws IOException {
        List<Segment> segments = new ArrayList<>();
        reader.beginArray();

        while (reader.hasNext()) {
            segments.add(readSegment(reader));
        }

        reader.endArray();
        return segments;
    }

    /**
     * PROGRAM_NUMBER and SEGMENT_NUMBER are both "number"; they are told apart only by nesting
     * level, readProgram versus readSegment.
     */
    private static class Keys {
        private static final String ROOT = "programs";
        private static final String PROGRAM_NUMBER = "number";
        private static final String SEGMENTS = "segments";
        private static final String SEGMENT_NUMBER = "number";
        private static final String DURATION = "duration";
        private static final String POWER = "power";
    }

    /**
     * Fields are final; segments may be null when the JSON had no "segments" key.
     */
    public static class DefaultProgram {
        private final int number;
        private final List<Segment> segments;

        DefaultProgram(int number, List<Segment>segments) {
            this.number = number;
            this.segments = segments;
        }

        public int getNumber() {
            return number;
        }

        public List<Segment> getSegments() {
            return segments;
        }
    }

    /**
     * Fields are final and hold one segment's values exactly as read from the asset, with no unit
     * conversion.
     */
    public static class Segment {
        private final int number;
        private final double duration;
        private final int power;

        Segment(int number, double duration, int power) {
            this.number = number;
            this.duration = duration;
            this.power = power;
        }

        public double getDuration() {
            return duration;
        }

        public int getNumber() {
            return number;
        }

        public int getPower() {
            return power;
        }
    }
}
