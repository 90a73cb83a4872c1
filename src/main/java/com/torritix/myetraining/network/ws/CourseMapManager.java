/*
 * Talks to the training web service about course maps over HTTP with basic authentication. It
 * turns JSON responses into CourseMap objects with their track points and waypoints, and turns
 * local maps back into JSON for upload. Each non-private method follows the same sequence: build
 * the URL, open a Connection, and check the status code. On a bad status it hands the body to
 * WsUtils.readError and throws the resulting WsException; otherwise it parses the body with a
 * streaming JsonReader, except deleteMap, which only checks the status. The read helpers nest: a
 * page holds maps, and each map holds point and waypoint arrays, read field by field so key order
 * does not matter and unknown keys are skipped.
 */
package com.torritix.myetraining.network.ws;

import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import com.torritix.myetraining.entities.CourseMap;
import com.torritix.myetraining.entities.CourseMap.Point;
import com.torritix.myetraining.entities.CourseMap.Waypoint;
import com.torritix.myetraining.entities.Page;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsFacade.CourseMapWithPoints;
import com.torritix.myetraining.utils.Logging;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

class CourseMapManager {

    /**
     * Returns the server's map timestamp. It returns 0 both when the response has no "timestamp"
     * field and when an IOException occurs, so a 0 result can mean either case.
     */
    long getTimestamp(User user) throws WsException {

        Connection connection = null;

        try {

            connection = new Connection(Urls.MAP_TIMESTAMP);

            WsUtils.getInstance().setBasicAuth(connection, user);

            connection.open();

            int statusCode = connection.getStatusCode();

            Logging.debug("Codice di stato (getMapTimestamp): " + statusCode);

            // Any status other than 200 is an error here: the body is parsed as an error
            // description by WsUtils, and the exception carries the status code before it is
            // thrown.
            if (statusCode != HttpURLConnection.HTTP_OK) {

                InputStream errorStream = connection.getInputStream();

                WsException error = WsUtils.getInstance().readError(errorStream);

                error.setStatusCode(statusCode);

                throw error;
            }

            InputStream inputStream = connection.getInputStream();

            JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));

