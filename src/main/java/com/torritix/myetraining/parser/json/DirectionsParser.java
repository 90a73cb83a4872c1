/*
 * Decodes a directions response into a flat list of map points, the junction points between route
 * legs and the summed leg distance. loadDirections clears the three instance fields and walks
 * routes, legs, steps and polyline, each level handled by its own decode method, until
 * decodePoints appends coordinates to directions. The results are read afterwards through the
 * getters, which return the live lists, so an instance holds only the most recently loaded
 * response.
 */
package com.torritix.myetraining.parser.json;

import android.util.JsonReader;

import com.torritix.myetraining.entities.CourseMap;
import com.torritix.myetraining.utils.Logging;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class DirectionsParser {

    private static final String KEY_ROUTES = "routes";

    private static final String KEY_LEGS = "legs";

    private static final String KEY_STEPS = "steps";

    private static final String KEY_POLYLINE = "polyline";

    private static final String KEY_POINTS = "points";

    private static final String KEY_STATUS = "status";

    private static final String KEY_DISTANCE_VALUE = "value";

    private static final String KEY_DISTANCE = "distance";

    /**
     * Points from every step of every leg, in the order they appear in the response.
     */
    private final List<CourseMap.Point> directions = new ArrayList<>();

    private final List<CourseMap.Waypoint> waypoints = new ArrayList<>();

    /**
     * Sum of the integer "value" inside each leg's "distance" object.
     */
    private int distance;

    public List<CourseMap.Waypoint> getWaypoints() {
        return waypoints;
    }

    /**
     * Requires at least one decoded point, otherwise get(-1) throws; the index equals the current
     * count, so waypoints are numbered 0, 1, 2 in insertion order.
     */
    private void addLastPositionAsWaypoint() {
        CourseMap.Point lastPoint = directions.get(directions.size() - 1);
        CourseMap.Waypoint waypoint = new CourseMap.Waypoint();
        waypoint.setLatitude(lastPoint.getLatitude());
        waypoint.setLongitude(lastPoint.getLongitude());
        waypoint.setIndex(waypoints.size());
        waypoints.add(waypoint);
    }

    /**
     * Returns 0 when the object has no "value" key.
     */
    private int decodeDistance(JsonReader reader) throws IOException {
        int distance = 0;

        reader.beginObject();
        while (reader.hasNext()) {
            if (reader.nextName().equals(KEY_DISTANCE_VALUE)) {
                distance = reader.nextInt();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        return distance;
    }

    private void decodeLeg(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals(KEY_STEPS)) {
                reader.beginArray();
                while (reader.hasNext()) {
                    decodeStep(reader);
                }
                reader.endArray();
            } else if (name.equals(KEY_DISTANCE)) {
                distance += decodeDistance(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * Decodes an encoded polyline: each coordinate is a run of characters minus 63 carrying 5 bits
     * each, low chunk first, with bit 0x20 meaning another chunk follows. Latitude and longitude
     * alternate, each a delta added to a running total that restarts at zero on each call, so
     * every step's string starts from an absolute position. Example: "A@" gives b=2, result 2, +1
     * for latitude, then b=1, result 1, -1 for longitude, a point at 0.00001, -0.00001.
     */
    private void decodePoints(String polyline) {
        int index = 0;
        int lat = 0, lng = 0;

        // Coordinates are carried as integers scaled to five decimal places.
        int typeFactor = 100000;

        while (index < polyline.length()) {
            int shift = 0;
            int result = 0;
            while (true) {
                // A string that ends in the middle of a value reads past its end and throws
                // StringIndexOutOfBoundsException.
                int b = polyline.charAt(index++) - 63;

                result |= (b & 0x1f) << shift;
                shift += 5;

                if (b < 0x20) {
                    break;
                }
            }
            // The low bit holds the sign: an odd result is negative, so 3 becomes ~1 = -2, while 4
            // becomes 2.
            int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lat += dlat;

            shift = 0;
            result = 0;
            while (true) {
                int b = polyline.charAt(index++) - 63;

                result |= (b & 0x1f) << shift;
                shift += 5;

                if (b < 0x20) {
                    break;
                }
            }
            int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lng += dlng;

            double latitude = (double) lat / typeFactor;
            double longitude = (double) lng / typeFactor;
            CourseMap.Point direction = new CourseMap.Point();
            direction.setLatitude(latitude);
            direction.setLongitude(longitude);
            directions.add(direction);
        }
    }

    private void decodePolyline(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            if (reader.nextName().equals(KEY_POINTS)) {
                decodePoints(reader.nextString());
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * A waypoint is added after each leg except the last, so three legs give two waypoints, at the
     * ends of the first and second legs.
     */
    private void decodeRoute(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            if (reader.nextName().equals(KEY_LEGS)) {
                reader.beginArray();
                while (reader.hasNext()) {
                    decodeLeg(reader);
                    // Aggiungiamo l'ultimo punto come waypoint tra un percorso e il successivo
                    if (reader.hasNext()) {
                        addLastPositionAsWaypoint();
                    }
                }
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    private void decodeStep(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            if (reader.nextName().equals(KEY_POLYLINE)) {
                decodePolyline(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }


    public List<CourseMap.Point> getDirections() {
        Logging.info("Ottenuti " + this.directions.size() + " punti da Google Maps");
        return directions;
    }

    public int getDistance() {
        return distance;
    }

    /**
     * The stream is decoded as UTF-8; the "status" value is only logged and does not stop
     * decoding.
     */
    public void loadDirections(InputStream in) throws IOException {
        JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));

        // Resetting here lets one instance load several responses; lists returned earlier by the
        // getters are emptied too, since they are the same objects.
        this.directions.clear();
        this.waypoints.clear();
        this.distance = 0;

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals(KEY_STATUS)) {
                Logging.debug("Ricevuto stato da Google Directions: " + reader.nextString());
            } else if (name.equals(KEY_ROUTES)) {
                reader.beginArray();
                if (reader.hasNext()) {
                    // Si usa solo il primo percorso
                    decodeRoute(reader);
                }
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        reader.close();
    }
}
