/*
 * Computes each course point's cumulative distance and elevation. calculateElevation walks the
 * points once, asking getElevation for the first point, for any point at least
 * REQUEST_DISTANCE_THRESHOLD metres past the previous sample, and for the last point. It then
 * passes the sampled indices to fillMissingElevations, which interpolates linearly between
 * neighbouring samples. getElevation builds each URL in a shared builder and empties it before
 * returning.
 */
package com.torritix.myetraining.network;

import android.location.Location;

import com.torritix.myetraining.entities.CourseMap;
import com.torritix.myetraining.utils.Logging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Facade class for geocoding operations on locations.
 */
public class GeonamesFacade {
	/**
	 * Minimum metres walked between two elevation samples.
	 */
	public static final double REQUEST_DISTANCE_THRESHOLD = 750;
	
	private static GeonamesFacade instance;
	
	private GeonamesFacade() {
		urlBuilder = new StringBuilder();
	}
	
	/**
	 * Ritorna l'istanza singleton della classe.
	 * 
	 * @return l'istanza della classe; 
	 */
	public static GeonamesFacade getInstance() {
		return (instance == null) ? instance = new GeonamesFacade() : instance;
	}
	
	private final StringBuilder urlBuilder;
	
	/**
	 * Calcola la distanza progressiva dei punti e l'altitudine, richiesta a
	 * GeoNames per alcuni punti e interpolata per gli altri.
	 */
	public void calculateElevation(CourseMap map, List<CourseMap.Point> coords) {
		Logging.info("Inizio calcolo dell'altitudine");
		List<Integer> request = new ArrayList<Integer>();
		
		// An empty list throws here, so callers must pass at least one point.
		CourseMap.Point prec = coords.get(0);
		final double elev = getElevation(prec.getLatitude(), prec.getLongitude());
		prec.setElevation(elev);
		request.add(0);
		// Aggiunto il primo punto!
		
		// Distanza percorsa (progressiva)
		float[] distance = new float[1];
		double lastStartDistance = 0;
		double trackDistance = 0;
		// Scan sui punti del percorso.
		for(int i = 1; i < coords.size() - 1; i++) {
			final CourseMap.Point curr = coords.get(i);
			final double currLatitude = curr.getLatitude();
			final double currLongitude = curr.getLongitude();
			final double precLatitude = prec.getLatitude();
			final double precLongitude = prec.getLongitude();
			
			Location.distanceBetween(precLatitude, precLongitude, currLatitude, currLongitude, distance);
			trackDistance += distance[0];
			curr.setDistance(trackDistance);
			lastStartDistance += distance[0];
			
			// The counter resets to zero instead of subtracting the surplus, so samples are at
			// least 750 m apart: with 300 m steps they fall at 900 m, 1800 m and so on.
			if(lastStartDistance >= REQUEST_DISTANCE_THRESHOLD) {
				final double elevation = getElevation(curr.getLatitude(), curr.getLongitude());
				request.add(i);
				curr.setElevation(elevation);
				lastStartDistance = 0;
			}
			prec = curr;
			
		}
		// Punto di arrivo.
		if(coords.size() > 1) {
			CourseMap.Point finish = coords.get(coords.size() - 1);
			// Takes the course's stored total distance rather than adding the final step to
			// trackDistance.
			finish.setDistance(map.getDistance());
			finish.setElevation(getElevation(finish.getLatitude(), finish.getLongitude()));
			request.add(coords.size() - 1);
		}
		
		Logging.info("Inviate " + request.size() + " richieste a GeoNames");
		
		fillMissingElevations(coords, request);
	}
	
	/**
	 * Interpola l'altitudine dei punti non presenti nelle posizioni
	 * specificate, usando i punti noti che li racchiudono.
	 */
	public void fillMissingElevations(List<CourseMap.Point> coords, List<Integer> pointsPositions) {
		// With fewer than two samples there is no pair to interpolate between, so every elevation
		// stays as it is.
		if(pointsPositions.size() < 2 || coords.size() < 2) {
			return;
		}
		int interpolated = 0;
		CourseMap.Point p1 = coords.get(0);
		CourseMap.Point p2 = coords.get(coords.size() - 1);
		int i = 0;
		
		while(i < coords.size()) {
			if(!pointsPositions.contains(i)) {
				final CourseMap.Point curr = coords.get(i);
				curr.setElevation(interpolate(
						curr.getDistance(), 
						p1.getDistance(), 
						p2.getDistance(), 
						p1.getElevation(), 
						p2.getElevation()));
				interpolated++;
			} else {
				// At a sampled index, the bracket moves forward: this point becomes the lower
				// bound and the next sampled point the upper one. At the last sampled index the
				// loop stops, so points after it keep their elevation.
				p1 = coords.get(i);
				int k = pointsPositions.indexOf(i);
				if(k < pointsPositions.size() - 1) {
					k++;
					p2 = coords.get(pointsPositions.get(k));
				} else {
					break;
				}
			}
			i++;	
		}
		Logging.info("Interpolati " + interpolated + " punti");
	}
	
	/**
	 * 
	 * @param latitude
	 * @param longitude
	 * @return l'altitudine inviata da GeoNames, -1 altrimenti
	 */
	public double getElevation(double latitude, double longitude) {
		urlBuilder.append("http://api.geonames.org/srtm3?");
		urlBuilder.append("lat=" + latitude);
		urlBuilder.append("&lng=" + longitude);
		urlBuilder.append("&username=YOUR_GEONAMES_USERNAME");
		// Stays -1 on any failure, and that -1 then feeds the interpolation of nearby points.
		double elevation = -1;
		HttpURLConnection conn = null;
		try {
			URL url = new URL(Connectivity.serviceUrl(urlBuilder.toString()));
			
			conn = (HttpURLConnection)url.openConnection();
			try {
				final BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				final String line = reader.readLine();
				if(line != null ) {
					// Only the first line of the response is read and parsed as the elevation.
					elevation = Double.parseDouble(line);
				}
			} finally {
				conn.disconnect();
			}
		} catch(MalformedURLException e) {
			Logging.error("URL per altitudine non ben formato!");
		} catch (IOException e) {
			Logging.error("Impossibile aprire la connessione a Geonames!");
		} catch (NumberFormatException e) {
			Logging.error("Impossibile decodificare l'altitudine");
		}
		// Emptied here, after every outcome, so the next call starts with an empty URL.
		urlBuilder.setLength(0);
		return elevation;
	}
	
	/**
	 * Conversion using linear interpolation.
	 */
	private double interpolate(double dist, double dist1, double dist2, double elev1, double elev2) {
		final double a = dist - dist2;
		final double den = dist1 - dist2;
		// Equals ((dist-dist2)*elev1 - (dist-dist1)*elev2)/(dist1-dist2); for samples at 0 m/100
		// and 1000 m/200, dist 250 gives 75 + 50 = 125.
		return a / den * elev1 - (dist - dist1) / den * elev2;
	}
}
