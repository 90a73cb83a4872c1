/*
 * Reads a KML document with a SAX parser and turns each Placemark holding LineString coordinates
 * into a CourseMap plus its list of points. Placemarks that contain a Point element are skipped.
 * parseKml must run before getAllCourseMapData. The handler's startDocument creates three parallel
 * lists on the outer instance, and each accepted Placemark appends to all three, so index i in
 * each list describes the same route. Coordinate text is buffered per LineString, split into
 * tuples and turned into points with cumulative distances. The results are wrapped in Parcelable
 * CourseMapData objects.
 */
package com.torritix.myetraining.parser.xml;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.torritix.myetraining.entities.CourseMap;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class KmlParser {

    /**
     * Parallel to routePoints and altitudeFounds. All three are replaced at each startDocument and
     * grow together by one entry per accepted Placemark.
     */
    private List<CourseMap> routes;
    private List<List<CourseMap.Point>> routePoints;
    private List<Boolean> altitudeFounds;

    /**
     * Set when the current Placemark contains a Point element and cleared when that Placemark
     * ends. While it is set, endElement keeps the Placemark out of the results.
     */
    private boolean isPoint;

    /**
     * Zips the three parallel lists by index into one CourseMapData per route, copying the
     * altitude flag onto each. Before any parseKml call the lists are still null.
     */
    public List<CourseMapData> getAllCourseMapData() {
        List<CourseMapData> list = new ArrayList<>();

        for (int i = 0; i < routes.size(); i++) {
            CourseMap route = routes.get(i);
            List<CourseMap.Point> points = routePoints.get(i);

            CourseMapData courseMapData = new CourseMapData(route, points);
            courseMapData.setHasAltitude(altitudeFounds.get(i));

            list.add(courseMapData);
        }

        return list;
    }

    public void parseKml(InputStream inputStream) throws IOException, SAXException {
        final SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
        // The handler matches on localName, which SAX fills only for a namespace-aware parser.
        saxParserFactory.setNamespaceAware(true);

        try {
            final SAXParser saxParser = saxParserFactory.newSAXParser();
            final XMLReader xmlReader = saxParser.getXMLReader();
            xmlReader.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    // External entities are never loaded
                    return new InputSource(new StringReader(""));
                }
            });
            xmlReader.setContentHandler(new KmlHandler());
            // SAX parsing is synchronous, so every handler callback, and with it all filling of
            // the route lists, has finished when parse returns.
            xmlReader.parse(new InputSource(inputStream));
        }
        catch (ParserConfigurationException e) {
            // A configuration failure is only printed. parseKml then returns normally and the
            // route lists keep what they held before, which is null on a first call.
            e.printStackTrace();
        }
    }

    /**
     * Tracks its position in the KML tree with one flag per element of interest. Coordinate text
     * is collected only while inside a Placemark, a LineString and a coordinates element at once.
     */
    private class KmlHandler extends DefaultHandler {

        private static final String ELEMENT_NAME_PLACEMARK = "Placemark";
        private static final String ELEMENT_NAME_POINT = "Point";
        private static final String ELEMENT_NAME_NAME = "name";
        private static final String ELEMENT_NAME_LINE_STRING = "LineString";
        private static final String ELEMENT_NAME_COORDINATES = "coordinates";

        private boolean isInPlacemarkElement;
        private boolean isInNameElement;
        private boolean isInCoordinatesElement;
        private boolean isInLineStringElement;
        /**
         * Becomes true once any tuple in the current Placemark has a third value. It is reset at
         * each Placemark start and stored per route.
         */
        private boolean hasFoundAltitude;

        // Placemark
        private String currentRouteName;

        // Path
        private List<CourseMap.Point> currentRoutePoints;
        /**
         * Recreated at each LineString start, so text from an earlier LineString in the same
         * Placemark is not parsed a second time.
         */
        private StringBuilder coordinatesStringBuilder;

        @Override
        public void startDocument() throws SAXException {
            super.startDocument();

            routePoints = new ArrayList<>();
            routes = new ArrayList<>();
            altitudeFounds = new ArrayList<>();
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            if (localName.equals(ELEMENT_NAME_PLACEMARK)) {
                this.isInPlacemarkElement = true;
                // One list per Placemark. A Placemark with two LineStrings puts both sets of
                // points in this list, and the second set continues the cumulative distance.
                currentRoutePoints = new ArrayList<>();
                hasFoundAltitude = false;
            }
            else if (localName.equals(ELEMENT_NAME_NAME)) {
                this.isInNameElement = true;
            }
            else if (localName.equals(ELEMENT_NAME_COORDINATES)) {
                this.isInCoordinatesElement = true;
            }
            else if (localName.equals(ELEMENT_NAME_LINE_STRING)) {
                this.isInLineStringElement = true;
                coordinatesStringBuilder = new StringBuilder();
            }
            else if (localName.equals(ELEMENT_NAME_POINT)) {
                // This flag lives on the outer class and is only cleared at the Placemark's end.
                isPoint = true;
            }
        }

        @Override
        public void characters(char[] caracteres, int start, int length) throws SAXException {
            if (this.isInPlacemarkElement) {
                if (this.isInNameElement) {
                    // SAX may deliver the name across several calls, so each call appends to it.
                    String chunk = new String(caracteres, start, length);
                    currentRouteName = currentRouteName == null ? chunk : currentRouteName + chunk;
                }
                else {
                    if (this.isInLineStringElement && this.isInCoordinatesElement) {
                        // Only text inside a LineString's coordinates reaches the buffer, so a
                        // Point's coordinates are never parsed into route points.
                        coordinatesStringBuilder.append(caracteres, start, length);
                    }
                }
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (localName.equals(ELEMENT_NAME_PLACEMARK)) {
                isInPlacemarkElement = false;

                // No route is produced when no tuple parsed or the Placemark held a Point.
                // Otherwise start and end come from the first and last points, and the route
                // distance is the last point's cumulative distance.
                if (!currentRoutePoints.isEmpty() && !isPoint) {
                    CourseMap.Point startPoint = currentRoutePoints.get(0);
                    CourseMap.Point endPoint = currentRoutePoints.get(currentRoutePoints.size() - 1);

                    CourseMap route = new CourseMap();
                    route.setName(currentRouteName);
                    route.setStartLatitude(startPoint.getLatitude());
                    route.setStartLongitude(startPoint.getLongitude());
                    route.setEndLatitude(endPoint.getLatitude());
                    route.setEndLongitude(endPoint.getLongitude());
                    route.setDistance(endPoint.getDistance());
                    routes.add(route);
                    routePoints.add(currentRoutePoints);
                    altitudeFounds.add(hasFoundAltitude);
                }

                // Resetting here keeps a name or a Point flag from one Placemark from leaking into
                // the next.
                currentRouteName = null;
                currentRoutePoints = null;
                isPoint = false;
            }
            else if (localName.equals(ELEMENT_NAME_NAME)) {
                isInNameElement = false;
            }
            else if (localName.equals(ELEMENT_NAME_COORDINATES)) {
                isInCoordinatesElement = false;

                if (isInLineStringElement) {
                    // Parsing waits for the end of the coordinates element, after SAX has
                    // delivered all of its text chunks.
                    processPath();
                }
            }
            else if (localName.equals(ELEMENT_NAME_LINE_STRING)) {
                isInLineStringElement = false;
            }
        }

        private List<CoordinateResult> parseCoordinateArray(String coordinates) {
            coordinates.replace("\n", "");
            coordinates.replace("\r", "");

            List<CoordinateResult> list = new ArrayList<>();
            // Tuples are separated by any run of whitespace. For example, " 1,2,3\n 4,5" splits
            // into "", "1,2,3" and "4,5", and the leading empty token is skipped below.
            String[] coordinatesArray = coordinates.split("\\s+");

            for (String coordinate : coordinatesArray) {
                if (TextUtils.isEmpty(coordinate)) {
                    continue;
                }

                CoordinateResult coordinateResult = parseCoordinates(coordinate);

                if (coordinateResult != null) {
                    list.add(coordinateResult);
                }
            }

            return list;
        }

        /**
         * Assigns longitude, latitude and altitude from the comma-separated fields in that order.
         * Empty fields and fields that fail to parse are skipped, so "-3.7,,40.4" gives longitude
         * -3.7 and latitude 40.4. Every field after the second overwrites the altitude. A tuple
         * with fewer than two numeric fields gives null.
         */
        private CoordinateResult parseCoordinates(String coordinate) {
            double longitude = 0;
            double latitude = 0;
            double altitude = 0;

            boolean increaseLongitude = false;
            boolean increaseLatitude = false;
            boolean increaseAltitude = false;

            String[] split = coordinate.split(",");
            for (String s : split) {
                if (TextUtils.isEmpty(s)) {
                    continue;
                }

                try {
                    if (!increaseLongitude) {
                        longitude = Double.parseDouble(s);
                        increaseLongitude = true;
                    }
                    else {
                        if (!increaseLatitude) {
                            latitude = Double.parseDouble(s);
                            increaseLatitude = true;
                        }
                        else {
                            altitude = Double.parseDouble(s);
                            increaseAltitude = true;
                        }
                    }
                }
                catch (NumberFormatException ignored) {}
            }

            if (!increaseLatitude || !increaseLongitude) {
                return null;
            }

            CoordinateResult coordinateResult = new CoordinateResult(new LatLng(latitude, longitude));

            if (increaseAltitude) {
                coordinateResult.setElevation(altitude);
            }

            // Any single tuple with an altitude marks the whole Placemark as having altitude, even
            // when its other tuples lack one.
            if (increaseAltitude) {
                hasFoundAltitude = true;
            }

            return coordinateResult;
        }

        /**
         * Dado un path, calcula la distancia total del mismo y almacena los puntos en su estructura
         */
        private void processPath() {
            // Distances are cumulative metres along the route. The route's first point is 0, a later
            // LineString continues from the route's last distance, and each later point adds its
            // distance from the previous one.
            String coordinates = coordinatesStringBuilder.toString();

            List<CoordinateResult> coordinatesList = parseCoordinateArray(coordinates);
            LatLng previousPoint = null;

            double currentDistance = currentRoutePoints == null || currentRoutePoints.isEmpty()
                    ? 0 : currentRoutePoints.get(currentRoutePoints.size() - 1).getDistance();

            for (CoordinateResult coordinateResult : coordinatesList) {
                LatLng currentPoint = coordinateResult.getCoords();

                CourseMap.Point point = new CourseMap.Point();
                point.setLatitude(currentPoint.latitude);
                point.setLongitude(currentPoint.longitude);

                // previousPoint starts null in each call, so the first point of a LineString adds
                // no distance. Each later point adds its great-circle distance from the previous
                // point. For example, latitude 0 to 0.001 at longitude 0 adds about 111 metres.
                if (previousPoint != null) {
                    float[] result = new float[1];
                    Location.distanceBetween(previousPoint.latitude, previousPoint.longitude,
                            currentPoint.latitude, currentPoint.longitude, result);

                    currentDistance += result[0];
                }

                point.setDistance(currentDistance);

                // A null elevation means the tuple had no third value, so an altitude of 0 is
                // still set here.
                if (coordinateResult.getElevation() != null) {
                    point.setElevation(coordinateResult.getElevation());
                }

                currentRoutePoints.add(point);
                previousPoint = currentPoint;
            }
        }
    }

    /**
     * Carries one parsed route, its points and whether any point had altitude. writeToParcel and
     * the Parcel constructor must use the same field order: map, then the point array, then the
     * altitude byte.
     */
    public static class CourseMapData implements Parcelable {

        public static final Creator<CourseMapData> CREATOR = new Creator<CourseMapData>() {
            @Override
            public CourseMapData createFromParcel(Parcel in) {
                return new CourseMapData(in);
            }

            @Override
            public CourseMapData[] newArray(int size) {
                return new CourseMapData[size];
            }
        };
        private final CourseMap courseMap;
        private final List<CourseMap.Point> courseMapPoints;
        private boolean hasAltitude;

        /**
         * Reads the fields in the order writeToParcel writes them. The parcelable array is copied
         * into a CourseMap.Point[] so it can be wrapped by Arrays.asList, which gives a fixed-size
         * list.
         */
        private CourseMapData(Parcel in) {
            courseMap = in.readParcelable(CourseMapData.class.getClassLoader());
            Parcelable[] points = in.readParcelableArray(CourseMapData.class.getClassLoader());
            courseMapPoints = Arrays.asList(Arrays.copyOf(points, points.length, CourseMap.Point[].class));
            hasAltitude = in.readByte() != 0;
        }

        /**
         * hasAltitude starts false here, and getAllCourseMapData sets it right after construction.
         */
        private CourseMapData(CourseMap courseMap, List<CourseMap.Point> courseMapPoints) {
            this.courseMap = courseMap;
            this.courseMapPoints = courseMapPoints;
        }

        public CourseMap getCourseMap() {
            return courseMap;
        }

        public List<CourseMap.Point> getCourseMapPoints() {
            return courseMapPoints;
        }

        public boolean hasAltitude() {
            return hasAltitude;
        }

        public void setHasAltitude(boolean hasAltitude) {
            this.hasAltitude = hasAltitude;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(courseMap, flags);
            // The list is written as an array, and the Parcel constructor turns that array back
            // into a list.
            dest.writeParcelableArray(courseMapPoints.toArray(new CourseMap.Point[0]), flags);
            dest.writeByte((byte) (hasAltitude ? 1 : 0));
        }
    }

    /**
     * Holds one parsed tuple. The elevation stays null when the tuple had no third value, which
     * lets processPath tell a missing altitude from an altitude of 0.
     */
    private static class CoordinateResult {
        private final LatLng coords;
        private Double elevation;

        CoordinateResult(LatLng coords) {
            this.coords = coords;
        }

        LatLng getCoords() {
            return coords;
        }

        Double getElevation() {
            return elevation;
        }

        void setElevation(Double elevation) {
            this.elevation = elevation;
        }
    }
}
