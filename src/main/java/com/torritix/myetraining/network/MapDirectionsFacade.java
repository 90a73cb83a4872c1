package com.torritix.myetraining.network;

import android.content.Context;
import android.text.TextUtils;

import com.torritix.myetraining.MyETraining;
import com.torritix.myetraining.entities.CourseMap;
import com.torritix.myetraining.parser.json.DirectionsParser;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.Utils;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * Classe nel facilitaare le operazioni relative alle indicazioni stradali
 * da ottenere con Google Maps Directions API.
 *
 */
public class MapDirectionsFacade {
	/* Instances of this class (singleton). */
	private static MapDirectionsFacade instance;
	
	/* Parser the directions. */
	private DirectionsParser directionsParser;
	
	public static MapDirectionsFacade getInstance() {
		return (instance == null) ? instance = new MapDirectionsFacade() : instance;
	}
	
	private MapDirectionsFacade() {}
	
	/**
	 * Ottiene le indicazioni del viaggio specificato.
	 * 
	 * @param track - route which includes origin and destination.
	 * @param waypoints - stops to be included in the route.
	 * 
	 * @return travel's direcions (coordinates).
	 */
	public List<CourseMap.Point> getDirections(CourseMap track, List<CourseMap.Waypoint> waypoints) {
		// A new parser is created for every request. getTotalDistance and getWaypoints read the
		// parser from the most recent call, so getDirections must run first.
		directionsParser = new DirectionsParser();
		List<CourseMap.Point> directions = null;
		final LatLng start = new LatLng(track.getStartLatitude(), track.getStartLongitude());
		final LatLng finish = new LatLng(track.getEndLatitude(), track.getEndLongitude());
		
		// Construct Directions URL for the HTTP request.
		final StringBuilder builder = new StringBuilder("https://maps.googleapis.com/maps/api/directions/json?");
		builder.append("origin=").append(start.latitude).append(",").append(start.longitude);
		builder.append("&destination=").append(finish.latitude).append(",").append(finish.longitude);
		// Coordinates are appended with Double.toString, so they always use a dot as decimal
		// separator.
		builder.append("&sensor=true").append("&mode=driving");
		
		// Chiave API, se configurata.
		final Context context = MyETraining.getInstance().getApplicationContext();
		final Utils utils = Utils.getInstance(context);
		final String apiKey = utils.getGoogleApiKey();
		if(!TextUtils.isEmpty(apiKey)) {
			builder.append("&key=").append(apiKey);
		}
		
		// The pipe separates the features to avoid, as the Directions API expects.
		builder.append("&avoid=tolls|highways|ferries");
		// Waypoints present:
		if(waypoints.size() != 0) {
			// Optimization on:
			builder.append("&waypoints=optimize:true");
			
			for(CourseMap.Waypoint waypoint : waypoints) {
				builder.append("|");
				builder.append(waypoint.getLatitude()).append(",").append(waypoint.getLongitude());
			}
		}
		
		HttpURLConnection conn = null;
		
		try {
			String url = builder.toString();
			Logging.debug("URL per Google Maps: " + url);
			URL directionsUrl = new URL(Connectivity.serviceUrl(url));
			conn = (HttpURLConnection)directionsUrl.openConnection();
			try {
				directionsParser.loadDirections(conn.getInputStream());
				directions = directionsParser.getDirections();
			} finally {
				conn.disconnect();
			}
		} catch(MalformedURLException e) {
			Logging.error("URL per indicazioni stradali non ben formato!");
		} catch (IOException e) {
			Logging.error("Impossbile aprire la connessione con Google Maps Directions!");
		}
		
		// null when the URL is malformed or the connection fails; otherwise whatever the parser
		// produced.
		return directions;
	}
	
	/**
	 * Get total distance of travelling (in meters).
	 * 
	 * @return total travelling's distance (in meters)
	 */
	public double getTotalDistance() {
		return directionsParser.getDistance();
	}
	
	/**
	 * Get waypoints (stops on travel direction). 
	 * 
	 * @return a list of recommended route locations to be visited.
	 */
	public List<CourseMap.Waypoint> getWaypoints() {
		return directionsParser.getWaypoints();
	}
}
