/*
 * Extracts a latitude/longitude pair from a geocoding JSON response. getCoordinates walks results,
 * geometry and location, keeps the first entry that has both "lat" and "lng", and treats a
 * "status" other than "OK" as discarding any position found so far. Because that check runs where
 * the key appears, a non-OK status placed before "results" does not stop a later result from
 * setting the position.
 */
package com.torritix.myetraining.parser.json;

import android.util.JsonReader;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class GeocodingParser {

    /**
     * Returns null when no result carries both coordinates; the reader, and with it the caller's
     * stream, is closed in the finally block even when parsing throws.
     */
    public LatLng getCoordinates(InputStream in) throws IOException {
        JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
        try {
            reader.beginObject();
            LatLng position = null;
            while (reader.hasNext()) {
                String name = reader.nextName();

                // Every result object is read to its end, even after a position is set, so the
                // reader stays aligned for the keys that follow.
                if (Keys.ROOT.equals(name)) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String key = reader.nextName();
                            if (Keys.GEOMETRY.equals(key)) {
                                reader.beginObject();
                                while (reader.hasNext()) {
                                    String coordinatesKey = reader.nextName();

                                    if (Keys.LOCATION.equals(coordinatesKey)) {
                                        reader.beginObject();

                                        // Boxed so that a missing key can be told apart from a
                                        // zero coordinate.
                                        Double latitude = null;
                                        Double longitude = null;

                                        while (reader.hasNext()) {
                                            String coordinateKey = reader.nextName();
                                            if (Keys.LATITUDE.equals(coordinateKey)) {
                                                latitude = reader.nextDouble();
                                            } else if (Keys.LONGITUDE.equals(coordinateKey)) {
                                                longitude = reader.nextDouble();
                                            } else {
                                                reader.skipValue();
                                            }
                                        }

                                        reader.endObject();

                                        // The position == null test keeps the first complete
                                        // location; later results are still parsed but ignored.
                                        if (latitude != null && longitude != null && position == null) {
                                            position = new LatLng(latitude, longitude);
                                        }
                                    } else {
                                        reader.skipValue();
                                    }
                                }
                                reader.endObject();
                            } else {
                                reader.skipValue();
                            }
                        }
                        reader.endObject();
                    }
                    reader.endArray();
                } else if (Keys.STATUS.equals(name)) {
                    String status = reader.nextString();
                    // A response with no "status" key at all keeps whatever position was found.
                    if (!"OK".equals(status)) {
                        // Stato non valido: si scarta la posizione letta finora
                        position = null;
                    }
                } else {
                    reader.skipValue();
                }

            }
            reader.endObject();
            return position;
        } finally {
            reader.close();
        }
    }

    public String getAddress(InputStream in) {
        return null;
    }

    /**
     * JSON field names of the response; ROOT is the array of results.
     */
    private static class Keys {
        static final String ROOT = "results";
        static final String GEOMETRY = "geometry";
        static final String LOCATION = "location";
        static final String LATITUDE = "lat";
        static final String LONGITUDE = "lng";
        static final String STATUS = "status";
    }
}
