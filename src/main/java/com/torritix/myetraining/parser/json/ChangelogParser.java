/*
 * Reads a JSON document whose top-level object holds a "changelogs" array and turns it into a list
 * of Changelog entries, each with a version and a list of language/text messages. parse walks the
 * top object and hands the array to readChangeLogs, which passes each "messages" array to
 * readMessages. Keys it does not recognise are skipped at every level. Any exception is printed
 * and swallowed, so the caller gets an empty list instead of an error, and never a half-read one.
 */
package com.torritix.myetraining.parser.json;

import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Classe di parsing del file di changelog
 */
public class ChangelogParser {

    public List<Changelog> parse(InputStream in) {
        List<Changelog> changelogs = new ArrayList<>();
        JsonReader reader = null;

        try {
            // No charset is given, so the stream is decoded with the platform default charset.
            reader = new JsonReader(new InputStreamReader(in));
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();

                if ("changelogs".equals(name)) {
                    // The list is replaced only once the whole array has been read, so a failure
                    // inside it leaves the earlier value; a repeated "changelogs" key keeps the
                    // last one.
                    changelogs = readChangeLogs(reader);
                } else {
                    reader.skipValue();
                }

            }
            reader.endObject();
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    // Closing the JsonReader also closes the wrapped reader and the caller's
                    // stream; a failure while closing is ignored.
                    reader.close();
                } catch (Exception ignored) {}
            }
        }

        return changelogs;
    }

    private List<Changelog> readChangeLogs(JsonReader reader) throws IOException {
        List<Changelog> changelogs = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            reader.beginObject();
            // version stays null when the key is absent, while messages starts as an empty list
            // and is replaced only when a "messages" array is present.
            Changelog changelog = new Changelog();
            while (reader.hasNext()) {
                String name = reader.nextName();

                if ("version".equals(name)) {
                    changelog.version = reader.nextString();
                } else if ("messages".equals(name)) {
                    changelog.messages = readMessages(reader);
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            changelogs.add(changelog);
        }

        reader.endArray();
        return changelogs;
    }

    /**
     * Missing "lang" or "text" fields are left null, and messages keep the order of the array.
     */
    private List<ChangelogMessage> readMessages(JsonReader reader) throws IOException {
        List<ChangelogMessage> messages = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            reader.beginObject();
            ChangelogMessage message = new ChangelogMessage();
            while (reader.hasNext()) {
                String name = reader.nextName();

                if ("lang".equals(name)) {
                    message.lang = reader.nextString();
                } else if ("text".equals(name)) {
                    message.text = reader.nextString();
                } else {
                    reader.skipValue();
                }
            }
            messages.add(message);
            reader.endObject();
        }

        reader.endArray();
        return messages;
    }

    public static class Changelog {
        private String version;

        private List<ChangelogMessage> messages = new ArrayList<>();

        public String getVersion() {
            return version;
        }

        public List<ChangelogMessage> getMessages() {
            return messages;
        }
    }

    public static class ChangelogMessage {
        private String lang;
        private String text;

        public String getLang() {
            return lang;
        }

        public String getText() {
            return text;
        }
    }
}
