package com.torritix.myetraining.v2.music;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.torritix.myetraining.R;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.StateFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Fragment per la suddivisione della playlist.
 */
public class PlaylistFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    // ====================================================================================== ATTRIBUTI

    /**
     * Id del Loader incaricato di caricare il primo livello (categorie).
     */
    private static final int LOADER_ID_NONE = 0;
    /**
     * Id del Loader incaricato di caricare gli album.
     */
    private static final int LOADER_ID_ALBUMS = 1;
    /**
     * Id del Loader incaricato di caricare i brani di uno specifico album.
     */
    private static final int LOADER_ID_SONGS = 2;
    /**
     * Id del Loader incaricato di caricare i filmati nel terminale.
     */
    private static final int LOADER_ID_VIDEOS = 3;

    /**
     * Id dei Loader per aggiungere o rimuovere i brani di un album selezionato o deselezionato.
     */
    private static final int LOADER_ID_SONGS_ON_ALBUM_ADDED = 4;
    /**
     * Ids 4 and 5 run the album selection callbacks and stay apart from ids 0 to 3, so restarting
     * them never replaces the loader behind the visible list. onLoadFinished tells add from remove
     * by this id.
     */
    private static final int LOADER_ID_SONGS_ON_ALBUM_REMOVED = 5;

    /**
     * Key creator della classe.
     */
    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(PlaylistFragment.class);

    /**
     * Chiavi per lo stato del fragment.
     */
    private static class Keys {
        static final String MEDIA_QUERY = KEY_CREATOR.key("MEDIA_QUERY");
        static final String ALBUM_ID = KEY_CREATOR.key("ALBUM_ID");
    }

    /**
     * Headers disponibili a livello di categorie.
     */
    private String[] baseLevelItems;
    /**
     * Interrogazione ai media attuale.
     */
    private MediaQuery mediaQuery;

    /**
     * Listview delegata alle rappresentazioni.
     */
    private ListView playlistListView;
    /**
     * Pulsanti per l'annullamento delle operazioni.
     */
    private View playlistBackButton;
    /**
     * Label del pulsante indietro.
     */
    private TextView playlistBackButtonLabel;
    /**
     * Titolo della playlist.
     */
    private TextView playlistTitleView;

    /**
     * Adapter di gestione del flusso.
     */
    private MediaAdapter adapter;

    /**
     * Class di mapping per i {@code Media}.
     */
    static class MediaQuery implements Parcelable {
        /**
         * albumId is -1 at every level except the songs level.
         */
        private final long albumId;
        private final int loaderId;

        MediaQuery(int loaderId) {
            this(loaderId, -1);
        }

        MediaQuery(int loaderId, long albumId) {
            this.loaderId = loaderId;
            this.albumId = albumId;
        }

        /**
         * Fields are read in the order writeToParcel writes them, int then long. Example:
         * MediaQuery(LOADER_ID_SONGS, 42) is written as 2 then 42 and read back the same way.
         */
        private MediaQuery(Parcel in) {
            this.loaderId = in.readInt();
            this.albumId = in.readLong();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeInt(this.loaderId);
            parcel.writeLong(albumId);
        }

        long getAlbumId() {
            return this.albumId;
        }

        int getLoaderId() {
            return this.loaderId;
        }

        /**
         * getParcelable uses this CREATOR to rebuild the query from saved state.
         */
        public static Parcelable.Creator<MediaQuery> CREATOR = new Parcelable.Creator<MediaQuery>() {
            @Override
            public MediaQuery createFromParcel(Parcel parcel) {
                return new MediaQuery(parcel);
            }

            @Override
            public MediaQuery[] newArray(int i) {
                return new MediaQuery[i];
            }
        };

        /**
         * Definisce le colonne relative al primo livello (base).
         */
        static final class BaseLevelColumns {
            /**
             * Indices match the columns of BaseLevelCursor: _ID, then name.
             */
            final static int ID = 0;
            final static int TITLE = 1;
        }

        /**
         * Definisce le colonne relative agli album (secondo livello).
         */
        static final class AlbumColumns {
            /**
             * Indices follow ALBUMS_PROJECTION in onCreateLoader: _ID, ALBUM, ARTIST.
             */
            final static int ID = 0;
            final static int TITLE = 1;
            final static int ARTIST = 2;
        }

        /**
         * Definisce le colonne relative a brani (terzo livello).
         */
        static final class SongColumns {
            /**
             * Indices follow SONGS_PROJECTION; ID also matches the single _ID column of the album
             * selection query.
             */
            final static int ID = 0;
            final static int TITLE = 1;
            final static int ARTIST = 2;
        }

        /**
         * Definisce le colonne relative a video (secondo livello).
         */
        static final class VideoColumns {
            /**
             * Indices follow VIDEOS_PROJECTION; its third column, ARTIST, has no index here.
             */
            final static int ID = 0;
            final static int TITLE = 1;
        }
    }

    // ================================================================================= COSTRUTTORI

    /**
     * Costruttore base della classe.
     */
    public PlaylistFragment() {
        super();
    }

    /**
     * Metodo di costruzione rapida per il fragment.
     *
     * @return una nuova istanza del fragment.
     */
    public static PlaylistFragment newInstance() {
        return new PlaylistFragment();
    }

    // ================================================= GESTIONE DELLE SELEZIONI DEGLI ITEMS

    /**
     * Metodo invocato ogni volta che un album viene aggiunto dall'utente. In questa fase vengono
     * ripescate tutte le canzoni associate all'album in questione.
     *
     * @param albumId codice dell'album selezionato.
     */
    private void onAlbumAdded(long albumId) {
        Logging.verbose("Selezionato album: " + albumId);
        /*
         * Carica i brani dell'album tramite una loader callback.
         */
        if (this.selectedAlbums != null) {
            // Aggiunta degli elementi
            this.selectedAlbums.add(albumId);
            // Apertura del loader
            Bundle extra = new Bundle();
            extra.putLong(Keys.ALBUM_ID, albumId);

            // One album is loaded at a time; the others wait in the queue.
            this.pendingAddedAlbums.add(albumId);
            if (this.pendingAddedAlbums.size() == 1)
                getLoaderManager().restartLoader(LOADER_ID_SONGS_ON_ALBUM_ADDED, extra, albumSelectionCallbacks).forceLoad();
        }
    }

    /**
     * Metodo invocato ogni volta che un album viene rimosso dall'utente. In questa fase vengono
     * rimosse tutte le vecchie canzoni.
     *
     * @param albumId codice dell'album relativo al brano.
     */
    private void onAlbumRemoved(long albumId) {
        if (this.selectedAlbums != null) {
            this.selectedAlbums.remove(albumId);
            // Apertura del loader
            Bundle extra = new Bundle();
            extra.putLong(Keys.ALBUM_ID, albumId);
            getLoaderManager().restartLoader(LOADER_ID_SONGS_ON_ALBUM_REMOVED, extra, albumSelectionCallbacks).forceLoad();
        }
    }

    /**
     * Callback invocata ogni volta che una singola canzone viene selezionata.
     *
     * @param songId codice identificativo del brano al di sopra.
     */
    private void onSongAdded(long songId) {
        // Adding does not check for an existing entry, so the same id can appear more than once.
        if (this.selectedSongs != null)
            this.selectedSongs.add(songId);
    }

    /**
     * Metodo invocato ogni volta che una singola canzone viene rimossa DOPO essere stata
     * in precedenza aggiunta. Deseleziona anche l'album corrente.
     *
     * @param songId   codice identificativo del brano corrente.
     */
    private void onSongRemoved(long songId) {
        if (this.selectedSongs != null)
            this.selectedSongs.remove(songId);
        // Songs are only listed at the songs level, so the album in mediaQuery is the one this
        // song belongs to. Unchecking one song drops the album from the selection while its other
        // songs stay selected.
        long albumId = this.mediaQuery.getAlbumId();
        if (this.selectedAlbums != null) {
            if (this.selectedAlbums.contains(albumId))
                this.selectedAlbums.remove(albumId);
        }
    }


    /**
     * Metodo invocato ogni volta che un video viene selezionato dall'utente.
     *
     * @param videoId codice identificativo del video corrente.
     */
    private void onVideoAdded(long videoId) {
        if (this.selectedVideos != null)
            this.selectedVideos.add(videoId);
    }

    /**
     * Metodo invocato ogni volta che un video viene deselezionato dall'utente.
     *
     * @param videoId codice identificativo del video corrente.
     */
    private void onVideoRemoved(long videoId) {
        if (this.selectedVideos != null)
            this.selectedVideos.remove(videoId);
    }

    // ============================================================== LOADER CALLBACK FOR ALBUMS

    private final LoaderManager.LoaderCallbacks<Cursor> albumSelectionCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle extra) {
            // The album id comes from the bundle built in onAlbumAdded or onAlbumRemoved; both use
            // this same query and differ only in the loader id.
            final long albumId = extra.getLong(Keys.ALBUM_ID);
            final String SELECTION = MediaStore.Audio.Media.ALBUM_ID + " = ?";
            final String[] ARGUMENTS = {Long.toString(albumId)};
            // Only _ID is projected, so SongColumns.ID, index 0, reads it in onLoadFinished.
            final String[] PROJECTION = {MediaStore.Audio.Media._ID};

            CursorLoader cL = new CursorLoader(getActivity());
            cL.setProjection(PROJECTION);
            cL.setSelection(SELECTION);
            cL.setSelectionArgs(ARGUMENTS);
            cL.setUri(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
            return cL;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            if (selectedSongs != null) {
                if (cursor != null) {
                    int loaderId = loader.getId();
                    switch (loaderId) {
                        case LOADER_ID_SONGS_ON_ALBUM_ADDED:
                            while (cursor.moveToNext()) {
                                long songId = cursor.getLong(PlaylistFragment.MediaQuery.SongColumns.ID);
                                selectedSongs.add(songId);
                            }
                            break;

                        case LOADER_ID_SONGS_ON_ALBUM_REMOVED:
                            while (cursor.moveToNext()) {
                                long songId = cursor.getLong(PlaylistFragment.MediaQuery.SongColumns.ID);
                                // selectedSongs is a Collection, so the long is boxed and
                                // remove(Object) drops a matching value, never an index. Each call
                                // drops one matching entry.
                                selectedSongs.remove(songId);
                            }
                            break;

                        // Only ids 4 and 5 carry work in this callback; any other id is ignored.
                        case LOADER_ID_NONE:
                        default:
                            // Non fa niente!!!!
                            break;
                    }
                }
            }
            if (loader.getId() == LOADER_ID_SONGS_ON_ALBUM_ADDED && !pendingAddedAlbums.isEmpty()) {
                pendingAddedAlbums.remove(0);
                if (!pendingAddedAlbums.isEmpty()) {
                    Bundle next = new Bundle();
                    next.putLong(Keys.ALBUM_ID, pendingAddedAlbums.get(0));
                    getLoaderManager().restartLoader(LOADER_ID_SONGS_ON_ALBUM_ADDED, next, this).forceLoad();
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    };

    // ============================================================= CALLBACKS DELLA PLAYLIST LOADER

    /**
     * Callback di interazione con la playlist. Definisce all'interno dei metodi richiesti quali
     * attività spedire all'esterno.
     */
    private final LoaderManager.LoaderCallbacks<Cursor> playListLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle extras) {
            // Istanza del loader
            AsyncTaskLoader<Cursor> loader = null;
            // Interrogazione
            switch (mediaQuery.getLoaderId()) {
                case LOADER_ID_ALBUMS:
                    Logging.info("Crea il Loader per gli album");
                    String[] ALBUMS_PROJECTION = {MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST};
                    CursorLoader cL = new CursorLoader(getActivity());
                    cL.setProjection(ALBUMS_PROJECTION);
                    cL.setUri(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI);
                    loader = cL;
                    break;

                case LOADER_ID_SONGS:
                    Logging.info("Crea il Loader per i brani");
                    String[] SONGS_PROJECTION = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST};
                    String[] ARGS = {Long.toString(mediaQuery.getAlbumId())};
                    CursorLoader sL = new CursorLoader(getActivity());
                    sL.setProjection(SONGS_PROJECTION);
                    sL.setSelection(MediaStore.Audio.Media.ALBUM_ID + "= ?");
                    sL.setSelectionArgs(ARGS);
                    sL.setUri(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                    loader = sL;
                    break;

                case LOADER_ID_VIDEOS:
                    Logging.info("Crea il Loader per i video");
                    String[] VIDEOS_PROJECTION = {MediaStore.Video.Media._ID, MediaStore.Video.Media.TITLE, MediaStore.Video.Media.ARTIST};
                    CursorLoader vL = new CursorLoader(getActivity());
                    vL.setProjection(VIDEOS_PROJECTION);
                    vL.setUri(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                    loader = vL;
                    break;

                case LOADER_ID_NONE:
                    Logging.info("Crea il Loader per il primo livello");
                    loader = new BaseLevelCursorLoader(PlaylistFragment.this, getActivity());
                    break;
            }

            return loader;
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            Logging.info("onLoaderReset()");
            // changeCursor also closes the cursor it replaces.
            adapter.changeCursor(null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // Loaders of other levels stay alive and may deliver again; only the current level is shown.
            if (loader.getId() != mediaQuery.getLoaderId())
                return;
            // Each level wires the back button to the level above it: albums and videos go to the
            // base level, songs go back to albums, and the base level reports cancel to the host.
            switch (loader.getId()) {
                case LOADER_ID_ALBUMS:
                    Logging.info("Album caricati");
                    playlistBackButtonLabel.setText(R.string.button_back);
                    playlistBackButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            switchToBaseLevel();
                        }
                    });
                    playlistTitleView.setText(R.string.music);
                    break;

                case LOADER_ID_SONGS:
                    Logging.info("Brani dell'album caricati");
                    playlistBackButtonLabel.setText(R.string.music);
                    playlistBackButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            switchToAlbums();
                        }
                    });
                    ContentResolver cResolver = getActivity().getContentResolver();
                    String[] ALBUMS_PROJECTION = {MediaStore.Audio.Albums.ALBUM};
                    String[] ARGUMENTS = {Long.toString(mediaQuery.getAlbumId())};
                    // This title query runs on the calling thread. _ID is unique, so at most one
                    // row is read; with none the title stays null and the title view is left
                    // empty.
                    Cursor cursor = cResolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, ALBUMS_PROJECTION, MediaStore.Audio.Albums._ID + "= ?", ARGUMENTS, null);
                    String title = null;
                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            // Unica colonna della proiezione: il nome dell'album
                            title = cursor.getString(0);
                        }
                        cursor.close();
                    }
                    playlistTitleView.setText(title);
                    break;

                case LOADER_ID_VIDEOS:
                    Logging.info("Video caricati");
                    playlistBackButtonLabel.setText(R.string.button_back);
                    playlistBackButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            switchToBaseLevel();
                        }
                    });
                    playlistTitleView.setText(R.string.video);
                    break;

                case LOADER_ID_NONE:
                    Logging.info("Primo livello caricato");
                    playlistBackButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (callbacks != null)
                                callbacks.onPlaylistCanceled();
                        }
                    });
                    // The base level leaves the back label as it was.
                    playlistTitleView.setText(getString(R.string.button_playlist));
                    break;
            }

            // Ripristino dell'adapter
            playlistListView.setAdapter(null);
            // Logging
            Logging.info("Elementi trovati: " + (data != null && !data.isClosed() ? data.getCount() : 0));
            // Cambio di cursore
            try {
                // Modifica del cursore
                adapter.swapCursor(data);
                // Ricostruzione dell'adapter
                playlistListView.setAdapter(adapter);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    };

    // ========================================================================= CALLBACKS TO HOST

    /**
     * Callback di comunicazione a terzi parti.
     */
    public interface PlaylistFragmentCallbacks {

        /**
         * Metodo invocato quando l'operazione di creazione della playlist è stata annullata.
         */
        void onPlaylistCanceled();

        /**
         * Metodo invocato quando l'operazione di creazione della playlist è stata confermata. A
         * questo punto l'activity chiamante può, se necessario, recuperare gli oggetti selezionati.
         */
        void onPlaylistConfirmed();

        /**
         * @return la lista di brani attualmente selezionati.
         */
        Collection<Long> getSelectedSongs();

        /**
         * @return la lista di album attualmente selezionati. In questo caso ad ogni brano all'interno
         * della lista viene richiesto la query di tutte le canzoni associati all'album.
         */
        Collection<Long> getSelectedAlbums();

        /**
         * @return la lista di video attualmente selezionati.
         */
        Collection<Long> getSelectedVideos();
    }


    /**
     * @see View.OnClickListener#onClick(View)
     */
    @Override
    public void onClick(View view) {
        // Only the confirm button is routed here; other views keep their own listeners.
        switch (view.getId()) {
            case R.id.confirm_button:
                if (this.callbacks != null) {
                    this.callbacks.onPlaylistConfirmed();
                }
                break;
        }
    }

    // ================================================================== METODI DELL'ITERFACCIA

    private PlaylistFragmentCallbacks callbacks;
    /**
     * These start as the fragment's own lists and are replaced in onAttach by the host's
     * collections, so every add and remove writes straight into the host's selection. If the host
     * returns null, the null checks turn selection changes into no-ops.
     */
    private Collection<Long> selectedVideos = new ArrayList<>();
    private Collection<Long> selectedAlbums = new ArrayList<>();
    private Collection<Long> selectedSongs = new ArrayList<>();
    private View confirmButton;
    /**
     * Album selezionati in attesa del caricamento dei brani; il primo è quello in corso.
     */
    private final ArrayList<Long> pendingAddedAlbums = new ArrayList<>();

    /**
     * @see Fragment#onAttach(Context)
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Callbacks client
        if (context instanceof PlaylistFragmentCallbacks) {
            this.callbacks = (PlaylistFragmentCallbacks) context;
            this.selectedAlbums = this.callbacks.getSelectedAlbums();
            this.selectedVideos = this.callbacks.getSelectedVideos();
            this.selectedSongs = this.callbacks.getSelectedSongs();
        }
    }

    /**
     * @see Fragment#onCreate(Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle restoredState = StateFragment.getState(this);
        // Inizializzazione dei due elementi base
        this.baseLevelItems = new String[]{this.getResources().getString(R.string.music), this.getResources().getString(R.string.video)};
        if (restoredState != null) {
            // State is read back from what onSaveInstanceState stored through StateFragment. Only
            // the current level and album id are kept, because the selections live in the host's
            // collections.
            this.mediaQuery = restoredState.getParcelable(Keys.MEDIA_QUERY);
        } else {
            this.mediaQuery = new MediaQuery(LOADER_ID_NONE);
        }
        // Costruzione dell'adapter
        this.adapter = new MediaAdapter(this.getActivity());
        // Caricamento della mappa con Loader
        this.getLoaderManager().restartLoader(this.mediaQuery.getLoaderId(), null, playListLoaderCallbacks).forceLoad();
    }

    /**
     * @see Fragment#onCreateView(LayoutInflater, ViewGroup, Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.v2_fragment_playlist, container, false);
        this.playlistBackButton = layout.findViewById(R.id.playlist_back_button);
        this.playlistBackButtonLabel = (TextView) layout.findViewById(R.id.playlist_previous_title);
        this.playlistTitleView = (TextView) layout.findViewById(R.id.playlist_title);
        this.confirmButton = layout.findViewById(R.id.confirm_button);
        this.playlistListView = (ListView) layout.findViewById(R.id.playlist_listview);
        // The adapter may still have no cursor here; rows appear once the loader started in
        // onCreate delivers.
        this.playlistListView.setAdapter(this.adapter);
        return layout;
    }

    /**
     * @see Fragment#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();
        // Listeners are attached in onStart, after onCreateView has set the views.
        this.playlistListView.setOnItemClickListener(this);
        this.confirmButton.setOnClickListener(this);
    }

    /**
     * @see Fragment#onSaveInstanceState(Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle mState = new Bundle();
        // Only the query is saved; onCreate reads it back.
        mState.putParcelable(Keys.MEDIA_QUERY, mediaQuery);
        StateFragment.saveState(mState, this);
    }

    /**
     * @see AdapterView.OnItemClickListener#onItemClick(AdapterView, View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // At the base level the item id comes from BaseLevelCursor.getLong(0), which is the row
        // position: 0 is music and 1 is video, in the order of baseLevelItems. At the album level
        // it is the album _ID of the row. Clicks at the song and video levels do nothing here;
        // selection there goes through the toggle buttons.
        switch (this.mediaQuery.getLoaderId()) {
            case LOADER_ID_ALBUMS:
                this.switchToSongs(id);
                break;

            case LOADER_ID_NONE:
                // Posizioni del primo livello: 0 musica, 1 video
                if (id == 0L) {
                    this.switchToAlbums();
                } else if (id == 1L) {
                    this.switchToVideos();
                }
                break;
        }
    }

    // ========================================================= SWITCH TO SONGS / VIDEOS / ALBUMS

    /**
     * Permette di switchare al secondo livello (albums).
     */
    private void switchToAlbums() {
        Logging.info("Scende al livello degli album");
        // mediaQuery must be replaced before restartLoader, because onCreateLoader and the adapter
        // read the level from mediaQuery, not from the loader id.
        this.mediaQuery = new MediaQuery(LOADER_ID_ALBUMS);
        // Caricamento della mappa con Loader
        this.getLoaderManager().restartLoader(LOADER_ID_ALBUMS, null, playListLoaderCallbacks).forceLoad();
    }

    /**
     * Permette di switchare al secondo livello (albums-video).
     */
    private void switchToVideos() {
        Logging.info("Scende al livello dei video");
        this.mediaQuery = new MediaQuery(LOADER_ID_VIDEOS);
        // Caricamento della mappa con Loader
        this.getLoaderManager().restartLoader(LOADER_ID_VIDEOS, null, playListLoaderCallbacks).forceLoad();
    }

    /**
     * Permette di switchare al terzo livello (songs) quando si conosce l'id dell'album.
     *
     * @param albumId codice dell'album di cui mostrare i brani.
     */
    private void switchToSongs(long albumId) {
        Logging.info("Scende al livello dei brani");
        this.mediaQuery = new MediaQuery(LOADER_ID_SONGS, albumId);
        // Caricamento della mappa con Loader
        this.getLoaderManager().restartLoader(LOADER_ID_SONGS, null, playListLoaderCallbacks).forceLoad();
    }

    /**
     * Torna al primo livello di selezione.
     */
    private void switchToBaseLevel() {
        Logging.info("Torna al livello base");
        this.mediaQuery = new MediaQuery(LOADER_ID_NONE);
        // Caricamento della mappa con Loader
        this.getLoaderManager().restartLoader(LOADER_ID_NONE, null, playListLoaderCallbacks).forceLoad();
    }

    // ======================================================================== BASE LEVEL ADAPTER

    /**
     * Componente in grado di definire il cursore per il livello base della playlist, ossia il primo
     * elemento che viene evidenziato all'utente.
     */
    private class BaseLevelCursor extends AbstractCursor implements BaseColumns {
        static final String COLUMN_NAME_NAME = "name";

        @Override
        public int getCount() {
            return baseLevelItems.length;
        }

        @Override
        public String[] getColumnNames() {
            // CursorAdapter finds the row id through the "_id" column, so _ID must stay in this
            // list; index 0 is the column getLong serves.
            return new String[]{_ID, COLUMN_NAME_NAME};
        }

        @Override
        public String getString(int column) {
            // Example: at position 1, column 0 gives "1" and column 1 gives baseLevelItems[1], the
            // video label.
            if (column == 0) {
                int id = this.getPosition();
                return Integer.toString(id);

            } else if (column == 1) {
                int pos = this.getPosition();
                return baseLevelItems[pos];
            }
            // Columns past 1 read as "" here and report null in isNull.
            return "";
        }

        @Override
        public short getShort(int column) {
            // Only getString and getLong(0) carry data; the other numeric getters always return 0.
            return 0;
        }

        @Override
        public int getInt(int column) {
            return 0;
        }

        @Override
        public long getLong(int column) {
            if (column == 0) {
                return this.getPosition();
            }
            return 0;
        }

        @Override
        public float getFloat(int column) {
            return 0;
        }

        @Override
        public double getDouble(int column) {
            return 0;
        }

        @Override
        public boolean isNull(int column) {
            if (column > 1)
                return true;
            return false;
        }
    }

    /**
     * Loader che produce il cursore del livello base.
     */
    private static class BaseLevelCursorLoader extends AsyncTaskLoader<Cursor> {
        /**
         * A weak reference inside a static class keeps the loader from holding on to the fragment.
         * When the fragment is gone the load yields null, and onLoadFinished then shows an empty
         * list.
         */
        private final WeakReference<PlaylistFragment> reference;

        public BaseLevelCursorLoader(PlaylistFragment c, Context context) {
            super(context);
            reference = new WeakReference<>(c);
        }

        @Override
        public Cursor loadInBackground() {
            // Reference to the fragment
            PlaylistFragment baseFragment = reference.get();
            if (baseFragment != null) {
                // BaseLevelCursor is an inner class, so it needs the fragment instance to reach
                // baseLevelItems.
                return baseFragment.new BaseLevelCursor();
            }
            return null;
        }
    }

    // ===================================================================================== ADAPTER

    /**
     * Adapter del fragment.
     */
    private class MediaAdapter extends CursorAdapter {

        public MediaAdapter(Context context) {
            // The adapter starts with no cursor. Flags 0 turn off automatic requery and content
            // observer registration, so the list changes only through changeCursor.
            super(context, null, 0x00);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            Activity hostActivity = getActivity();
            LayoutInflater inflater = hostActivity.getLayoutInflater();
            View result = null;
            // Interrogazione
            switch (mediaQuery.getLoaderId()) {
                default:
                    result = inflater.inflate(R.layout.tile_media_base_item, viewGroup, false);
                    break;

                case LOADER_ID_VIDEOS:
                    result = inflater.inflate(R.layout.tile_media_video_item, viewGroup, false);
                    break;

                case LOADER_ID_ALBUMS:
                    result = inflater.inflate(R.layout.tile_media_album_item, viewGroup, false);
                    break;

                case LOADER_ID_SONGS:
                    result = inflater.inflate(R.layout.tile_media_song_item, viewGroup, false);
                    break;
            }

            return result;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            int loaderId = mediaQuery.getLoaderId();
            switch (loaderId) {

                case LOADER_ID_ALBUMS:
                    bindAlbum(view, cursor);
                    break;

                case LOADER_ID_SONGS:
                    // At the songs level bindFirstLevel also runs. It reads column 1, which is the
                    // song title there as well, and writes only if the row has a media_type_label
                    // view.
                    bindSong(view, cursor);
                    bindFirstLevel(view, cursor);
                    break;

                case LOADER_ID_VIDEOS:
                    bindVideo(view, cursor);
                    break;

                default:
                    bindFirstLevel(view, cursor);
            }
        }

        // ====================================================================================== BIND

        /**
         * Associa il valore del cursore all'album view.
         *
         * @param view   vista dell'album.
         * @param cursor cursore posizionato sull'album.
         */
        private void bindAlbum(View view, Cursor cursor) {
            TextView alTitle = (TextView) view.findViewById(R.id.album_name_label);
            TextView alArtist = (TextView) view.findViewById(R.id.artist_name_label);
            // id is captured as final so the listener reports this row's album even after the
            // cursor has moved on.
            final long id = cursor.getLong(MediaQuery.AlbumColumns.ID);
            CompoundButton checkSong = (CompoundButton) view.findViewById(R.id.album_toggle_button);
            if (checkSong != null) {
                checkSong.setOnCheckedChangeListener(null);
                if (selectedAlbums != null) {
                    checkSong.setChecked(selectedAlbums.contains(id));
                }
                checkSong.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                        // Checking an album starts a load that adds all its songs; unchecking
                        // starts one that removes them.
                        if (checked)
                            onAlbumAdded(id);
                        else
                            onAlbumRemoved(id);
                    }
                });
            }
            String title = cursor.getString(MediaQuery.AlbumColumns.TITLE);
            String artist = cursor.getString(MediaQuery.AlbumColumns.ARTIST);
            if (alTitle != null)
                alTitle.setText(title);
            if (alArtist != null)
                alArtist.setText(artist);
        }

        /**
         * Associa il valore del cursore alla video view.
         *
         * @param view   vista del video.
         * @param cursor cursore posizionato sul video.
         */
        private void bindVideo(View view, Cursor cursor) {
            TextView alTitle = (TextView) view.findViewById(R.id.video_title_label);
            final long id = cursor.getLong(MediaQuery.VideoColumns.ID);
            CompoundButton checkSong = (CompoundButton) view.findViewById(R.id.video_toggle_button);
            if (checkSong != null) {
                checkSong.setOnCheckedChangeListener(null);
                if (selectedVideos != null) {
                    checkSong.setChecked(selectedVideos.contains(id));
                }
                checkSong.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                        if (checked)
                            onVideoAdded(id);
                        else
                            onVideoRemoved(id);
                    }
                });
            }
            String title = cursor.getString(MediaQuery.VideoColumns.TITLE);
            if (alTitle != null)
                alTitle.setText(title);
        }

        /**
         * Associa al valore del cursore la song-view. Associa il valore nella song view.
         *
         * @param view   relative alla fetta da inserire nella song.
         * @param cursor cursore contenente i brani aggiunti.
         */
        private void bindSong(View view, Cursor cursor) {
            TextView alTitle = (TextView) view.findViewById(R.id.song_title_label);
            TextView alArtist = (TextView) view.findViewById(R.id.artist_name_label);
            final long id = cursor.getLong(MediaQuery.SongColumns.ID);
            CompoundButton checkSong = (CompoundButton) view.findViewById(R.id.song_toggle_button);
            if (checkSong != null) {
                checkSong.setOnCheckedChangeListener(null);
                if (selectedSongs != null) {
                    checkSong.setChecked(selectedSongs.contains(id));
                }
                checkSong.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                        if (checked)
                            onSongAdded(id);
                        else
                            onSongRemoved(id);
                    }
                });
            }
            String title = cursor.getString(MediaQuery.SongColumns.TITLE);
            String artist = cursor.getString(MediaQuery.SongColumns.ARTIST);
            if (alTitle != null)
                alTitle.setText(title);
            if (alArtist != null)
                alArtist.setText(artist);
        }

        /**
         * Metodo invocato ogni volta quando si vuole associare alla vista il valore del primo livello
         * del suddivisione. In realtà ogni volta che viene richiesto un livello non successivo viene
         * invocato lo stesso metodo. Associa al valore nella stringa del cursore.
         *
         * @param view   della suddivisione.
         * @param cursor cursore attualmente specificato all'interno del Loader.
         */
        private void bindFirstLevel(View view, Cursor cursor) {
            TextView alTitle = (TextView) view.findViewById(R.id.media_type_label);
            String title = cursor.getString(MediaQuery.BaseLevelColumns.TITLE);
            if (alTitle != null)
                alTitle.setText(title);
        }

    }
}