            return readTimestamp(reader);

        } catch (IOException e) {

            e.printStackTrace();

            return 0;

        } finally {

            if (connection != null) {

                connection.close();
            }
        }
    }

    /**
     * Reads a single JSON object and keeps only the "timestamp" long, skipping every other value.
     * For {"timestamp": 1500, "count": 3} it returns 1500, and for {} it returns 0.
     */
    private long readTimestamp(JsonReader reader) throws IOException {

        long timestamp = 0;

        reader.beginObject();

        while (reader.hasNext()) {

            String name = reader.nextName();

            if (name.equals("timestamp")) {

                timestamp = reader.nextLong();

            } else {

                reader.skipValue();
            }
        }

        reader.endObject();

        return timestamp;
    }

    /**
     * Requests the maps endpoint with from and to sent as query parameters and parses the result
     * as one Page. On an IOException it returns null rather than an empty page, because page keeps
     * its initial null; a non-200 status is thrown as a WsException instead.
     */
    Page<CourseMapWithPoints> alignMaps(long from, long to, User user) throws WsException {

        Connection connection = null;

        Page<CourseMapWithPoints> page = null;

        try {

            String url = Urls.Builder.from(Urls.MAPS)
                    .appendParam("from", from)
                    .appendParam("to", to)
                    .build();

            connection = new Connection(url);

            WsUtils.getInstance().setBasicAuth(connection, user);

            connection.open();

            int statusCode = connection.getStatusCode();

            Logging.debug("Codice di stato (alignMaps): " + statusCode);

            // The stream is taken before the status check so the same stream serves both the error
            // path and the success path.
            InputStream inputStream = connection.getInputStream();

            if (statusCode != HttpURLConnection.HTTP_OK) {

                WsException error = WsUtils.getInstance().readError(inputStream);

                error.setStatusCode(statusCode);

                throw error;
            }

            JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));

            // The inner try closes the JSON reader even when parsing fails midway. A failure while
            // closing is ignored so it cannot replace the parse result or the original exception.
            try {

                page = readMapPage(reader);

            } finally {

                try {

                    reader.close();

                } catch (IOException e) { }
            }

        } catch (IOException e) {

            e.printStackTrace();

        } finally {

            // connection is still null only if building the URL or constructing the Connection
            // failed, in which case there is nothing to close.
            if (connection != null) {

                connection.close();
            }
        }

        return page;
    }

    /**
     * Builds a Page from the envelope object, accepting its fields in any order. A missing field
     * leaves its setter uncalled, so that property keeps the Page default. The "records" array is
     * handed to readMaps, which consumes it whole before the loop moves on.
     */
    private Page<CourseMapWithPoints> readMapPage(JsonReader reader) throws IOException {

        Page<CourseMapWithPoints> page = new Page<>();

        reader.beginObject();

        while (reader.hasNext()) {

            String name = reader.nextName();

            if ("currentPage".equals(name)) {

                page.setCurrentPage(reader.nextLong());

            } else if ("elementsPerPage".equals(name)) {

                page.setElementsPerPage(reader.nextInt());

            } else if ("records".equals(name)) {

                page.setRecords(readMaps(reader));

            } else if ("totalElements".equals(name)) {

                page.setTotalElements(reader.nextLong());

            } else if ("totalPages".equals(name)) {

                page.setTotalPages(reader.nextInt());

            } else {

                reader.skipValue();
            }
        }

        reader.endObject();

        return page;
    }

    /**
     * Reads a JSON array of map objects in order, and an empty array gives an empty list. A JSON
     * null in place of the array makes beginArray throw, because it does not check for NULL.
     */
    private List<CourseMapWithPoints> readMaps(JsonReader reader) throws IOException {

        List<CourseMapWithPoints> maps = new ArrayList<>();

        reader.beginArray();

        while (reader.hasNext()) {

            maps.add(readMap(reader));
        }

        reader.endArray();

        return maps;
    }

    /**
     * Parses one map object into a CourseMap plus its point list, waypoint list and owner id.
     * Nullable fields are checked with peek() first because nextString() fails on a JSON null;
     * that null is consumed with nextNull() and the setter is skipped. Points and waypoints stay
     * null when absent or null, and idUser stays 0 when "userId" is absent.
     */
    private CourseMapWithPoints readMap(JsonReader reader) throws IOException {

        CourseMap map = new CourseMap();

        List<Point> points = null;
        List<Waypoint> waypoints = null;

        long idUser = 0;

        reader.beginObject();

        while (reader.hasNext()) {

            String name = reader.nextName();

            if ("date".equals(name)) {

                if (reader.peek() == JsonToken.NULL) {

                    reader.nextNull();

                } else {

                    String value = reader.nextString();

                    // WsUtils.parseDate turns the date string into the entity's date value;
                    // writeMap uses WsUtils.formatDate for the opposite direction.
                    map.setCreationDate(WsUtils.getInstance().parseDate(value));
                }

            } else if ("deleted".equals(name)) {

                // "deleted", "gps" and "totalDistance" are read without a null check, so a JSON
                // null for any of them makes the typed read throw.
                map.setDeleted(reader.nextBoolean());

            } else if ("end".equals(name)) {

                if (reader.peek() == JsonToken.NULL) {

                    reader.nextNull();

                } else {

                    map.setEndName(reader.nextString());
                }

            } else if ("gps".equals(name)) {

                map.setGpsRecorded(reader.nextBoolean());

            } else if ("modifyDate".equals(name)) {

                if (reader.peek() == JsonToken.NULL) {

                    reader.nextNull();

                } else {

                    String value = reader.nextString();

                    map.setModifyDate(WsUtils.getInstance().parseDate(value));
                }

            } else if ("points".equals(name)) {

                if (reader.peek() == JsonToken.NULL) {

                    reader.nextNull();

                } else {

                    points = readPoints(reader);
                }

            } else if ("start".equals(name)) {

                if (reader.peek() == JsonToken.NULL) {

                    reader.nextNull();

                } else {

                    map.setStartName(reader.nextString());
                }

            } else if ("title".equals(name)) {

                if (reader.peek() == JsonToken.NULL) {

                    reader.nextNull();

                } else {

                    map.setName(reader.nextString());
                }

            } else if ("totalDistance".equals(name)) {

                map.setDistance(reader.nextDouble());

            } else if ("userId".equals(name)) {

                idUser = reader.nextLong();

            } else if ("waypoints".equals(name)) {

                if (reader.peek() == JsonToken.NULL) {

                    reader.nextNull();

                } else {

                    waypoints = readWaypoints(reader);
                }

            } else if ("_id".equals(name)) {

                // The "_id" string becomes the map's WsId, which putMap places in the URL and
                // writeMap sends back as "_id".
                map.setWsId(reader.nextString());

            } else if ("notes".equals(name)) {

                if (reader.peek() == JsonToken.NULL) {

                    reader.nextNull();

                } else {

                    map.setNotes(reader.nextString());
                }

            } else {

                reader.skipValue();
            }
        }

        reader.endObject();

        // Start and end coordinates come from the first and last track points
        if (points != null && !points.isEmpty()) {

            // For points (45.10, 9.20), (45.15, 9.25), (45.30, 9.40), the start becomes 45.10/9.20
            // and the end 45.30/9.40. A single point makes start and end equal, and with no points
            // the coordinates keep their CourseMap defaults.
            Point firstPoint = points.get(0);
            Point lastPoint = points.get(points.size()-1);

            map.setStartLatitude(firstPoint.getLatitude());
            map.setStartLongitude(firstPoint.getLongitude());

            map.setEndLatitude(lastPoint.getLatitude());
            map.setEndLongitude(lastPoint.getLongitude());
        }

        return new CourseMapWithPoints(map, points, waypoints, idUser);
    }

    private List<Point> readPoints(JsonReader reader) throws IOException {

        List<Point> points = new ArrayList<>();

        reader.beginArray();

        while (reader.hasNext()) {

            points.add(readPoint(reader));
        }

        reader.endArray();

        return points;
    }

    private List<Waypoint> readWaypoints(JsonReader reader) throws IOException {

        List<Waypoint> waypoints = new ArrayList<>();

        reader.beginArray();

        while (reader.hasNext()) {

            waypoints.add(readWaypoint(reader));
        }

        reader.endArray();

        return waypoints;
    }

    /**
     * Reads one track point from "altitude", "distance", "latitude" and "longitude", storing
     * altitude as the elevation. Any other key is skipped, including "speed" and "time", which
     * writePoint sends, so those two values are not restored from a server response.
     */
    private Point readPoint(JsonReader reader) throws IOException {

        Point point = new Point();

        reader.beginObject();

        while (reader.hasNext()) {

            String name = reader.nextName();

            if ("altitude".equals(name)) {

                point.setElevation(reader.nextDouble());

            } else if ("distance".equals(name)) {

                point.setDistance(reader.nextDouble());

            } else if ("latitude".equals(name)) {

                point.setLatitude(reader.nextDouble());

            } else if ("longitude".equals(name)) {

                point.setLongitude(reader.nextDouble());

            } else {

                reader.skipValue();
            }
        }

        reader.endObject();

        return point;
    }

    /**
     * Reads "index", "latitude" and "longitude" into a Waypoint. writeWaypoint sends no index, so
     * the index set here comes only from what the server returns.
     */
    private Waypoint readWaypoint(JsonReader reader) throws IOException {

        Waypoint waypoint = new Waypoint();

        reader.beginObject();

        while (reader.hasNext()) {

            String name = reader.nextName();

            if ("index".equals(name)) {

                waypoint.setIndex(reader.nextInt());

            } else if ("latitude".equals(name)) {

                waypoint.setLatitude(reader.nextDouble());

            } else if ("longitude".equals(name)) {

                waypoint.setLongitude(reader.nextDouble());

            } else {

                reader.skipValue();
            }
        }

        reader.endObject();

        return waypoint;
    }

    /**
     * Success is 204 No Content only; any other status, including 200, is thrown as an error. An
     * IOException is printed and then thrown as a WsException, so it is never taken for a
     * successful delete.
     */
    void deleteMap(String id, User user) throws WsException {

        Connection connection = null;

        try {

            // String.format fills the map id into the Urls.MAP pattern; getMap and putMap build
            // their URLs the same way.
            String url = String.format(Urls.MAP, id);

            connection = new Connection(url, Connection.Method.DELETE);

            WsUtils.getInstance().setBasicAuth(connection, user);

            connection.open();

            int statusCode = connection.getStatusCode();

            Logging.debug("Codice di stato (deleteMap): " + statusCode);

            if (statusCode != HttpURLConnection.HTTP_NO_CONTENT) {

                InputStream errorStream = connection.getInputStream();

                WsException error = WsUtils.getInstance().readError(errorStream);

                error.setStatusCode(statusCode);

                throw error;
            }

        } catch (IOException e) {

            e.printStackTrace();

            throw new WsException(0);

        } finally {

            if (connection != null) {

                connection.close();
            }
        }
    }

    /**
     * Fetches one map by id and parses it with readMap, so its start and end coordinates are
     * derived from its points exactly as for paged results. It returns null on an IOException, and
     * any status other than 200 is thrown.
     */
    CourseMapWithPoints getMap(String id, User user) throws WsException {

        Connection connection = null;

        CourseMapWithPoints map = null;

        try {

            String url = String.format(Urls.MAP, id);

            connection = new Connection(url);

            WsUtils.getInstance().setBasicAuth(connection, user);

            connection.open();

            int statusCode = connection.getStatusCode();

            Logging.debug("Codice di stato (getMap): " + statusCode);

            InputStream inputStream = connection.getInputStream();

            if (statusCode != HttpURLConnection.HTTP_OK) {

                WsException error = WsUtils.getInstance().readError(inputStream);

                error.setStatusCode(statusCode);

                throw error;
            }

            JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));

            try {

                map = readMap(reader);

            } finally {

                try {

                    reader.close();

                } catch (IOException e) { }
            }

        } catch (IOException e) {

            e.printStackTrace();

        } finally {

            if (connection != null) {

                connection.close();
            }
        }

        return map;
    }

    /**
     * Uploads a new map with its points and waypoints and returns the server's copy as parsed by
     * readMap, or null on an IOException. Only 200 counts as success. Both lists must be non-null
     * because writeMap iterates over them.
     */
    CourseMapWithPoints postMap(CourseMap map, List<Point> points, List<Waypoint> waypoints, User user) throws WsException {

        Connection connection = null;

        CourseMapWithPoints newMap = null;

        try {

            connection = new Connection(Urls.MAPS, Connection.Method.POST);

            WsUtils.getInstance().setBasicAuth(connection, user);

            // The Content-Type header is set before open(), in the same position as the auth
            // header, and the body is written only after open().
            connection.setHeader("Content-Type", "application/json");

            connection.open();

            OutputStream outputStream = connection.getOutputStream();

            JsonWriter writer = new JsonWriter(new OutputStreamWriter(outputStream, "UTF-8"));

            // The writer is closed before getStatusCode() is asked. Closing flushes the buffered
            // JSON into the request body, so the whole map is sent before the response is read.
            try {

                // The logged-in user's WsId becomes "userId" in the body, not an owner id kept
                // with the map.
                writeMap(map, points, waypoints, user.getWsId(), writer);

            } finally {

                try {

                    writer.close();

                } catch (IOException e) { }
            }

            int statusCode = connection.getStatusCode();

            Logging.debug("Codice di stato (postMap): " + statusCode);

            InputStream inputStream = connection.getInputStream();

            if (statusCode != HttpURLConnection.HTTP_OK) {

                WsException error = WsUtils.getInstance().readError(inputStream);

                error.setStatusCode(statusCode);

                throw error;
            }

            JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));

            try {

                newMap = readMap(reader);

            } finally {

                try {

                    reader.close();

                } catch (IOException e) { }
            }

        } catch (IOException e) {

            e.printStackTrace();

        } finally {

            if (connection != null) {

                connection.close();
            }
        }

        return newMap;
    }

    /**
     * Follows the same flow as postMap but sends PUT to the map's own URL, built from
     * map.getWsId(). writeMap repeats that id as "_id" when it is non-empty. It returns the
     * server's parsed copy, or null on an IOException.
     */
    CourseMapWithPoints putMap(CourseMap map, List<Point> points, List<Waypoint> waypoints, User user) throws WsException {

        Connection connection = null;

        CourseMapWithPoints newMap = null;

        try {

            String url = String.format(Urls.MAP, map.getWsId());

            connection = new Connection(url, Connection.Method.PUT);

            WsUtils.getInstance().setBasicAuth(connection, user);

            connection.setHeader("Content-Type", "application/json");

            connection.open();

            OutputStream outputStream = connection.getOutputStream();

            JsonWriter writer = new JsonWriter(new OutputStreamWriter(outputStream, "UTF-8"));

            try {

                writeMap(map, points, waypoints, user.getWsId(), writer);

            } finally {

                try {

                    writer.close();

                } catch (IOException e) { }
            }

            int statusCode = connection.getStatusCode();

            Logging.debug("Codice di stato (putMap): " + statusCode);

            InputStream inputStream = connection.getInputStream();

            if (statusCode != HttpURLConnection.HTTP_OK) {

                WsException error = WsUtils.getInstance().readError(inputStream);

                error.setStatusCode(statusCode);

                throw error;
            }

            JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));

            try {

                newMap = readMap(reader);

            } finally {

                try {

                    reader.close();

                } catch (IOException e) { }
            }

        } catch (IOException e) {

            e.printStackTrace();

        } finally {

            if (connection != null) {

                connection.close();
            }
        }

        return newMap;
    }

    /**
     * Serializes a map using the same field names readMap understands. "_id" is written only when
     * TextUtils.isEmpty reports the WsId as non-empty, so a map posted without an id carries no
     * "_id" key. Points and waypoints are written as arrays in list order, and an empty list gives
     * [].
     */
    private void writeMap(CourseMap map, List<Point> points, List<Waypoint> waypoints,
                          long idUser, JsonWriter writer) throws IOException {

        writer.beginObject();

        if (!TextUtils.isEmpty(map.getWsId())) {

            writer.name("_id").value(map.getWsId());
        }

        writer.name("title").value(map.getName());
        writer.name("end").value(map.getEndName());
        writer.name("start").value(map.getStartName());
        // Both dates are converted by WsUtils.formatDate, and the numeric distance goes through
        // WsUtils.safeValue before it is written.
        writer.name("date").value(WsUtils.getInstance().formatDate(map.getCreationDate()));
        writer.name("totalDistance").value(WsUtils.getInstance().safeValue(map.getDistance()));
        writer.name("gps").value(map.isGpsRecorded());
        writer.name("modifyDate").value(WsUtils.getInstance().formatDate(map.getModifyDate()));
        writer.name("notes").value(map.getNotes());
        // The idUser argument fills "userId"; postMap and putMap pass the logged-in user's WsId
        // here.
        writer.name("userId").value(idUser);

        writer.name("points").beginArray();

        for (Point point : points) {

            writePoint(point, writer);
        }

        writer.endArray();

        writer.name("waypoints").beginArray();

        for (Waypoint waypoint : waypoints) {

            writeWaypoint(waypoint, writer);
        }

        writer.endArray();

        writer.endObject();
    }

    /**
     * Writes six fields per point, two more than readPoint reads back, and passes every numeric
     * value through WsUtils.safeValue.
     */
    private void writePoint(Point point, JsonWriter writer) throws IOException {

        writer.beginObject();

        writer.name("distance").value(WsUtils.getInstance().safeValue(point.getDistance()));
        writer.name("altitude").value(WsUtils.getInstance().safeValue(point.getElevation()));
        writer.name("latitude").value(WsUtils.getInstance().safeValue(point.getLatitude()));
        writer.name("longitude").value(WsUtils.getInstance().safeValue(point.getLongitude()));
        writer.name("speed").value(WsUtils.getInstance().safeValue(point.getSpeed()));
        writer.name("time").value(WsUtils.getInstance().safeValue(point.getTime()));

        writer.endObject();
    }

    /**
     * Writes only latitude and longitude, each through safeValue. A waypoint's index is not sent,
     * so the server-side order depends on the array position.
     */
    private void writeWaypoint(Waypoint waypoint, JsonWriter writer) throws IOException {

        writer.beginObject();

        writer.name("latitude").value(WsUtils.getInstance().safeValue(waypoint.getLatitude()));
        writer.name("longitude").value(WsUtils.getInstance().safeValue(waypoint.getLongitude()));

        writer.endObject();
    }
}
