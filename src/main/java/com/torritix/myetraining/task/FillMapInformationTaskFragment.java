package com.torritix.myetraining.task;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;
import com.torritix.myetraining.entities.CourseMap;
import com.torritix.myetraining.network.GeonamesFacade;
import com.torritix.myetraining.parser.xml.KmlParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Retained fragment that completes parsed course maps with start and end locality names, point
 * elevations and placeholder names, handing each map to the host as soon as it is ready.
 */
public class FillMapInformationTaskFragment extends Fragment implements Task {


	public static class Keys {

		public static final String MAP_DATA_LIST = create("MAP_DATA_LIST");

		private static String create(String key) {
			return String.format("%s.key.%s", FillMapInformationTaskFragment.class.getName(), key);
		}

		private Keys() {
		}
	}

	public interface Callbacks {
		void onMapInformationFillingStarted();
		void onMapInformationFillingEnded();
		void onTrackImported(CourseMap map, List<CourseMap.Point> points);
	}

	private class FillMapInformationTask extends AsyncTask<KmlParser.CourseMapData, Void, Void> {

		@Override
		protected void onPreExecute() {
			if(callbacks != null) {
				callbacks.onMapInformationFillingStarted();
			}
		}

		@Override
		protected Void doInBackground(KmlParser.CourseMapData... params) {

			GeonamesFacade geonames = GeonamesFacade.getInstance();

			for(int i = 0; i < params.length; i++) {
				KmlParser.CourseMapData data = params[i];
				CourseMap map = data.getCourseMap();
				List<CourseMap.Point> pointList = null;

				// Recuperare informazioni aggiuntive relative alla posizione di partenza e d'arrivo del percorso
				try {
					// Only the first geocoder result is used; an I/O failure leaves both names as
					// they were, and the fallback below fills empty ones.
					List<Address> start = geocoder.getFromLocation(map.getStartLatitude(), map.getStartLongitude(), 1);
					List<Address> end = geocoder.getFromLocation(map.getEndLatitude(), map.getEndLongitude(), 1);
					if(start != null && !start.isEmpty()) {
						map.setStartName(start.get(0).getLocality());
					}
					if(end != null && !end.isEmpty()) {
						map.setEndName(end.get(0).getLocality());
					}
				} catch (IOException e) {
					// Non riuscito e verrà utilizzato il nominativo di default per il campo
				}

				// Recuperare l'altitudine per i punti
				pointList = data.getCourseMapPoints();
				// Elevations are fetched only for tracks whose KML carried none.
				if(!data.hasAltitude()) {
					geonames.calculateElevation(map, pointList);
				}

				// Controllare i campi dell'oggetto per eventuali valori nulli da sostituire
				String unknown;
				try {
					// getResources throws while the fragment is detached, hence the "-" fallback.
					unknown = getResources().getString(R.string.unknown);
				}
				catch(Exception e) {
					unknown = "-";
				}
				if(TextUtils.isEmpty(map.getName())) {
					map.setName(unknown);
				}
				if(TextUtils.isEmpty(map.getStartName())) {
					map.setStartName(unknown);
				}
				if(TextUtils.isEmpty(map.getEndName())) {
					map.setEndName(unknown);
				}

				// Eseguire il callback al fragment chiamante
				// (attendendo che il fragment sia collegato a un'attività che implementi i callback)
				try {
					// Blocks the worker until onAttach sets callbacks and notifies; the callback
					// then runs on this background thread, not the UI thread. An interrupt, as
					// from cancel(true), ends the worker.
					synchronized (FillMapInformationTaskFragment.this) {
						while (callbacks == null) {
							FillMapInformationTaskFragment.this.wait();
						}
						callbacks.onTrackImported(map, pointList);
					}
				}
				catch(InterruptedException ex) {
					return null;
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			if(callbacks != null) {
				callbacks.onMapInformationFillingEnded();
			}
			fillMapInformationTask = null;
		}
	}

	////////// MEMBERS //////////
	private FillMapInformationTask fillMapInformationTask;
	private Callbacks callbacks;
	private Geocoder geocoder;

	////////// THREAD-MANAGEMENT OVERRIDE //////////
	@Override
	public void cancel() {
		if(fillMapInformationTask != null) {
			fillMapInformationTask.cancel(true);
			fillMapInformationTask = null;
		}
	}

	@Override
	public boolean isPending() {
		return (fillMapInformationTask != null) && (fillMapInformationTask.getStatus() != AsyncTask.Status.FINISHED);
	}

	////////// EXTERNAL INTERFACE //////////
	@Override
	public void execute(Bundle extras) {

		// Recuperare le mappe caricate dai parametri
		ArrayList<KmlParser.CourseMapData> dataList = extras.getParcelableArrayList(Keys.MAP_DATA_LIST);

		if(dataList != null) {
			// Gestire cancellazione di un eventuale operazione in corso
			cancel();

			// Gestire creazione e lancio del thread
			fillMapInformationTask = new FillMapInformationTask();
			// Each list entry becomes one varargs element, processed in list order.
			fillMapInformationTask.execute(dataList.toArray(new KmlParser.CourseMapData[0]));
		}
	}

	////////// LIFECYCLE OVERRIDE //////////
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// Collegare l'attività che ospita il fragment se essa implementa la corretta interfaccia di callback
		if((context instanceof Callbacks)) {
			// Same lock as the wait in doInBackground; notify wakes the worker waiting for a host.
			synchronized (this) {
				this.callbacks = (Callbacks) context;
				this.notify();
			}
		}

		// Inizializzare un'istanza di Geocoder
		if(geocoder == null) {
			// Created with the first attached context and kept across reattachments, since the
			// instance is retained.
			geocoder = new Geocoder(context);
		}
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setRetainInstance(true);
	}

	@Override
	public void onDestroy() {
		cancel();
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		callbacks = null;
		super.onDetach();
	}

}
