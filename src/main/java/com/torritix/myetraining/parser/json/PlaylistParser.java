/*
 * Stores a user's playlist as a JSON file holding three arrays of long ids, for albums, songs and
 * videos, and reads it back. Both methods ask Utils for the file belonging to the stored user.
 * savePlaylist writes the arrays under the Keys names and loadPlaylist matches the same names,
 * with PlaylistInfo carrying the three collections between them. loadPlaylist returns null when
 * there is no file or an I/O error occurs, while savePlaylist does nothing without a file and only
 * prints its I/O errors.
 */
package com.torritix.myetraining.parser.json;

import android.content.Context;
import android.util.JsonReader;
import android.util.JsonWriter;

import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;

@SuppressWarnings("WeakerAccess")
public class PlaylistParser {

    private final User user;
    private final Context context;

    public PlaylistParser(final User user, final Context context) {
        this.user = user;
        // Only the application context is kept, so the parser does not hold a shorter-lived
        // context alive.
        this.context = context.getApplicationContext();
    }

    public PlaylistInfo loadPlaylist() {
        final File playlistFile = Utils.getInstance(this.context).getPlaylistFile(this.user);

        if (playlistFile == null || !playlistFile.exists()) {
            return null;
        }

        JsonReader reader = null;
        try {
            // Reads with UTF-8, the same encoding savePlaylist writes with.
            reader = new JsonReader(new BufferedReader(new InputStreamReader(new FileInputStream(playlistFile), "UTF-8")));

            reader.beginObject();

            // Created before the loop, so an array missing from the file yields an empty
            // collection rather than null; unknown keys are skipped.
            final Collection<Long> albumIds = new ArrayList<>();
            final Collection<Long> songIds = new ArrayList<>();
            final Collection<Long> videoIds = new ArrayList<>();

            while (reader.hasNext()) {
                final String name = reader.nextName();

                if (name.equals(Keys.ALBUM_IDS)) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        albumIds.add(reader.nextLong());
                    }
                    reader.endArray();
                } else if (name.equals(Keys.SONG_IDS)) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        songIds.add(reader.nextLong());
                    }
                    reader.endArray();
                } else if (name.equals(Keys.VIDEO_IDS)) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        videoIds.add(reader.nextLong());
                    }
                    reader.endArray();
                } else {
                    reader.skipValue();
                }

            }

            reader.endObject();

            return new PlaylistInfo(albumIds, songIds, videoIds);
        } catch (final IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (final IOException ignored) {
                }
            }
        }
    }

    /**
     * The file is overwritten from the start; all three arrays are always written, even when
     * empty, and the playlist and each of its collections must be non-null.
     */
    public void savePlaylist(final PlaylistInfo playlist) {
        final File file = Utils.getInstance(this.context).getPlaylistFile(this.user);

        if (file == null) {
            return;
        }

        JsonWriter writer = null;

        try {
            writer = new JsonWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8")));
            writer.beginObject();
            writer.name(Keys.ALBUM_IDS);

            writer.beginArray();

            for (final Long id : playlist.getAlbumIds()) {
                writer.value(id);
            }
            writer.endArray();

            writer.name(Keys.SONG_IDS);
            writer.beginArray();

            for (final Long id : playlist.getSongIds()) {
                writer.value(id);
            }
            writer.endArray();

            writer.name(Keys.VIDEO_IDS);
            writer.beginArray();

            for (final Long id : playlist.getVideoIds()) {
                writer.value(id);
            }
            writer.endArray();

            writer.endObject();
        } catch (final IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    // close flushes the BufferedWriter; without it the buffered JSON may never
                    // reach the file.
                    writer.close();
                } catch (final IOException ignored) {
                }
            }
        }
    }

    private static class Keys {
        private static final String ALBUM_IDS = "albumIds";
        private static final String SONG_IDS = "songIds";
        private static final String VIDEO_IDS = "videoIds";
    }

    /**
     * Holds the given collections as they are, without copying them.
     */
    public static class PlaylistInfo {
        private final Collection<Long> albumIds;
        private final Collection<Long> songIds;
        private final Collection<Long> videoIds;

        public PlaylistInfo(final Collection<Long> albumIds, final Collection<Long> songIds, final Collection<Long> videoIds) {
            this.albumIds = albumIds;
            this.songIds = songIds;
            this.videoIds = videoIds;
        }

        public Collection<Long> getAlbumIds() {
            return this.albumIds;
        }

        public Collection<Long> getSongIds() {
            return this.songIds;
        }

        public Collection<Long> getVideoIds() {
            return this.videoIds;
        }

        /**
         * Albums are not considered: albumIds [5] with no songs and a null videoIds counts as
         * empty.
         */
        public boolean isEmpty() {
            final boolean areSongsEmpty = this.songIds == null || this.songIds.isEmpty();
            final boolean areVideosEmpty = this.videoIds == null || this.videoIds.isEmpty();
            return areSongsEmpty && areVideosEmpty;
        }
    }
}
