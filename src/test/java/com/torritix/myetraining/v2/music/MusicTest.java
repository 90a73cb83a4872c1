/*
 * Robolectric tests drive a training controller activity from the music button through the
 * playlist's folders and song list, and check that the ticked track plays in the shadowed media
 * player. setUp installs DeviceMedia as the media store provider and registers a three-minute
 * length with ShadowMediaPlayer for song ids 10 and 11. It then saves a rider and commits the
 * rider's id to the default shared preferences, and tearDown resets the test database. Every click
 * is followed by settle(), which advances the main looper and lets background loaders post their
 * results. addDeviceMedia and playTheSecondSong are public static and take any activity; the
 * Conconi test runs the same flow through them.
 */
package com.torritix.myetraining.v2.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.SensorsTestRider;
import com.torritix.myetraining.db.TestDatabase;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.v2.basetraining.BaseTrainingControllerActivity;
import com.torritix.myetraining.v2.conconi.ConconiControllerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * Music during a training: the playlist lists the device's tracks (a media store with one album
 * of two songs), the chosen ones play in the player.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {

    /** The device's media store: one album, "Road", with two songs. */
    public static class DeviceMedia extends ContentProvider {
        /**
         * Each row is song id, title, artist, album name and album id; both songs share album id
         * 1, so there is one album and filtering by it keeps both songs.
         */
        private static final Object[][] SONGS = {
                {10L, "First light", "The Riders", "Road", 1L},
                {11L, "Long climb", "The Riders", "Road", 1L}};

        @Override public boolean onCreate() { return true; }

        /**
         * Answers both album and song URIs with a MatrixCursor whose columns are exactly the
         * requested projection, and ignores the sort order. An albums path yields only the first
         * song's row, which stands for the single album. Otherwise every song is emitted unless
         * selection args are given: then the first arg is compared with the album id when the
         * selection mentions album_id, and with the song id otherwise. For example, args {"11"}
         * without album_id return only "Long climb", and args {"1"} with album_id return both
         * songs.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            boolean albums = uri.getPath().contains("albums");
            for (Object[] song : albums ? new Object[][]{SONGS[0]} : SONGS) {
                // Album queries skip the filter, so they return the album whatever args they
                // carry.
                if (args != null && args.length > 0 && !albums) {
                    Object key = selection.contains("album_id") ? song[4] : song[0];
                    if (!key.toString().equals(args[0])) continue;
                }
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    switch (projection[i]) {
                        // For an album row, _id carries the album id (1) rather than a song id;
                        // columns not handled here come back null.
                        case "_id": row[i] = albums ? song[4] : song[0]; break;
                        case "title": row[i] = song[1]; break;
                        case "artist": row[i] = song[2]; break;
                        case "album": row[i] = song[3]; break;
                        default: row[i] = null;
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        /**
         * Writes are no-ops returning null or 0, since the tests only read the store.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private Application app;
    private BaseTrainingControllerActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        addDeviceMedia(app);
        Parameters parameters = new Parameters();
        parameters.setWeight(70);
        // The rider is saved with weight and licence set, and its id is committed synchronously to
        // preferences, so both are in place before any test builds an activity.
        User user = SensorsTestRider.create(app, SensorsTestRider.trainer(0, 1), parameters);
        user.setLicence("LICENCE");
        UserHelper.getInstance(app).updateUser(user);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong(Constants.SharedPreferences.USER_ID, user.getId()).commit();
    }

    @After
    public void tearDown() throws Exception {
        TestDatabase.reset();
    }

    /** The device's media store, readable, and its two songs of three minutes for the player. */
    public static void addDeviceMedia(Application app) {
        // Queries against MediaStore URIs now reach DeviceMedia, and storage permissions are
        // granted before any activity can ask for them.
        Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (long id : new long[]{10, 11}) {
            // Each song's content URI (EXTERNAL_CONTENT_URI plus /10 or /11) gets a 180000 ms
            // duration and no preparation delay; this is where getTotalTime's 180000 comes from.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                    Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Long.toString(id))),
                    new ShadowMediaPlayer.MediaInfo(180000, 0));
        }
    }

    /** The music button, then music, the album, "Long climb" ticked and confirmed: it plays. */
    public static void playTheSecondSong(Activity activity) throws InterruptedException {
        // The first open enters top-level entry 0 (music) and the second enters the only album.
        // Position 1 is then "Long climb", whose checkbox is ticked on a row view built from the
        // adapter before confirming.
        activity.findViewById(R.id.music_button).performClick();
        settle();
        ListView list = activity.findViewById(R.id.playlist_listview);
        open(list, 0);
        open(list, 0);
        ((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.song_toggle_button)).setChecked(true);
        activity.findViewById(R.id.confirm_button).performClick();
        settle();
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {   // the loaders query on a background thread
            // Five rounds of 200 ms on the main looper plus 50 ms of real sleep give about one
            // second of looper time and 250 ms of wall time for results to arrive.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
        }
    }

    /**
     * Returns the first held fragment of the requested class, or null so that assertNotNull
     * reports its absence.
     */
    private static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    private static void open(ListView list, int position) throws InterruptedException {
        // The clicked view is built fresh from the adapter, so the item click works without a
        // layout pass of the ListView.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        settle();
    }

    private static String title(ListView list, int position) {
        // Reads the title label from a freshly built row view, as open() does.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.song_title_label)).getText().toString();
    }

    @Test
    public void playlistListsTheDeviceTracksAndThePlayerPlaysThem() throws Exception {
        // setup() takes the activity through create, start and resume before any click.
        activity = Robolectric.buildActivity(BaseTrainingControllerActivity.class).setup().get();
        settle();
        RecyclerView modes = activity.findViewById(R.id.recycler_view);
        modes.findViewHolderForAdapterPosition(1).itemView.performClick();   // level mode
        settle();
        activity.findViewById(R.id.music_button).performClick();
        settle();
        assertNotNull(find(activity.getSupportFragmentManager(), PlaylistFragment.class));
        ListView list = activity.findViewById(R.id.playlist_listview);
        // Each open replaces the adapter's contents, so the count shows which level is displayed.
        assertEquals(2, list.getAdapter().getCount());   // music, video
        open(list, 0);
        assertEquals(1, list.getAdapter().getCount());   // the album
        open(list, 0);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("First light", title(list, 0));
        assertEquals("Long climb", title(list, 1));

        ((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.song_toggle_button)).setChecked(true);
        // Confirming the ticked song swaps the playlist for MusicDisplayFragment and starts
        // playback with that track.
        activity.findViewById(R.id.confirm_button).performClick();
        settle();
        assertNotNull(find(activity.getSupportFragmentManager(), MusicDisplayFragment.class));
        assertEquals("Long climb", activity.getCurrentTrackInfo().title);
        assertEquals(7, activity.getPlayerStatus());   // started
        assertEquals(180000, activity.getTotalTime());   // the song's length, not the time played

        // The same button toggles the player, here from started to paused.
        activity.findViewById(R.id.play_pause_button).performClick();
        settle();
        assertEquals(3, activity.getPlayerStatus());   // paused
    }

    @Test
    public void theConconiTestsMusicDisplayGetsTheSongsLength() throws Exception {
        // A second controller activity gets the same music flow and must report the track and its
        // full length too.
        ConconiControllerActivity conconi = Robolectric.buildActivity(ConconiControllerActivity.class).setup().get();
        settle();
        playTheSecondSong(conconi);
        assertEquals("Long climb", conconi.getCurrentTrackInfo().title);
        assertEquals(180000, conconi.getTotalTime());
    }
}
