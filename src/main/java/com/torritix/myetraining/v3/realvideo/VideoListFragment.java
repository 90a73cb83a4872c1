package com.torritix.myetraining.v3.realvideo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.FailedTransactionHelper;
import com.torritix.myetraining.db.RealVideoHelper;
import com.torritix.myetraining.db.RealVideoSearchCriteria;
import com.torritix.myetraining.entities.FailedTransaction;
import com.torritix.myetraining.entities.Page;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.RealVideo;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.service.RealVideoDownloadService;
import com.torritix.myetraining.utils.Converters;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.StateFragment;
import com.torritix.myetraining.utils.TransactionLogger;
import com.torritix.myetraining.utils.Utils;
import com.torritix.myetraining.v2.gui.FontCache;
import com.torritix.myetraining.v2.realvideo.RealVideoController;
import com.torritix.myetraining.v3.tips.TipManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Fragment che visualizza la lista dei video.
 */
public class VideoListFragment extends Fragment implements View.OnClickListener {

	/**
	 * Numero della pagina iniziale.
	 */
	private static final int INITIAL_PAGE_NUMBER = 1;

	/**
	 * Indica se rendere visibile il pulsante corrispondente alla sezione corrente nella barra di selezione.
	 */
	private boolean makeActiveSelectorVisibleSentinel;

	/**
	 * Numero dell'ultima pagina dei video già scaricata.
	 */
	private long lastCachedVideoPageIndex;

	/**
	 * Numero della pagina corrente visualizzata nella lista dei video.
	 */
	private long currentVideoPageIndex = -1;

	/**
	 * Numero di pagine totali per la sezione attualmente selezionata.
	 */
	private long totalVideoPages;

	/**
	 * Key creator.
	 */
	private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(VideoListFragment.class);

	/**
	 * Keys of the bundle kept in StateFragment.
	 */
	private static class Keys {
		/** Chiave dell'indice di elemento della barra di selezione. */
		public static final String CURRENT_SECTION = KEY_CREATOR.key("CURRENT_SECTION");

		/** Ranking attualmente impostato. */
		public static final String CURRENT_RANKING = KEY_CREATOR.key("CURRENT_RANKING");

		/** Chiave della lista dei video. */
		public static final String VIDEO_LIST = KEY_CREATOR.key("VIDEO_LIST");

		/** Chiave del video attualmente impostato. */
		public static final String REAL_VIDEO = KEY_CREATOR.key("REAL_VIDEO");

		/** Chiave dell'ultima pagina dei video già scaricata. */
		public static final String LAST_CACHED_PAGE = KEY_CREATOR.key("LAST_CACHED_PAGE");

		/** Chiave del numero di pagine totali. */
		public static final String TOTAL_PAGES = KEY_CREATOR.key("TOTAL_PAGES");
	}

	/**
	 * Controller utilizzato per inoltrare le richieste da parte dell'utente.
	 */
	private RealVideoController controller;

	/**
	 * Lista dei video visualizzata.
	 */
	private RecyclerView recyclerView;

	/** Adattatore per la lista dei video. */
	private VideoAdapter videoAdapter;

	/**
	 * Barra di selezione per scegliere il tipo di video da visualizzare.
	 */
	private RecyclerView selector;

	/** Adattatore per la barra di selezione del tipo di video. */
	private SelectorAdapter selectorAdapter;

	/**
	 * Pulsante "Indietro".
	 */
	private View backButton;

	/**
	 * Pulsante "Aiuto".
	 */
	private View helpButton;

	/**
	 * Pulsante "Filtri".
	 */
	private View filterButton;

	/**
	 * Barra di progresso.
	 */
	private View progressBar;

	/**
	 * Dialog per la scelta della risoluzione.
	 */
	private View resolutionDialog;

	/**
	 * Pulsante per la scelta della bassa risoluzione.
	 */
	private View lowResolutionButton;

	/**
	 * Pulsante per la scelta della media risoluzione.
	 */
	private View mediumResolutionButton;

	/**
	 * Pulsante per la scelta dell'alta risoluzione.
	 */
	private View highResolutionButton;

	/**
	 * Barra di progressione per la risoluzione.
	 */
	private View resolutionProgress;

	/**
	 * Video per il quale è stata avanzata una richiesta di download.
	 */
	private RealVideo realVideo;

	/**
	 * Tipo di video attualmente impostato con la barra di selezione.
	 */
	private int currentSection;

	/**
	 * Ranking utilizzato per ordinare la lista dei video.
	 */
	private int currentRanking;

	/**
	 * Tool per la gestione del contenuto dei video.
	 */
	private RealVideoHelper realVideoHelper;

	/**
	 * Helper che gestisce le transazioni per cui si verifica un errore.
	 */
	private FailedTransactionHelper failedTransactionHelper;

	/**
	 * Tool di utilità.
	 */
	private Utils utils;

	/**
	 * Recycler della barra di selezione del ranking.
	 */
	private RecyclerView rankingSelector;

	/** Adattatore per la barra di selezione del ranking. */
	private RankingSelectorAdapter rankingSelectorAdapter;

	public static VideoListFragment newInstance() {
		return new VideoListFragment();
	}

	/**
	 * Chiamato quando viene caricata una nuova pagina di video.
	 * @param page contiene la pagina di video ricevuta.
	 */
	public void onVideoPageLoaded(Page<RealVideo> page) {
		// Hidden even when the page or its record list is null.
		hideProgress();

		if ( page != null ) {
			List<RealVideo> list = page.getRecords();
			if ( list != null ) {
				// The count logged first is the size before the new records are appended.
				Logging.info("Inserimento in coda: " + videoAdapter.items.size() + " video (" + list.size() + " nuovi)");
				lastCachedVideoPageIndex = page.getCurrentPage();
				totalVideoPages = page.getTotalPages();

				// A negative page index with further pages left asks for page
				// lastCachedVideoPageIndex + 1. An index of -1 therefore asks for page 0. The
				// request is sent before this page's records are appended below.
				if ( lastCachedVideoPageIndex < 0 && hasMoreElements() ) {
					// Recupera il prossimo run di video.
					fetchNextPage();
				}

				videoAdapter.load(list);
			}
		}
	}

	/**
	 * Chiamato quando la richiesta di una nuova pagina video inizia.
	 */
	public void onVideoPageLoadStarted() {
		showProgress();
	}

	/**
	 * Chiamato allorquando la risoluzione alla quale deve essere scaricato il video è disponibile.
	 */
	public void onResolutionLoaded() {
		// With no pending video the dialog keeps its spinner and no resolution button changes.
		if ( realVideo == null ) {
			Logging.warning("Why is realvideo null?");
			return;
		}

		// Only the resolutions the video offers get a visible button.
		if ( realVideo.isLowResolution() ) {
			lowResolutionButton.setVisibility(View.VISIBLE);
		} else {
			lowResolutionButton.setVisibility(View.GONE);
		}

		if ( realVideo.isMediumResolution() ) {
			mediumResolutionButton.setVisibility(View.VISIBLE);
		} else {
			mediumResolutionButton.setVisibility(View.GONE);
		}

		if ( realVideo.isHighResolution() ) {
			highResolutionButton.setVisibility(View.VISIBLE);
		} else {
			highResolutionButton.setVisibility(View.GONE);
		}

		resolutionProgress.setVisibility(View.GONE);
	}

