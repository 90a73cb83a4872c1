package com.torritix.myetraining.network;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;

import com.torritix.myetraining.MyETraining;
import com.torritix.myetraining.parser.json.GeocodingParser;
import com.torritix.myetraining.utils.Utils;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Facade class for geocoding operations.
 */
public class GeocodingFacade {
	/* Instances of this class (singleton). */
	private static GeocodingFacade instance;
	
	private GeocodingFacade() {}
	
	/**
	 * Ritorna l'istanza singleton della classe.
	 * 
	 * @return l'istanza della classe; 
	 */
	public static GeocodingFacade getInstance() {
		return (instance == null) ? instance = new GeocodingFacade() : instance;
	}
	
	/**
	 * Get the location corresponding to the given address name.
	 * The address name can be any free-form string, from a street address to
	 * a city name, etc.
	 * 
	 * @param address - the address name to look up.
	 * 
	 * @return the location corresponding to the given address name. 
	 */
	public LatLng encodeAddress(String address) {
		final Context context = MyETraining.getInstance().getApplicationContext();
		
		final Geocoder coder = new Geocoder(context);
		LatLng geoPoint = null;
		try {
			// At most one match is requested. The result is null when nothing matches or the
			// lookup throws an IOException.
			List<Address> addresses = coder.getFromLocationName(address, 1);
			
			if(!addresses.isEmpty()) {
				Address location = addresses.get(0);
				final double lat = location.getLatitude();
				final double lng = location.getLongitude();
				geoPoint = new LatLng(lat, lng);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	    return geoPoint;
	}
	
	/* Codifica URL di un componente, mantenendo invariati i caratteri ! ' ( ) ~ *. */
	private String encodeUriComponent(final String source) {
	    String pe = source;
	    try {
	        // URLEncoder does form encoding, where a space becomes "+". These replacements give
	        // encodeURIComponent-style output instead, e.g. "a b!" becomes "a+b%21", then
	        // "a%20b!".
	        pe = URLEncoder.encode(source, "UTF-8").replaceAll("\\+", "%20")
	                .replaceAll("\\%21", "!")
	                .replaceAll("\\%27", "'")
	                .replaceAll("\\%28", "(")
	                .replaceAll("\\%29", ")")
	                .replaceAll("\\%7E", "~")
	                .replaceAll("\\%2A", "*");
	    } catch (UnsupportedEncodingException e) {}
	    return pe;
	}
	
	/**
	 * Get the place name corresponding to the given geographic location.
	 * 
	 * @param location - whose corresponding place name is to be determined.
	 * 
	 * @return the place name corresponding to the specified location.
	 */
	public String decodeCoordinate(LatLng location) {
		// Construct Geocoding URL for HTTP request.
		final StringBuilder builder = new StringBuilder("https://maps.googleapis.com/maps/api/geocode/json?");
		// StringBuilder.append(double) uses Double.toString, so coordinates always use a dot as
		// decimal separator, whatever the device locale.
		builder.append("latlng=").append(location.latitude).append(",").append(location.longitude);
		builder.append("&sensor=true");
		
		// Chiave API, se configurata.
		final Context context = MyETraining.getInstance().getApplicationContext();
		final Utils utils = Utils.getInstance(context);
		final String apiKey = utils.getGoogleApiKey();
		// The key parameter is only sent when a key is configured; otherwise the request goes out
		// without it.
		if(!TextUtils.isEmpty(apiKey)) {
			builder.append("&key=").append(apiKey);
		}

		String address = null;
		
		try {
			final URL url = new URL(Connectivity.serviceUrl(builder.toString()));
			final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			
			try {
				GeocodingParser parser = new GeocodingParser();
				address = parser.getAddress(conn.getInputStream());
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			
		}
		// An IOException or a null from the parser ends here. Callers get an
		// UnsupportedOperationException rather than a null address.
		if (address == null) {
            throw new UnsupportedOperationException("Not implemented!");
        }
		return address;
	}
}
