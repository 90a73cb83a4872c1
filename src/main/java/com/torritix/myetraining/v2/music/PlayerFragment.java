/*
 * Plays a playlist of MediaStore audio and video items through a single MediaPlayer and reports
 * progress to a PlayerDelegate. refreshPlaylist checks the storage permission, then runs
 * GeneratePlaylistTask, which looks up each selected ID in the background and sorts the results.
 * Its onPostExecute swaps in the new playlist and starts or resumes a track. The toggle, next and
 * previous buttons and onCompletion move currentTrackIndex and call switchTrack, which prepares
 * asynchronously; onPrepared starts playback and the PlayHandler tick loop. currentState follows
 * the MediaPlayer state machine so that each call is made only where it is allowed.
 */
package com.torritix.myetraining.v2.music;

import android.content.ContentResolver;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.entities.TrackInfo;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Retained across activity recreation, so the player, playlist and state outlive a rotation. The
 * same instance serves as the listener for player errors, completion, preparation, video size
 * changes and surface events.
 */
public class PlayerFragment extends Fragment implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener,
        SurfaceHolder.Callback,
        MediaPlayer.OnVideoSizeChangedListener {

    /**
     * Request code passed to requestPermissions. The result handler does not compare it, so any
     * permission result reaches the pending playlist task.
     */
    private static final int ENABLE_READ_EXTERNAL_STORAGE_REQUEST_ID = 1001;

    /**
     * Delay in milliseconds between two PlayHandler ticks.
     */
    private static final long INTERVAL_UPDATE_TIME = 1000L;

    /**
     * Replaced as a whole only in GeneratePlaylistTask.onPostExecute, on the main thread.
     * Elsewhere it is only read, to compute indexes.
     */
    private final ArrayList<TrackInfo> playlist = new ArrayList<>();
    private MediaPlayer player;
    private int currentState = State.IDLE;
    private TrackInfo currentTrackInfo;
    /**
     * -1 means no track is selected. Otherwise it must be a valid index into playlist for
     * getCurrentTrackInfo to return a track.
     */
    private int currentTrackIndex = -1;
    /**
     * Kept in a field so that onRequestPermissionsResult can run it after the grant and onDetach
     * can cancel it.
     */
    private GeneratePlaylistTask generatePlaylistTask;
    private PlayHandler playHandler;
    private PlayerDelegate delegate;

    public void setDelegate(PlayerDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the instance is retained, onCreate runs once, so a single MediaPlayer and
        // handler are created for the fragment's lifetime.
        this.setRetainInstance(true);
        // The handler is bound to the main looper, so time ticks and their delegate calls run on
        // the UI thread.
        playHandler = new PlayHandler(this, getActivity().getMainLooper());
        player = new MediaPlayer();
        player.setOnErrorListener(this);
        player.setOnCompletionListener(this);
        player.setOnPreparedListener(this);
        player.setOnVideoSizeChangedListener(this);
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    /**
     * The player field is kept non-null after release. Setting END is what makes the tick loop
     * skip further player queries.
     */
    public void release() {
        if (player != null) {
            try {
                player.release();
            } catch (Exception e) {
                // Eccezione ignorata
            }
            Logging.info("Rilasciate risorse associate al player");
            currentState = State.END;
            notifyState();
        }
    }

    @Override
    public void onDetach() {
        if (generatePlaylistTask != null) {
            generatePlaylistTask.cancel(true);
            generatePlaylistTask = null;
        }
        // Callbacks that arrive after detaching are dropped, because every delegate call is
        // guarded by a null check.
        delegate = null;
        super.onDetach();
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        if (delegate != null) {
            delegate.onVideoAspectRatioChanged(width, height);
        }
    }

    /**
     * With an empty playlist nothing happens. In IDLE a track is loaded and prepared, PAUSED
     * resumes and STARTED pauses. Any other state, such as PREPARING or ERROR, leaves the press
     * without effect.
     */
    public void onToggleButtonPressed() {
        // Se la lista dei brani è vuota, l'azione non è consentita (avvio, ripresa, pausa, passaggio da un brano all'altro)
        if (playlist.isEmpty()) {
            return;
        }
        switch (currentState) {
            case State.IDLE:
                // Se l'indice attuale non è valido, esegue l'avvio automatico del brano successivo
                if (currentTrackIndex == -1) {
                    // With no track selected yet, getNextIndex turns -1 into (−1+1)%count = 0, the
                    // first track.
                    currentTrackIndex = getNextIndex();
                }
                currentTrackInfo = getCurrentTrackInfo();
                switchTrack();
                break;

            case State.PAUSED:
                player.start();
                Logging.info("Riavvio dopo la pausa");

                currentState = State.STARTED;
                notifyState();
                break;

            case State.STARTED:
                player.pause();
                Logging.info("Richiesta la pausa");

                currentState = State.PAUSED;
                notifyState();
                break;
        }
    }

    /**
     * Only registers the callback. The display is attached later, in surfaceCreated and
     * surfaceChanged.
     */
    public void setSurface(SurfaceView surfaceView) {
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (surfaceHolder != null) {
            surfaceHolder.addCallback(this);
        }
    }

    /**
     * Audio keeps playing when the view closes; only a started video is paused.
     */
    public void onClosed() {
        // Mette in pausa la riproduzione se non lo è già e si trova nello stato di riproduzione di un video
        if (currentState == State.STARTED && currentTrackInfo != null && currentTrackInfo.isVideo) {
            player.pause();
            Logging.verbose("Messa in pausa riproduzione per chiusura a visualizzazione di un video");
            currentState = State.PAUSED;
            notifyState();
        }
    }

    public void refreshPlaylist(Collection<Long> selectedSongIds, Collection<Long> selectedVideoIds) {
        // The task is stored before the permission check so that onRequestPermissionsResult can
        // execute it once the user answers.
        generatePlaylistTask = new GeneratePlaylistTask(selectedSongIds, selectedVideoIds);

        String[] neededPermissions = new String[]{
                Constants.Permissions.READ_EXTERNAL_STORAGE.qualifiedName()
        };
        Utils utils = Utils.getInstance(getContext());
        if (!utils.hasPermissions(neededPermissions)) {
            requestPermissions(neededPermissions, ENABLE_READ_EXTERNAL_STORAGE_REQUEST_ID);
            return;
        }

        generatePlaylistTask.execute();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Utils utils = Utils.getInstance(getContext());
        boolean permissionDenied = !utils.checkPermissionResults(grantResults);
        if (permissionDenied) {
            return;
        }

        // Runs the task created by the last refreshPlaylist. If the permission was already held,
        // that task was executed there.
        if (generatePlaylistTask != null) {
            generatePlaylistTask.execute();
        }
    }

    /**
     * Stops only from states in which MediaPlayer allows stop, then always resets, because
     * setDataSource is accepted only in IDLE.
     */
    public void onNextButtonPressed() {
        int previousState = currentState;
        if (previousState != State.IDLE && previousState != State.INITIALIZED && previousState != State.ERROR) {
            try {
                player.stop();
            } catch (Exception e) {
                // Eccezione ignorata
            }

            Logging.info("Interrotta riproduzione per passaggio di brano");
            currentState = State.STOPPED;
        }

        try {
            player.reset();
        } catch (Exception e) {
            // Eccezione ignorata
        }

        currentState = State.IDLE;
        Logging.info("Riportato il player allo stato IDLE in onNextButtonPressed");
        notifyState();

        // Moves forward and wraps around: with three tracks, index 2 becomes (2+1)%3 = 0.
        currentTrackIndex = getNextIndex();
        currentTrackInfo = getCurrentTrackInfo();
        resetTimeViews();

        // Riavvia la riproduzione solo se era in corso o in preparazione
        if (previousState == State.STARTED || previousState == State.PREPARING) {
            switchTrack();
        }
    }

    /**
     * Mirrors onNextButtonPressed but moves backward and prints stack traces for a failing stop or
     * reset.
     */
    public void onPreviousButtonPressed() {
        int previousState = currentState;
        if (previousState != State.IDLE && previousState != State.INITIALIZED && previousState != State.ERROR) {
            try {
                player.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }

            Logging.info("Interrotta riproduzione per passaggio di brano");
            currentState = State.STOPPED;
        }

        try {
            player.reset();
        } catch (Exception e) {
            e.printStackTrace();
        }

        currentState = State.IDLE;
        Logging.info("Riportato il player allo stato IDLE in onPreviousButtonPressed");
        notifyState();

        // Wraps backward: with three tracks, index 0 becomes (0+3−1)%3 = 2.
        currentTrackIndex = getPreviousIndex();
        currentTrackInfo = getCurrentTrackInfo();
        resetTimeViews();

        // Riavvia la riproduzione solo se era in corso o in preparazione
        if (previousState == State.STARTED || previousState == State.PREPARING) {
            switchTrack();
        }
    }

    /**
     * Resets the player and moves to the next track. Because the index wraps, the playlist loops
     * without end.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Logging.info("Riproduzione completata");
        currentState = State.PLAYBACK_COMPLETED;

        player.reset();
        currentState = State.IDLE;
        Logging.info("Riportato il player allo stato IDLE in onCompletion");
        currentTrackIndex = getNextIndex();
        currentTrackInfo = getCurrentTrackInfo();
        notifyState();

        resetTimeViews();

        // Called after reset so that the player is in IDLE, where setDataSource is allowed.
        switchTrack();

        if (currentTrackInfo != null) {
            Logging.info("Riavvio con la traccia: " + currentTrackInfo.title);
        }
    }

    /**
     * Returns -1 for an empty playlist, which getCurrentTrackInfo turns into a null track.
     */
    private int getNextIndex() {
        int count = playlist.size();
        return count > 0 ? ((currentTrackIndex + 1) % count) : -1;
    }

    private int getPreviousIndex() {
        int count = playlist.size();
        return count > 0 ? ((currentTrackIndex + count - 1) % count) : -1;
    }

    /**
     * Returns null for -1 or for any index beyond the current playlist size.
     */
    public TrackInfo getCurrentTrackInfo() {
        return currentTrackIndex >= 0 && currentTrackIndex < playlist.size() ? playlist.get(currentTrackIndex) : null;
    }

    /**
     * The delegate is told of the new track even when it is null, so the UI can clear itself.
     * After that, a null track loads nothing.
     */
    private void switchTrack() {
        if (delegate != null) {
            delegate.onTrackChanged(currentTrackInfo);
        }
        if (currentTrackInfo == null) {
            return;
        }
        Uri contentUri = currentTrackInfo.uri;
        try {
            player.setDataSource(getActivity(), contentUri);
            Logging.info("Impostata sorgente: " + contentUri);
            currentState = State.INITIALIZED;

            // Returns at once; playback starts later, in onPrepared. This is why the state is
            // PREPARING rather than STARTED.
            player.prepareAsync();
            Logging.info("Avviata preparazione");
            currentState = State.PREPARING;
            notifyState();

        } catch (Exception e) {
            // On failure the player is returned to IDLE and the state change is reported.
            e.printStackTrace();
            try {
                player.reset();
            } catch (Exception resetException) {
                // Eccezione ignorata
            }
            currentState = State.IDLE;
            notifyState();
        }
    }

    /**
     * Returning false tells MediaPlayer the error was not handled, so onCompletion follows and
     * resets the player before moving to the next track.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        currentState = State.ERROR;
        Logging.error("Errore del player: " + what);
        notifyState();
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Logging.info("Preparazione completata");
        currentState = State.PREPARED;

        player.start();
        // Started here because the tick loop only reports while the player is playing.
        startTrackingTime();
        Logging.info("Avviata riproduzione");
        currentState = State.STARTED;
        notifyState();
    }

    private void startTrackingTime() {
        // Clears any pending tick first so that each preparation leaves a single tick loop, not
        // one more per track.
        playHandler.removeMessages(PlayHandler.WHAT_UPDATE_TIME);
        Message message = playHandler.obtainMessage(PlayHandler.WHAT_UPDATE_TIME);
        message.sendToTarget();
    }

    private void resetTimeViews() {
        if (delegate != null) {
            // The pair (-1, -1) tells the delegate that no time is known.
            delegate.onTick(-1, -1);
        }
    }

    private void notifyState() {
        if (delegate != null) {
            delegate.onPlayerStateChanged(currentState);
        }
    }

    public int getCurrentState() {
        return currentState;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            player.setDisplay(holder);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        Logging.verbose("surface created");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        try {
            player.setDisplay(holder);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        Logging.verbose("surface changed");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        try {
            player.setDisplay(null);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        Logging.verbose("Display reset");
    }

    /**
     * MediaPlayer reports both values in milliseconds. Called only from PlayHandler, once per
     * tick.
     */
    private void updateTimeViews() {
        int currentTime = player.getCurrentPosition();
        int totalTime = player.getDuration();

        if (delegate != null) {
            delegate.onTick(currentTime, totalTime);
        }
    }

    /**
     * Returns -1 when there is no player or it cannot report a position in its current state.
     */
    public int getElapsedTime() {
        int currentTime = -1;
        if (player != null) {
            try {
                currentTime = player.getCurrentPosition();
            } catch (Exception e) {
                // Il player è al momento in uno stato in cui questa informazione non è disponibile
            }
        }
        return currentTime;
    }

    public int getTotalTime() {
        int totalTime = -1;
        // MediaPlayer knows the duration only once the track is prepared; asked earlier, as when the
        // music display opens while the playlist is still loading, it goes to its error state.
        if (player != null && (currentState == State.PREPARED || currentState == State.STARTED || currentState == State.PAUSED)) {
            totalTime = player.getDuration();
        }
        return totalTime;
    }

    /**
     * Receives track changes, time ticks, state codes from State and video dimensions. Each call
     * is skipped while no delegate is set.
     */
    public interface PlayerDelegate {
        void onTrackChanged(TrackInfo trackInfo);

        void onTick(int currentTime, int totalTime);

        void onPlayerStateChanged(int state);

        void onVideoAspectRatioChanged(int width, int height);
    }

    /**
     * Integer codes for the MediaPlayer states plus ERROR and END. The private constructor keeps
     * the class from being instantiated.
     */
    public static class State {
        static final int IDLE = 1;
        static final int INITIALIZED = 2;
        static final int PREPARING = 6;
        static final int PREPARED = 5;
        static final int STARTED = 7;
        static final int PAUSED = 3;
        static final int PLAYBACK_COMPLETED = 4;
        static final int STOPPED = 8;

        static final int ERROR = -1;
        static final int END = 0;

        private State() {
        }
    }

    /**
     * Holds the fragment through a WeakReference so that a pending tick cannot keep it alive. If
     * the fragment has been collected, the message is dropped and the loop ends.
     */
    private static class PlayHandler extends Handler {
        static final int WHAT_UPDATE_TIME = 0;

        private final WeakReference<PlayerFragment> reference;

        PlayHandler(PlayerFragment fragment, Looper mainLooper) {
            super(mainLooper);
            reference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            PlayerFragment playerFragment = reference.get();
            if (playerFragment == null) {
                return;
            }

            switch (msg.what) {
                case WHAT_UPDATE_TIME:
                    // isPlaying and the position queries can throw IllegalStateException in some
                    // player states. The exception is caught so the loop survives.
                    try {
                        if (playerFragment.player != null
                                && playerFragment.currentState != State.END
                                && playerFragment.currentState != State.ERROR
                                && playerFragment.player.isPlaying()) {
                            playerFragment.updateTimeViews();
                        }
                    } catch (Exception e) {
                        // Se il player si trova in uno stato in cui quest'informazione non è disponibile,
                        // l'eccezione viene ignorata
                    }
                    // Always rescheduled, even while paused or idle, so updates resume by
                    // themselves once playback starts again.
                    sendMessageDelayed(obtainMessage(WHAT_UPDATE_TIME), INTERVAL_UPDATE_TIME);
                    break;
            }
        }
    }

    /**
     * A non-static inner class, so onPostExecute works directly on the fragment's player, state
     * and playlist.
     */
    private class GeneratePlaylistTask extends AsyncTask<Void, Void, List<TrackInfo>> {
        private final Collection<Long> selectedSongIds;
        private final Collection<Long> selectedVideoIds;

        GeneratePlaylistTask(Collection<Long> selectedSongIds, Collection<Long> selectedVideoIds) {
            this.selectedSongIds = selectedSongIds;
            this.selectedVideoIds = selectedVideoIds;
        }

        @Override
        protected List<TrackInfo> doInBackground(Void... params) {
            // A local list is built off the main thread. The shared field is written only in
            // onPostExecute.
            ArrayList<TrackInfo> playlist = new ArrayList<>();

            retrieveAudioInfo(playlist);
            retrieveVideoInfo(playlist);

            // Uses TrackInfo's natural ordering, so audio and video entries are merged into one
            // order.
            Collections.sort(playlist);
            return playlist;
        }

        @Override
        protected void onPostExecute(List<TrackInfo> playlist) {
            // A player that is not preparing, playing or paused is reset, and the selection is
            // cleared before the new list is installed.
            if (currentState != State.PREPARING && currentState != State.STARTED && currentState != State.PAUSED) {
                try {
                    player.reset();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                currentState = State.IDLE;
                Logging.info("Riportato il player allo stato IDLE in onPostExecute");
                currentTrackInfo = null;
                currentTrackIndex = -1;
                notifyState();

            } else {
                // Se il brano in corso di riproduzione o pausa non è nella playlist attuale, viene aggiunto
                // alla nuova playlist
                if (currentTrackInfo != null) {
                    // Relies on TrackInfo equality. The current track is kept in the new list so
                    // its index stays valid while it plays.
                    if (!playlist.contains(currentTrackInfo)) {
                        playlist.add(currentTrackInfo);
                        Collections.sort(playlist);
                    }

                    currentTrackIndex = playlist.indexOf(currentTrackInfo);
                }
            }

            PlayerFragment.this.playlist.clear();
            PlayerFragment.this.playlist.addAll(playlist);

            if (currentState == State.IDLE) {
                // After a reset, this selects index 0 and starts preparing it. For an empty list
                // it yields -1 and a null track, which switchTrack reports without loading
                // anything.
                currentTrackIndex = getNextIndex();
                currentTrackInfo = getCurrentTrackInfo();

                switchTrack();
                Logging.verbose("test 0");
            }
            else if (currentState == State.PAUSED) {
                // In PAUSED, the toggle resumes playback of the kept track.
                onToggleButtonPressed();
                Logging.verbose("test 1");
            }
        }

        /**
         * Runs on the background thread. Each ID gets its own query, and the loop stops early once
         * the task is cancelled.
         */
        private void retrieveAudioInfo(Collection<TrackInfo> playlist) {
            if (!PlayerFragment.this.isAdded()) {
                return;
            }

            ContentResolver contentResolver = PlayerFragment.this.getActivity().getContentResolver();
            Iterator<Long> iterator = (selectedSongIds != null ? selectedSongIds.iterator() : null);

            while (iterator != null && iterator.hasNext() && !isCancelled()) {
                long songId = iterator.next();
                Uri contentUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Long.toString(songId));

                String title;
                String artist;
                String album;

                String[] projection = new String[]{
                        MediaStore.Audio.AudioColumns.TITLE,
                        MediaStore.Audio.AudioColumns.ARTIST,
                        MediaStore.Audio.AudioColumns.ALBUM
                };

                String selection = MediaStore.Audio.AudioColumns._ID + " = ?";
                String[] selectionArgs = new String[]{Long.toString(songId)};

                Cursor metadataCursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
                if (metadataCursor != null) {
                    title = null;
                    artist = null;
                    album = null;

                    // If more than one row matches, the last one wins. When no row matches, the
                    // fields stay null and the ID is skipped.
                    while (metadataCursor.moveToNext()) {
                        title = metadataCursor.getString(0);
                        artist = metadataCursor.getString(1);
                        album = metadataCursor.getString(2);
                    }
                    metadataCursor.close();
                } else {
                    title = artist = album = null;
                }

                // Title and artist are required, but album may be null.
                if (title != null && artist != null) {
                    playlist.add(new TrackInfo(contentUri, title, artist, album, false));
                }
            }
        }

        /**
         * Same lookup as retrieveAudioInfo, against the video table, with entries flagged as
         * video. A missing activity or content resolver yields no videos.
         */
        private void retrieveVideoInfo(Collection<TrackInfo> playlist) {
            FragmentActivity activity = PlayerFragment.this.getActivity();
            if (activity == null) {
                return;
            }
            ContentResolver contentResolver = activity.getContentResolver();
            if (contentResolver == null) {
                return;
            }

            Iterator<Long> iterator = (selectedVideoIds != null ? selectedVideoIds.iterator() : null);

            while (iterator != null && iterator.hasNext() && !isCancelled()) {
                long videoId = iterator.next();
                Uri contentUri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Long.toString(videoId));

                String title;
                String artist;
                String album;

                String[] projection = new String[]{
                        MediaStore.Audio.AudioColumns.TITLE,
                        MediaStore.Audio.AudioColumns.ARTIST,
                        MediaStore.Audio.AudioColumns.ALBUM
                };

                String selection = MediaStore.Video.VideoColumns._ID + " = ?";
                String[] selectionArgs = new String[]{Long.toString(videoId)};

                // Gli elementi non trovati sono ignorati
                Cursor metadataCursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
                title = null;
                artist = null;
                album = null;

                if (metadataCursor != null) {
                    while (metadataCursor.moveToNext()) {
                        title = metadataCursor.getString(0);
                        artist = metadataCursor.getString(1);
                        album = metadataCursor.getString(2);
                    }
                    metadataCursor.close();
                }

                // Entries without a title or artist are left out of the playlist.
                if (title != null && artist != null) {
                    playlist.add(new TrackInfo(contentUri, title, artist, album, true));
                }
            }
        }
    }
}