	/**
	 * Chiamato allorquando non è stato possibile recuperare la risoluzione alla quale scaricare il video.
	 */
	public void onResolutionLoadFailed(WsException ex) {
		// The spinner and the dialog are hidden while the error is toasted.
		resolutionProgress.setVisibility(View.GONE);
		resolutionDialog.setVisibility(View.GONE);
		Toast.makeText(getContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
	}

	/**
	 * Richiede l'aggiornamento della lista dei video.
	 */
	public void refresh() {
		// Does nothing before onCreate() has built the adapter.
		if ( videoAdapter != null ) {
			Logging.debug("VideoListFragment#refresh");
			videoAdapter.clear();
			currentVideoPageIndex = -1;

			initializeCache();
		}
	}

	/**
	 * Utilizzato per ricevere eventi di errore durante il download dei video.
	 */
	private BroadcastReceiver realvideoDownloadExceptionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent data) {
			try {
				String message = data.getStringExtra(Constants.Extras.REALVIDEO_DOWNLOAD_EXCEPTION_MESSAGE);

				// getContext() is null once the fragment is detached. Any exception raised while
				// toasting is dropped.
				Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
			} catch ( Exception ignored ) {}
		}
	};

	/**
	 * A public no-argument constructor is what the framework uses to recreate the fragment.
	 */
	public VideoListFragment() {
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// Without a RealVideoController host, controller stays null and every action guarded by it
		// is skipped without notice.
		if ( context instanceof RealVideoController ) {
			controller = (RealVideoController) context;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle state = StateFragment.getState(this);

		// Instanzia l'adattatore per la lista dei video
		videoAdapter = new VideoAdapter();

		// Instanzia l'adattatore per la barra di selezione
		selectorAdapter = new SelectorAdapter();
		rankingSelectorAdapter = new RankingSelectorAdapter();

		if ( state != null ) {
			// Recupera la sezione corrente
			currentSection = state.getInt(Keys.CURRENT_SECTION);

			// Recupera il video corrente
			realVideo = state.getParcelable(Keys.REAL_VIDEO);

			// Recupera lo stato della paginazione
			lastCachedVideoPageIndex = state.getLong(Keys.LAST_CACHED_PAGE);
			totalVideoPages = state.getLong(Keys.TOTAL_PAGES);

			// Recupera la lista dei video
			final ArrayList<RealVideo> videoList = state.getParcelableArrayList(Keys.VIDEO_LIST);
			// The adapter is filled before any view exists, so the restored list is already there
			// when onCreateView() attaches it.
			videoAdapter.load(videoList);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mainView = inflater.inflate(R.layout.v3_fragment_video_list, container, false);

		recyclerView = (RecyclerView) mainView.findViewById(R.id.recycler_view);
		backButton = mainView.findViewById(R.id.back_button);
		helpButton = mainView.findViewById(R.id.help_button);
		filterButton = mainView.findViewById(R.id.filter_button);
		progressBar = mainView.findViewById(R.id.progress);
		selector = (RecyclerView) mainView.findViewById(R.id.selector);
		resolutionDialog = mainView.findViewById(R.id.resolution_dialog);
		lowResolutionButton = mainView.findViewById(R.id.resolution_low_button);
		mediumResolutionButton = mainView.findViewById(R.id.resolution_medium_button);
		highResolutionButton = mainView.findViewById(R.id.resolution_high_button);
		resolutionProgress = mainView.findViewById(R.id.resolution_progress);
		rankingSelector = (RecyclerView) mainView.findViewById(R.id.ranking_selector);

		configureVideoRecycler();
		configureSelector();
		configureRankingSelector();

		return mainView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle state = StateFragment.getState(this);

		// Carica eventuali legami con la base dati
		realVideoHelper = RealVideoHelper.getInstance(getContext());

		// FailedTransactionHelper
		failedTransactionHelper = FailedTransactionHelper.getInstance(getContext());

		// Utils
		utils = Utils.getInstance(getContext());

		// Senza uno stato salvato vengono inizializzate la sezione e la lista dei video
		if ( state == null ) {
			RealVideoSearchCriteria criteria;

			// The section comes from the controller's current criteria, with section 0 as
			// fallback. With saved state this whole block is skipped and no reload is asked for.
			if ( controller != null && (criteria = controller.getCriteria()) != null ) {
				currentSection = criteria.toVideoSection();
			} else {
				currentSection = 0;
			}

			// Se la sezione selezionata è la prima viene mostrato il tip corrispondente
			if ( currentSection == 0 ) {
				TipManager.getInstance().showTipWithIndex(6, getActivity());
			}

			// Configura la visibilità del selettore del criterio di ordinamento
			if ( currentSection == 0 || currentSection == 1 ) {
				// Visualizza il selettore
				rankingSelector.setVisibility(View.VISIBLE);

			} else {
				// Nasconde il selettore
				rankingSelector.setVisibility(View.GONE);
			}

			// Inizializza la lista dei video
			videoAdapter.clear();
			initializeCache();
		}

		// Configura la visibilità del filtro e del selettore dell'ordinamento
		boolean rankedSection = currentSection == 0 || currentSection == 1;
		filterButton.setVisibility(rankedSection ? View.VISIBLE : View.GONE);
		rankingSelector.setVisibility(rankedSection ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onStart() {
		super.onStart();

		backButton.setOnClickListener(this);
		helpButton.setOnClickListener(this);
		filterButton.setOnClickListener(this);
		lowResolutionButton.setOnClickListener(this);
		mediumResolutionButton.setOnClickListener(this);
		highResolutionButton.setOnClickListener(this);

		// Visualizza la voce correntemente selezionata
		makeActiveButtonVisible();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Registra il gestore degli errori di download
		IntentFilter filter = new IntentFilter(Constants.Actions.REALVIDEO_DOWNLOAD_EXCEPTION_OCCURRED);

		// Registered in onResume() and removed in onPause(), so download errors are toasted only
		// while the fragment is in the foreground.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(realvideoDownloadExceptionReceiver, filter);
	}

	@Override
	public void onPause() {
		try {
			// Any exception from unregistering is swallowed so that super.onPause() is always
			// reached.
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(realvideoDownloadExceptionReceiver);
		} catch ( Exception ignored ) {}

		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// State goes to StateFragment rather than outState, and onCreate() and onActivityCreated()
		// read it back from there. Only section, loaded list, paging counters and pending video
		// are kept.
		// currentRanking is not, so it starts again at 0.
		Bundle state = new Bundle();

		state.putInt(Keys.CURRENT_SECTION, currentSection);
		state.putParcelableArrayList(Keys.VIDEO_LIST, videoAdapter.items);
		state.putParcelable(Keys.REAL_VIDEO, realVideo);
		state.putLong(Keys.LAST_CACHED_PAGE, lastCachedVideoPageIndex);
		state.putLong(Keys.TOTAL_PAGES, totalVideoPages);

		StateFragment.saveState(state, this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if ( transactionLogger != null ) {
			// The download transaction log is closed together with the fragment.
			transactionLogger.close();
		}
	}

	@Override
	public void onClick(View view) {
		switch ( view.getId() ) {
			case R.id.back_button:
				if ( controller != null ) {
					Bundle event = RealVideoController.Events.make(RealVideoController.Events.BACK);
					controller.handleEvent(event);
				}
				break;
			case R.id.filter_button:
				if ( controller != null ) {
					Bundle event = RealVideoController.Events.make(RealVideoController.Events.OPEN_FILTER);
					controller.handleEvent(event);
				}
				break;
			case R.id.help_button:
				if ( controller != null ) {
					Bundle event = RealVideoController.Events.make(RealVideoController.Events.HELP_REQUESTED);
					controller.handleEvent(event);
				}
				break;
			case R.id.resolution_low_button:
				// realVideo is the video stored by onActionButtonPressed(). The file size follows
				// the chosen resolution, so startDownload() saves both together.
				realVideo.setResolution("low");
				realVideo.setFileSize(realVideo.getLowSize());

				resolutionDialog.setVisibility(View.GONE);
				startDownload(realVideo);
				break;
			case R.id.resolution_medium_button:
				realVideo.setResolution("medium");
				realVideo.setFileSize(realVideo.getMediumSize());

				resolutionDialog.setVisibility(View.GONE);
				startDownload(realVideo);
				break;
			case R.id.resolution_high_button:
				realVideo.setResolution("high");
				realVideo.setFileSize(realVideo.getHighSize());

				resolutionDialog.setVisibility(View.GONE);
				startDownload(realVideo);
				break;
			default:
				break;
		}
	}

	/**
	 * Visualizza la barra di progresso durante il caricamento della lista dei video, al posto
	 * del pulsante di aiuto.
	 */
	private void showProgress() {
		helpButton.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Nasconde la barra di progresso al termine del caricamento della pagina video. Al posto della barra
	 * di progresso viene visualizzato il pulsante di aiuto.
	 */
	private void hideProgress() {
		progressBar.setVisibility(View.GONE);
		helpButton.setVisibility(View.VISIBLE);
	}

	private class RankingSelectorItemDecoration extends RecyclerView.ItemDecoration {

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			super.getItemOffsets(outRect, view, parent, state);

			int position = selector.getChildAdapterPosition(view);
			DisplayMetrics metrics = getResources().getDisplayMetrics();

			// Aggiunge lo spazio per la prima voce
			if ( position == 0 ) {
				outRect.left = 0;
			} else {
				// Each inner edge gets 0.5 dp, so neighbours sit 1 dp apart and the outer edges
				// stay flush. The int cast truncates: at density 1.0 the gap per side is 0 px, at
				// 2.0 it is 1 px.
				outRect.left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, metrics);
			}

			// Aggiunge lo spazio per l'ultima voce
			if ( position == rankingSelectorAdapter.getItemCount() - 1 ) {
				outRect.right = 0;
			} else {
				outRect.right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, metrics);
			}
		}
	}

	/**
	 * Configura la lista dei video.
	 */
	private void configureVideoRecycler() {
		// Read from resources, so the column count can vary by configuration.
		int columns = getResources().getInteger(R.integer.realvideo_column_count);

		GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columns);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(videoAdapter);
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				// Viene mantenuta una cache solo per le sezioni 0 e 1
				if ( currentSection == 0 || currentSection == 1 ) {
					// The cast holds because configureVideoRecycler() installs a
					// GridLayoutManager.
					GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
					int lastCompletelyVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();

					updateVideoCache(lastCompletelyVisibleItemPosition);
				}
			}
		});
	}

	/**
	 * Configura la barra di selezione del tipo di video.
	 */
	private void configureSelector() {
		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);

		selector.setLayoutManager(layoutManager);
		selector.addItemDecoration(new SelectorItemDecoration());
		selector.setAdapter(selectorAdapter);
	}

	/**
	 * Cambia il tipo di video visualizzati.
	 * @param section tipo di video da visualizzare.
	 */
	private void changeSection(int section) {
		currentSection = section;

		// Viene impostato l'ordinamento predefinito
		this.currentRanking = 0;

		// Configura la visibilità del selettore dell'ordinamento
		if ( section == 0 || section == 1 ) {
			// Filter and ranking tiles apply only to sections 0 and 1, the same sections that page
			// on scroll.
			filterButton.setVisibility(View.VISIBLE);
			rankingSelector.setVisibility(View.VISIBLE);
		} else {
			filterButton.setVisibility(View.GONE);
			rankingSelector.setVisibility(View.GONE);
		}

		if ( controller != null ) {
			// Inoltra al controller i criteri di selezione della nuova sezione
			RealVideoSearchCriteria criteria = RealVideoSearchCriteria.fromVideoSection(section);
			// New criteria always start from ranking 0, matching the reset above.
			criteria.setOrderBy(currentRanking);

			Bundle event = RealVideoController.Events.make(RealVideoController.Events.FILTER_REQUESTED);
			event.putParcelable(RealVideoController.Keys.CRITERIA, criteria);

			controller.handleEvent(event);

			// Azzera l'attuale lista e richiede nuovamente i video
			videoAdapter.clear();
			// Without a controller the highlight changes but the list is neither cleared nor
			// reloaded.
			initializeCache();
		}

		// Rebinding recolours the tiles, since bind() compares each tile with currentSection.
		selectorAdapter.notifyDataSetChanged();

		// Mostra il tip associato alla sezione selezionata
		if ( currentSection == 0 ) {
			TipManager.getInstance().showTipWithIndex(6, getActivity());
		} else if ( currentSection == 1 ) {
			TipManager.getInstance().showTipWithIndex(7, getActivity());
		} else if ( currentSection == 4 ) {
			TipManager.getInstance().showTipWithIndex(8, getActivity());
		}

		// Rebound so the reset ranking 0 shows as selected.
		rankingSelectorAdapter.notifyDataSetChanged();
	}

	/**
	 * Rende visibile il pulsante corrispondente alla sezione selezionata.
	 */
	private void makeActiveButtonVisible() {
		// Called from onStart() so that the tile of a restored or controller-given section is
		// scrolled into view. A section missing from the list yields -1.
		int position = selectorAdapter.getIndexForSection(currentSection);
		selector.scrollToPosition(position);
	}

	/**
	 * Imposta l'ordinamento utilizzato per la visualizzazione dei video.
	 * @param ranking modalità di ordinamento.
	 */
	private void setOrderBy(int ranking) {
		currentRanking = ranking;
		rankingSelectorAdapter.notifyDataSetChanged();

		if ( controller != null ) {
			RealVideoSearchCriteria criteria;

			if ( (criteria = controller.getCriteria()) != null ) {
				// The controller's own criteria object is changed in place and sent back with
				// event 12. With no criteria only the highlight changes.
				criteria.setOrderBy(ranking);

				Bundle event = RealVideoController.Events.make(RealVideoController.Events.FILTER_REQUESTED);
				event.putParcelable(RealVideoController.Keys.CRITERIA, criteria);
				controller.handleEvent(event);

				videoAdapter.clear();
				initializeCache();

				// Shown here directly; onVideoPageLoaded() hides it again.
				showProgress();
			}
		}
	}

	/**
	 * Inizializza la cache dei video.
	 */
	private void initializeCache() {
		if ( controller != null ) {
			// Richiede al controller di recuperare i video
			Logging.info("Reinizializza cache dei video");
			// Same event as fetchNextPage() but without a page value. Every caller clears the
			// adapter first, so the results start a new list rather than extend the old one.
			Bundle event = RealVideoController.Events.make(RealVideoController.Events.PAGE_REQUESTED);
			controller.handleEvent(event);
		}
	}

	/**
	 * Possibilmente richiede il caricamento della prossima pagina.
	 * @param lastCompletelyVisibleItemPosition posizione dell'ultimo video completamente visibile rispetto alla lista corrente.
	 */
	private void updateVideoCache(int lastCompletelyVisibleItemPosition) {
		// Position 0, RecyclerView.NO_POSITION (-1) and positions past the loaded items are all
		// ignored. Nothing is requested until at least the second tile is fully visible.
		if ( lastCompletelyVisibleItemPosition > 0 && lastCompletelyVisibleItemPosition < videoAdapter.items.size() ) {
			// Ottiene il numero di pagina effettivo
			long previousPage = currentVideoPageIndex;
			// Pages are taken to hold 10 videos each, so the visible page is the position divided
			// by 10, rounded down. Position 27 gives page 2, and positions 20 to 29 all give page
			// 2. Scrolling within one page returns early below. refresh() sets the index back to
			// -1, so the first page seen after it always counts as a change.
			currentVideoPageIndex = lastCompletelyVisibleItemPosition / 10;

			// La pagina è sempre la stessa
			if ( previousPage == currentVideoPageIndex ) {
				return;
			}

			// Se la pagina visibile è l'ultima scaricata, viene richiesto il caricamento
			// dei video della pagina successiva (se disponibili)
			if ( currentVideoPageIndex == lastCachedVideoPageIndex && hasMoreElements() ) {
				// Ma se un altro caricamento è già in corso non viene eseguita alcuna richiesta.
				if ( !controller.isLoadingVideoList() ) {
					// The next page is requested only while the visible page is exactly the last
					// one cached. That is some 10 tiles before the end of the list, and only if no
					// list load is already running in the controller.
					fetchNextPage();
				}
			}
		}
	}

	/**
	 * Scarica la prossima pagina video.
	 */
	private void fetchNextPage() {
		if ( controller != null ) {
			Bundle event = RealVideoController.Events.make(RealVideoController.Events.PAGE_REQUESTED);
			// The page asked for is always one past the last cached page, whatever page is
			// visible. initializeCache() sends the same event 17 without this value.
			event.putLong(RealVideoController.Keys.VALUE, lastCachedVideoPageIndex + 1);

			controller.handleEvent(event);
		}
	}

	/**
	 * Indica se sono disponibili altre pagine di video da scaricare.
	 * @return true se la sezione corrente è paginata e l'ultima pagina non è ancora stata scaricata.
	 */
	private boolean hasMoreElements() {
		// Sections 2, 3 and 4 are never paged. Page indices count from 0 here: with 5 total pages,
		// more are available while the last cached index is at most 3, and index 4 is the last
		// page.
		return currentSection != 2 && currentSection != 3 && currentSection != 4
				&& lastCachedVideoPageIndex < totalVideoPages - 1;
	}

	/**
	 * Adapter per la barra di selezione del ranking.
	 */
	private class RankingSelectorAdapter extends RecyclerView.Adapter<SelectorHolder> {
		private final List<Integer> rankings;

		/**
		 * The order here is the display order of the ranking tiles.
		 */
		public RankingSelectorAdapter() {
			this.rankings = new ArrayList<>();

			rankings.add(0);
			rankings.add(3);
			rankings.add(2);
			rankings.add(4);
			rankings.add(5);
			rankings.add(6);
		}

		@Override
		public int getItemCount() {
			return rankings.size();
		}

		@Override
		public void onBindViewHolder(SelectorHolder holder, int index) {
			this.bind(holder, rankings.get(index));
		}

		@Override
		public SelectorHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = View.inflate(getContext(), R.layout.v3_tile_video_selector_item, null);

			return new SelectorHolder(view);
		}

		/**
		 * Recupera l'indice del ranking indicato.
		 * @param section modalità di ordinamento.
		 * @return la posizione, oppure -1 se non è stato trovato alcun elemento associato a quel valore.
		 */
		public int getIndexForSection(int section) {
			int index = -1;

			// Returns the first match, or -1 when the value is not in the list.
			for ( int i = 0; i < rankings.size() && index < 0; i++ ) {
				if ( rankings.get(i) == section ) {
					index = i;
				}
			}

			return index;
		}

		/**
		 * Calcola la dimensione migliore per l'elemento associato all'indice fornito.
		 * @param index indice dell'elemento.
		 * @return dimensione ideale.
		 */
		private float calculateOptimalWidth(int index) {
			// Calcola lo spazio complessivo richiesto dai titoli
			String[] titles = new String[6];

			// The order of these titles must follow the rankings list (0, 3, 2, 4, 5, 6), because
			// index i here is position i in that list.
			titles[0] = getString(R.string.all).toUpperCase();
			titles[1] = getString(R.string.video_sort_by_highest_ranking).toUpperCase();
			titles[2] = getString(R.string.video_sort_by_best_vote).toUpperCase();
			titles[3] = getString(R.string.video_sort_by_most_downloaded).toUpperCase();
			titles[4] = getString(R.string.video_sort_by_best_quality).toUpperCase();
			titles[5] = getString(R.string.video_sort_by_longest).toUpperCase();

			float totalTitlesSize = 0;
			for ( String title : titles ) {
				totalTitlesSize += getSizeForSectionTitle(title);
			}

			// Before layout the selector width is 0, so this branch is always taken and each tile
			// gets the width of its own title. Otherwise the space is shared evenly: a 1200 px
			// selector with titles totalling 900 px gives every tile 1200 / 6 = 200 px.
			if ( totalTitlesSize >= selector.getWidth() ) {
				return getSizeForSectionTitle(titles[index]);
			} else {
				// Se lo spazio totale richiesto per la visualizzazione di tutti i titoli è minore dello spazio
				// disponibile, viene ritornata una dimensione costante
				return (1F * selector.getWidth() / 6);
			}
		}

		/**
		 * Calcola la dimensione dello spazio utilizzato per la visualizzazione del titolo di sezione indicato.
		 * @param title titolo della sezione.
		 * @return dimensione dello spazio utilizzato per la visualizzazione.
		 */
		private float getSizeForSectionTitle(String title) {
			float width;

			try {
				final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

				float hpadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, displayMetrics);

				float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, displayMetrics);
				Typeface typeface = FontCache.getInstance().getTypefaceByName("OpenSans-Regular.ttf", getContext());

				Paint paint = new Paint();
				paint.setTextSize(textSize);
				paint.setTypeface(typeface);

				float titleTextWidth = paint.measureText(title, 0, title.length());
				// Width is the uppercased title measured at 16 sp in OpenSans-Regular, plus 25 dp
				// of padding on each side. At density 2.0 that is 100 px of padding plus the text
				// width.
				width = hpadding * 2 + titleTextWidth;
			} catch ( Throwable ignored ) {
				ignored.printStackTrace();
				// Any failure gives a fixed 200 px, including getResources() throwing once the
				// fragment is detached.
				width = 200;
			}

			return width;
		}

		/**
		 * Esegue il binding di una vista con i dati corrispondenti all'indice fornito.
		 * @param ranking modalità di ordinamento.
		 */
		private void bind(SelectorHolder holder, final int ranking) {
			String title;

			switch ( ranking ) {
				case 0:
					title = getString(R.string.all);
					break;
				case 4:
					title = getString(R.string.video_sort_by_most_downloaded);
					break;
				case 2:
					title = getString(R.string.video_sort_by_best_vote);
					break;
				case 5:
					title = getString(R.string.video_sort_by_best_quality);
					break;
				case 3:
					title = getString(R.string.video_sort_by_highest_ranking);
					break;
				case 6:
					title = getString(R.string.video_sort_by_longest);
					break;
				default:
					// An unknown ranking shows the same title as ranking 0.
					title = getString(R.string.all);
					break;
			}

			// Imposta il testo
			holder.titleView.setText(title);

			Resources resources = getResources();
			int darkGrey = ResourcesCompat.getColor(resources, R.color.met_dark_grey, null);

			// Colora lo sfondo a seconda se il pulsante corrisponde all'ordinamento corrente
			int background;
			if ( ranking == currentRanking ) {
				background = ResourcesCompat.getColor(resources, R.color.met_red, null);
			} else {
				background = darkGrey;
			}

			holder.itemView.setBackgroundColor(background);

			// Altera le dimensioni del contenitore
			int width = Math.round(calculateOptimalWidth(getIndexForSection(ranking)));

			ViewGroup.LayoutParams tileLayoutParams = holder.titleView.getLayoutParams();
			tileLayoutParams.width = width;

			// Imposta il nuovo layout per la vista del titolo
			holder.titleView.setLayoutParams(tileLayoutParams);

			// Attribuisce un listener per la gestione del click sulla vista del titolo
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setOrderBy(ranking);
				}
			});
		}
	}

	/**
	 * Adapter per la barra di selezione delle sezioni di video.
	 */
	private class SelectorAdapter extends RecyclerView.Adapter<SelectorHolder> {
		private final List<Integer> sections;

		public SelectorAdapter() {
			this.sections = new ArrayList<>();

			sections.add(0);
			sections.add(1);
			sections.add(2);
			sections.add(3);
			sections.add(4);
		}

		/**
		 * Recupera l'indice della sezione indicata.
		 * @param section indice di sezione.
		 * @return la posizione, oppure -1 se non è stata trovata alcuna sezione associata a quell'indice.
		 */
		public int getIndexForSection(int section) {
			int index = -1;

			for ( int i = 0; i < sections.size() && index < 0; i++ ) {
				if ( sections.get(i) == section ) {
					index = i;
				}
			}

			return index;
		}

		@Override
		public int getItemCount() {
			return sections.size();
		}

		@Override
		public void onBindViewHolder(SelectorHolder holder, int index) {
			this.bind(holder, sections.get(index));
		}

		@Override
		public SelectorHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = View.inflate(getContext(), R.layout.v3_tile_video_selector_item, null);

			return new SelectorHolder(view);
		}

		/**
		 * Calcola la dimensione migliore per l'elemento associato all'indice fornito.
		 * @param index indice dell'elemento.
		 * @return dimensione ideale.
		 */
		private float calculateOptimalWidth(int index) {
			// Calcola lo spazio complessivo richiesto dai titoli
			String[] titles = new String[5];

			// The order must match the sections list, since index i is position i there.
			titles[0] = getString(R.string.real_video).toUpperCase();
			titles[1] = getString(R.string.my_real_video).toUpperCase();
			titles[2] = getString(R.string.real_video_ready).toUpperCase();
			titles[3] = getString(R.string.real_video_downloading).toUpperCase();
			titles[4] = getString(R.string.real_video_download_history).toUpperCase();

			float totalTitlesSize = 0;
			for ( String title : titles ) {
				totalTitlesSize += getSizeForSectionTitle(title);
			}

			// Same rule as the ranking bar with five tiles: a 1000 px selector with titles
			// totalling 800 px gives 200 px each.
			if ( totalTitlesSize >= selector.getWidth() ) {
				return getSizeForSectionTitle(titles[index]);
			} else {
				// Se lo spazio totale richiesto per la visualizzazione di tutti i titoli è minore dello spazio
				// disponibile, viene ritornata una dimensione costante
				return (1F * selector.getWidth() / 5);
			}
		}

		/**
		 * Calcola la dimensione dello spazio utilizzato per la visualizzazione del titolo di sezione indicato.
		 * @param title titolo della sezione.
		 * @return dimensione dello spazio utilizzato per la visualizzazione.
		 */
		private float getSizeForSectionTitle(String title) {
			float width;

			try {
				final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

				float hpadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, displayMetrics);

				float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, displayMetrics);
				Typeface typeface = FontCache.getInstance().getTypefaceByName("OpenSans-Regular.ttf", getContext());

				Paint paint = new Paint();
				paint.setTextSize(textSize);
				paint.setTypeface(typeface);

				float titleTextWidth = paint.measureText(title, 0, title.length());
				// Same measure as the ranking bar: 16 sp text plus 25 dp of padding per side.
				width = hpadding * 2 + titleTextWidth;
			} catch ( Throwable ignored ) {
				ignored.printStackTrace();
				width = 200;
			}

			return width;
		}

		/**
		 * Esegue il binding di una vista con i dati corrispondenti all'indice fornito.
		 * @param section sezione per la quale deve essere eseguito il binding.
		 */
		private void bind(SelectorHolder holder, final int section) {
			String title;

			switch ( section ) {
				case 0:
					title = getString(R.string.real_video);
					break;
				case 1:
					title = getString(R.string.my_real_video);
					break;
				case 2:
					title = getString(R.string.real_video_ready);
					break;
				case 3:
					title = getString(R.string.real_video_downloading);
					break;
				case 4:
					title = getString(R.string.real_video_download_history);
					break;
				default:
					// An unknown section gets no title.
					title = null;
					break;
			}

			// Imposta il testo
			holder.titleView.setText(title);

			Resources resources = getResources();
			int darkGrey = ResourcesCompat.getColor(resources, R.color.met_dark_grey, null);

			// Colora lo sfondo a seconda se il pulsante corrisponde alla sezione corrente
			int background;
			if ( section == currentSection ) {
				background = ResourcesCompat.getColor(resources, R.color.met_red, null);
			} else {
				background = darkGrey;
			}

			holder.itemView.setBackgroundColor(background);

			// Altera le dimensioni del contenitore
			int width = Math.round(calculateOptimalWidth(getIndexForSection(section)));

			ViewGroup.LayoutParams tileLayoutParams = holder.titleView.getLayoutParams();
			tileLayoutParams.width = width;

			// Imposta il nuovo layout per la vista del titolo
			holder.titleView.setLayoutParams(tileLayoutParams);

			// Attribuisce un listener per la gestione del click sulla vista del titolo
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					changeSection(section);
				}
			});
		}
	}

	/**
	 * Holder per la gestione delle voci della barra di selezione.
	 */
	public static class SelectorHolder extends RecyclerView.ViewHolder {
		/** Vista del titolo. */
		private TextView titleView;

		public SelectorHolder(View itemView) {
			super(itemView);

			this.titleView = (TextView) itemView.findViewById(R.id.title_view);
		}
	}

	/**
	 * Decoration per la barra di selezione del tipo di video.
	 */
	private class SelectorItemDecoration extends RecyclerView.ItemDecoration {

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			super.getItemOffsets(outRect, view, parent, state);

			int position = selector.getChildAdapterPosition(view);
			DisplayMetrics metrics = getResources().getDisplayMetrics();

			// Aggiunge lo spazio per la prima voce
			if ( position == 0 ) {
				outRect.left = 0;
			} else {
				// Same spacing rule as the ranking bar: 0.5 dp per inner edge, none on the outer
				// ones.
				outRect.left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, metrics);
			}

			// Aggiunge lo spazio per l'ultima voce
			if ( position == selectorAdapter.getItemCount() - 1 ) {
				outRect.right = 0;
			} else {
				outRect.right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, metrics);
			}
		}
	}

	/**
	 * Adapter per la visualizzazione di una lista di video in righe.
	 */
	private class VideoAdapter extends RecyclerView.Adapter<VideoViewHolder> {
		private final ArrayList<RealVideo> items = new ArrayList<>();
		private final DisplayImageOptions realVideoDisplayOptions;
		private final StringBuilder stringBuilder;
		private final DecimalFormat format;

		public VideoAdapter() {
			this.realVideoDisplayOptions = new DisplayImageOptions.Builder()
					.imageScaleType(ImageScaleType.EXACTLY)
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.build();
			this.stringBuilder = new StringBuilder();
			this.format = new DecimalFormat("#.#");
		}

		/**
		 * Carica una lista di video.
		 * @param items lista di video da aggiungere.
		 */
		public void load(List<RealVideo> items) {
			if ( items != null ) {
				// Appends to the items already held. Callers that need a fresh list call clear()
				// first. A null list leaves the adapter untouched.
				videoAdapter.items.addAll(items);
				videoAdapter.notifyDataSetChanged();
			}
		}

		/**
		 * Elimina la lista di video.
		 */
		public void clear() {
			items.clear();
			notifyDataSetChanged();
		}

		@Override
		public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(getContext()).inflate(R.layout.v3_tile_realvideo_list_item, parent, false);

			return new VideoViewHolder(v);
		}

		@Override
		public void onBindViewHolder(final VideoViewHolder holder, int position) {
			final RealVideo current = items.get(position);

			String readableDistance = getReadableDistance(current.getDistance());

			holder.title.setText(current.getName());
			holder.from.setText(current.getStart());
			holder.to.setText(current.getEnd());
			holder.km.setText(readableDistance);
			Float averageSlope = current.getAverageSlope();
			if(averageSlope!=null){
				holder.altitude.setText(format.format(averageSlope));
			}else {
				holder.altitude.setText(R.string.no_value);
			}

			// Nasconde sempre la pendenza
			holder.altitude.setVisibility(View.INVISIBLE);

			// Viene visualizzato il tag di "nuovo"
			if ( holder.newIndicator != null ){
				if ( current.shouldBeMarkedAsNew() ) {
					holder.newIndicator.setVisibility(View.VISIBLE);
				} else {
					holder.newIndicator.setVisibility(View.GONE);
				}
			}

			String frame = current.getFrame();

			// Carica la miniatura del video; al termine del caricamento nasconde la barra di progresso.
			ImageLoader.getInstance().displayImage(frame, holder.thumb, realVideoDisplayOptions, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					holder.tile_progress.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingStarted(String imageUri, View view) {
					// Clearing the image at load start keeps a recycled tile from showing the
					// previous video's frame.
					holder.thumb.setImageDrawable(null);
				}
			});

			holder.configureTileView();

			// Attribuisce un listener al titolo
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The position is read at click time, so the tile opens the video it shows
					// now, even after the list changed. The thumbnail and delete listeners below
					// use the video captured at bind time.
					int currentPosition = holder.getAdapterPosition();

					// Controlla che l'indice attuale sia valido
					if ( currentPosition >= 0 && currentPosition < items.size() ) {
						RealVideo video = items.get(currentPosition);

						onVideoSelected(video);
					}
				}
			});

			// Attribuisce un listener alla miniatura
			holder.thumb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onActionButtonPressed(current);
				}
			});

			// Attribuisce un listener al pulsante di cancellazione
			holder.tile_action_delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onDeletePressed(current);
					// The progress text is emptied before the tile is rebuilt from the download
					// and database state.
					holder.tile_download_layer.setText("");
					holder.configureTileView();
				}
			});
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		private String getReadableDistance(int meters) {
			// The builder is shared by every bind, so it is emptied first.
			stringBuilder.setLength(0);

			// Example: 12345 m gives 12.345 km, printed as "12.3 km", and 5000 m gives "5 km". The
			// "#.#" pattern keeps at most one decimal and uses the default locale's separator.
			// Miles are used only when the controller's parameters ask for them.
			double distance = (double) meters / 1000d;
			boolean isMiles = false;

			// Viene recuperata l'unità di misura impostata dall'utente
			if ( controller != null ) {
				Parameters parameters = controller.getParameters();
				if ( parameters != null && parameters.getDistanceUnits() == Constants.DistanceUnits.MILES ) {
					distance = Converters.convertKilometersToMiles(distance);
					isMiles = true;
				}
			}

			stringBuilder.append(format.format(distance))
					.append(" ");

			if ( !isMiles ) {
				stringBuilder.append(getString(R.string.unit_km));
			} else {
				stringBuilder.append(getString(R.string.unit_miles));
			}

			return stringBuilder.toString();
		}
	}

	/**
	 * Holder del video.
	 */
	private class VideoViewHolder extends RecyclerView.ViewHolder {
		/** Vista che visualizza la miniatura e il pulsante di azione (play o download). */
		private ImageView thumb;
		private TextView title;
		private TextView from;
		private TextView to;
		private TextView km;
		private TextView altitude;
		private View tile_progress;
		private ProgressBar tile_download_progress;
		private ImageView tile_action_icon;
		private ImageView tile_action_delete;
		private TextView tile_download_layer;
		private View newIndicator;

		/**
		 * Ricevitore degli eventi di download del video.
		 */
		private final BroadcastReceiver realVideoDownloadReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				RealVideo realVideo = null;
				String action = null;

				if ( intent != null ) {
					realVideo = intent.getParcelableExtra(Constants.Extras.REALVIDEO);
					action = intent.getAction();
				}

				int position = VideoViewHolder.this.getAdapterPosition();

				if ( realVideo != null && isAdded() && position >= 0 && position < videoAdapter.items.size() ) {
					RealVideo item = videoAdapter.items.get(position);

					// Every tile receives every download broadcast. Only the tile whose current
					// item equals the broadcast video reacts.
					if ( realVideo.equals(item) ) {
						// -1 marks a missing extra. No progress text is written then.
						long size = intent.getLongExtra(Constants.Extras.REALVIDEO_DOWNLOAD_SIZE, -1);
						long totalSize = intent.getLongExtra(Constants.Extras.REALVIDEO_DOWNLOAD_TOTAL_SIZE, -1);

						// Se è stata specificata la dimensione scaricata, viene visualizzata
						if ( size >= 0 ) {
							String text = getTextForDownloadProgress(size, totalSize);
							tile_download_layer.setText(text);
						}

						if ( Constants.Actions.REALVIDEO_DOWNLOAD_PROGRESS.equals(action) ) {
							if ( size >= 0 ) {
								tile_action_delete.setVisibility(View.VISIBLE);
							}
						} else if ( Constants.Actions.REALVIDEO_DOWNLOAD_FINISHED.equals(action) ) {
							// Nelle sezioni 0 e 1 non viene fatto nulla
							if ( currentSection != 0 && currentSection != 1 ) {
								tile_download_layer.setVisibility(View.GONE);
								tile_download_progress.setVisibility(View.GONE);

								// Se il video è stato scaricato completamente viene mostrato il pulsante play
								if ( utils.isCompletelyDownloaded(item) ) {
									tile_action_icon.setImageResource(R.drawable.v2_play_button);

									// Imposta il testo per indicare che il video è pronto
									tile_download_layer.setVisibility(View.VISIBLE);
									tile_download_layer.setText(getString(R.string.button_run_now).toUpperCase());
								}

								tile_action_icon.setVisibility(View.VISIBLE);
							}
						} else {
							// Negli altri casi riconfigura la vista
							configureTileView();
						}
					}
				}
			}
		};

		/**
		 * Costruttore.
		 * @param itemView vista dell'item.
		 */
		VideoViewHolder(View itemView) {
			super(itemView);

			thumb = (ImageView) itemView.findViewById(R.id.thumb);
			title = (TextView) itemView.findViewById(R.id.title);
			from = (TextView) itemView.findViewById(R.id.from);
			to = (TextView) itemView.findViewById(R.id.to);
			km = (TextView) itemView.findViewById(R.id.km);
			altitude = (TextView) itemView.findViewById(R.id.altitude);
			tile_progress = itemView.findViewById(R.id.tile_progress);
			tile_download_progress = (ProgressBar) itemView.findViewById(R.id.tile_download_progress);
			tile_action_icon = (ImageView) itemView.findViewById(R.id.tile_action_icon);
			tile_action_delete = (ImageView) itemView.findViewById(R.id.tile_action_delete);
			tile_download_layer = (TextView) itemView.findViewById(R.id.tile_download_layer);
			newIndicator = itemView.findViewById(R.id.new_indicator);

			// Registra il ricevitore degli eventi di download
			final IntentFilter filter = new IntentFilter(Constants.Actions.REALVIDEO_DOWNLOAD_FINISHED);
			filter.addAction(Constants.Actions.REALVIDEO_DOWNLOAD_STARTED);
			filter.addAction(Constants.Actions.REALVIDEO_DOWNLOAD_PROGRESS);

			// Each holder registers its own receiver while its view is attached, for STARTED,
			// PROGRESS and FINISHED.
			itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
				@Override
				public void onViewAttachedToWindow(View v) {
					LocalBroadcastManager.getInstance(v.getContext()).registerReceiver(realVideoDownloadReceiver, filter);
				}

				@Override
				public void onViewDetachedFromWindow(View v) {
					LocalBroadcastManager.getInstance(v.getContext()).unregisterReceiver(realVideoDownloadReceiver);
				}
			});
		}

		/**
		 * Configura la vista del video in base alla sezione corrente, allo stato del download
		 * e alla presenza su disco dei dati del video.
		 */
		private void configureTileView() {
			if ( controller != null && isAdded() ) {
				int position = getAdapterPosition();

				RealVideo item;

				if ( position >= 0 && videoAdapter.items != null && position < videoAdapter.items.size() ) {
					item = videoAdapter.items.get(position);

					User user = controller.getCurrentUser();
					// User id 0 is used when the controller has no user.
					long userId = user != null ? user.getId() : 0;

					boolean isExisting = realVideoHelper.isExisting(item.getWsId(), userId);

					// Delete is offered only for a partial file that still has a database row.
					if ( utils.hasBeenPartlyDownloaded(item) && isExisting ) {
						tile_action_delete.setVisibility(View.VISIBLE);
					} else {
						tile_action_delete.setVisibility(View.GONE);
					}

					if ( currentSection == 0 || currentSection == 1 ) {
						// Sections 0 and 1 start from an empty, invisible action icon. Unpurchased
						// videos keep it that way.
						tile_action_icon.setImageDrawable(null);
						tile_action_icon.setVisibility(View.INVISIBLE);
						tile_download_layer.setVisibility(View.GONE);

						// Il pulsante di azione viene mostrato solo per i video acquistati
						if ( item.isPurchased() ) {
							if ( controller.isDownloading(item) ) {
								tile_action_icon.setImageResource(R.drawable.v2_pause_button);

								// Visualizza il messaggio (verrà riempito al momento del progresso del download).
								tile_download_layer.setVisibility(View.VISIBLE);
								tile_download_progress.setVisibility(View.VISIBLE);
							} else {
								tile_download_progress.setVisibility(View.GONE);

								// Se il video è stato scaricato completamente ed esiste sulla base di dati
								// viene mostrato il pulsante play
								if ( utils.isCompletelyDownloaded(item) && isExisting ) {
									tile_action_icon.setImageResource(R.drawable.v2_play_button);

									// Imposta il testo per indicare che il video è pronto
									tile_download_layer.setVisibility(View.VISIBLE);
									tile_download_layer.setText(getString(R.string.button_run_now).toUpperCase());
								} else {
									tile_action_icon.setImageResource(R.drawable.v2_download_button);
								}
							}

							tile_action_icon.setVisibility(View.VISIBLE);
						}
					} else {
						tile_action_icon.setVisibility(View.INVISIBLE);

						if ( controller.isDownloading(item) ) {
							tile_action_icon.setImageResource(R.drawable.v2_pause_button);
							tile_action_icon.setVisibility(View.VISIBLE);
							tile_download_layer.setVisibility(View.VISIBLE);
							tile_download_progress.setVisibility(View.VISIBLE);

							// Recupera lo stato del download e imposta il testo di progresso
							File outputFile = utils.getRealVideoOutputFile(item, null);
							long totalSize = item.getFileSize();
							long size = outputFile != null ? outputFile.length() : 0;

							String text = getTextForDownloadProgress(size, totalSize);
							tile_download_layer.setText(text);
						} else {
							tile_download_layer.setVisibility(View.GONE);
							tile_download_progress.setVisibility(View.GONE);

							// Se il video è stato scaricato completamente ed esiste sulla base di dati
							// viene mostrato il pulsante play
							if ( utils.isCompletelyDownloaded(item) && isExisting ) {
								tile_action_icon.setImageResource(R.drawable.v2_play_button);

								// Imposta il testo per indicare che il video è pronto
								tile_download_layer.setVisibility(View.VISIBLE);
								tile_download_layer.setText(getString(R.string.button_run_now).toUpperCase());
							} else {
								tile_action_icon.setImageResource(R.drawable.v2_download_button);
							}

							tile_action_icon.setVisibility(View.VISIBLE);
						}

					}
				}
			}
		}
	}

	private String getTextForDownloadProgress(long size, long totalSize) {
		String readableSize = utils.formatFileSize(size);
		String readableTotalSize = utils.formatFileSize(totalSize);
		// Formats "done / total" in the default locale, both sizes through utils.formatFileSize().
		return String.format(Locale.getDefault(), "%s / %s", readableSize, readableTotalSize);
	}

	/**
	 * Pulsante di azione del video.
	 */
	private void onActionButtonPressed(RealVideo video) {
		if ( controller == null ) {
			return;
		}

		User user = controller.getCurrentUser();
		long userId = user != null ? user.getId() : 0;

		// Se il file è già su disco avvia la riproduzione
		if ( utils.isCompletelyDownloaded(video) && realVideoHelper.isExisting(video.getWsId(), userId) ) {
			Bundle event = RealVideoController.Events.make(RealVideoController.Events.REAL_VIDEO_TRAINING_REQUESTED);
			event.putParcelable(RealVideoController.Keys.REAL_VIDEO, video);
			event.putInt(RealVideoController.Keys.VALUE, 4);
			controller.handleEvent(event);
		} else {
			// A tap during a download pauses it instead of starting another.
			if ( controller.isDownloading(video) ) {
				controller.pause(video);
			} else {
				// Kept in the field because the resolution buttons and preDownloadPhase() read
				// realVideo rather than a parameter.
				this.realVideo = video;

				// Elite videos act only when purchased. An unpurchased one ignores the tap.
				if ( video.isEliteVideo() ) {
					// Se il video è stato acquistato lo aggiunge al database, se assente, e ne avvia il download
					if ( video.isPurchased() ) {
						if ( !realVideoHelper.isExisting(video.getWsId(), userId) ) {
							realVideoHelper.createVideo(video, userId);
						}

						if ( !controller.isDownloading(video) ) {
							preDownloadPhase();
						}
					}
				} else {
					// Crea il video locale, se assente, come se fosse stato acquistato
					if ( !realVideoHelper.isExisting(video.getWsId(), userId) ) {
						// On the first tap a non-elite video is marked purchased and stored for
						// this user. A transaction record with an empty receipt and type 0 is
						// stored and passed to the controller with event 18. Later taps find the
						// row and go straight to preDownloadPhase().
						video.setPurchased(true);

						realVideoHelper.createVideo(video, userId);

						// Crea uno stub di transazione come se fosse stata generata dall'acquisto
						FailedTransaction failedTransaction = new FailedTransaction();
						failedTransaction.setDate(new Date());
						failedTransaction.setInAppItemCode(video.getInAppItemCode());
						failedTransaction.setItemId(video.getId());
						failedTransaction.setItemWsId(video.getWsId());
						failedTransaction.setReceipt("");
						failedTransaction.setType(0);

						failedTransactionHelper.createFailedTransaction(failedTransaction, userId);

						if ( this.controller != null ) {
							Bundle event = RealVideoController.Events.make(18);
							event.putParcelable(RealVideoController.Keys.REAL_VIDEO, video);
							event.putParcelable(RealVideoController.Keys.TRANSACTION, failedTransaction);

							controller.handleEvent(event);
						}
					}

					preDownloadPhase();
				}
			}
		}
	}

	/**
	 * Si occupa di avviare il download del video.
	 */
	private void preDownloadPhase() {
		if ( controller == null ) {
			return;
		}

		// With nothing on disk a resolution must be chosen first. Event 19 asks for the available
		// resolutions and the dialog opens showing only its spinner. onResolutionLoaded() or
		// onResolutionLoadFailed() later hides the spinner. A partial or complete file skips the
		// dialog and downloads the video as it stands.
		if ( !utils.hasBeenPartlyDownloaded(realVideo) && !utils.isCompletelyDownloaded(realVideo) ) {
			// Viene inoltrata la richiesta per recuperare la risoluzione
			if ( controller != null ) {
				resolutionProgress.setVisibility(View.VISIBLE);
				lowResolutionButton.setVisibility(View.GONE);
				mediumResolutionButton.setVisibility(View.GONE);
				highResolutionButton.setVisibility(View.GONE);

				Bundle event = RealVideoController.Events.make(RealVideoController.Events.RESOLUTIONS_REQUESTED);
				event.putParcelable(RealVideoController.Keys.REAL_VIDEO, realVideo);

				controller.handleEvent(event);

				// Visualizza la dialog in modalità progresso.
				resolutionDialog.setVisibility(View.VISIBLE);
			}
		} else {
			// Il video è già stato scaricato, anche solo in parte: avvia direttamente il download
			startDownload(realVideo);
		}
	}

	/**
	 * Dà inizio al download del video specificato.
	 * @param video video da scaricare.
	 */
	private void startDownload(RealVideo video) {
		final Context context = getContext();

		// Salva l'elemento su DB sqlite
		realVideoHelper.updateVideo(video);

		if ( transactionLogger != null ) {
			transactionLogger.log("Impostata dimensione (startDownload()): " + Utils.getInstance(getContext()).formatFileSize(video.getFileSize()));
		}

		// Avvia il servizio di download
		Intent intent = new Intent(context, RealVideoDownloadService.class);
		intent.putExtra(Constants.Extras.REALVIDEO, video);

		// The video reaches the service only as a Parcelable extra on this intent.
		context.startService(intent);
	}

	/**
	 * Gestisce il click sull'icona di cancellazione del download: mette in pausa il download, elimina il video
	 * dalla base dati e, se il video non è condiviso, cancella i file associati (video, CSV e CSV smussato).
	 * @param video video di interesse.
	 */
	private void onDeletePressed(RealVideo video) {
		if ( controller == null ) {
			return;
		}

		// Innanzitutto mette in pausa il video
		controller.pause(video);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

		// Viene utilizzato l'id salvato nelle preferenze per determinare l'utente proprietario del video
		long userId = preferences.getLong(Constants.SharedPreferences.USER_ID, 0);

		// The row for this user goes first. Files are removed only when isEligibleForRemoval()
		// allows it; otherwise the video counts as shared.
		realVideoHelper.deleteRealVideo(video, userId);

		if ( realVideoHelper.isEligibleForRemoval(video.getWsId()) ) {
			File outputFile = utils.getRealVideoOutputFile(video, null);

			if ( outputFile != null && outputFile.exists() ) {
				// A failed delete is only logged, and the remaining files are still tried.
				if ( outputFile.delete() ) {
					log("File video cancellato");
				} else {
					log("Impossibile cancellare file del video");
				}
			}

			File file = utils.getCsvOutputFile(video);

			if ( file != null && file.exists() ) {
				if ( file.delete() ) {
					log("File CSV cancellato");
				} else {
					log("Impossibile cancellare file CSV");
				}
			}

			file = utils.getSmoothedCsvOutputFile(video);

			if ( file != null && file.exists() ) {
				if ( file.delete() ) {
					log("File CSV smussato cancellato");
				} else {
					log("Impossibile cancellare file CSV smussato");
				}
			}

			log("Eliminate le risorse associate al video");
		} else {
			log("Il video non può essere cancellato perché condiviso!");
		}
	}

	/**
	 * Si occupa di gestire l'evento di selezione di un video Real.
	 * @param video video selezionato.
	 */
	private void onVideoSelected(RealVideo video) {
		if ( controller == null ) {
			return;
		}

		Bundle event = RealVideoController.Events.make(RealVideoController.Events.DETAIL);
		event.putParcelable(RealVideoController.Keys.REAL_VIDEO, video);

		if ( controller != null ) {
			controller.handleEvent(event);
		}
	}

	/**
	 * Logger delle transazioni di download.
	 */
	private final TransactionLogger transactionLogger = TransactionLogger.newInstance("rv_download_");

	/**
	 * Registra un messaggio nel log centrale e nel file di log delle transazioni.
	 * Se il logger delle transazioni non è disponibile, la scrittura su file viene ignorata.
	 * @param message messaggio da registrare.
	 */
	private void log(String message) {
		Logging.debug(message);

		if ( transactionLogger != null ) {
			transactionLogger.log(message);
		}
	}

	/**
	 * Configura il selector per la visualizzazione dei filtri di ordinamento della lista.
	 */
	private void configureRankingSelector() {
		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);

		rankingSelector.setLayoutManager(layoutManager);
		rankingSelector.addItemDecoration(new RankingSelectorItemDecoration());
		rankingSelector.setAdapter(rankingSelectorAdapter);
	}
}
