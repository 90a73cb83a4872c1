/*
 * Handles the training-program calls of a web service: reading the server's program timestamp,
 * fetching a page of programs between two timestamps, and fetching, creating, updating and
 * deleting one program by its server id. Each request method builds a Connection, adds
 * credentials, opens it and reads the status code. On the expected success status it parses or
 * accepts the body; any other status is passed to WsUtils.readError and thrown with the status
 * attached, and the connection is closed in a finally block. Responses are parsed with streaming
 * JsonReader helpers into Program and Program.Segment objects, and request bodies are built with
 * JsonWriter helpers. Durations cross the wire as whole seconds but are stored as minutes, so each
 * reader divides by 60 and each writer multiplies back and rounds.
 */
package com.torritix.myetraining.network.ws;

import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import com.torritix.myetraining.entities.Page;
import com.torritix.myetraining.entities.Program;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.utils.Logging;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class ProgramManager {

    /**
     * Returns the server's program timestamp. A non-200 status becomes a WsException carrying the
     * status code, and an IOException a WsException with code 0. A 200 body with no "timestamp"
     * field yields 0.
     */
    long getTimestamp(User user) throws WsException {
        // Stays null if the Connection constructor throws, which is why the finally block checks
        // before closing.
        Connection connection = null;
        try {
            connection = new Connection(Urls.PROGRAM_TIMESTAMP);
            WsUtils.getInstance().setBasicAuth(connection, user);
            connection.open();

            int statusCode = connection.getStatusCode();
            Logging.debug("Codice di stato (getProgamTimestamp): " + statusCode);
            // The stream is taken before branching because both the success path and the error
            // path read the body.
            InputStream contentStream = connection.getInputStream();
            if (statusCode == 200) {
                // The charset is named explicitly so decoding does not depend on the device's
                // default charset.
                JsonReader reader = new JsonReader(new InputStreamReader(contentStream, "UTF-8"));
                try {
                    return readTimestamp(reader);
                } finally {
                    try {
                        // A failure while closing is ignored so it cannot replace the parsed
                        // result, or an exception already thrown by the parse.
                        reader.close();
                    } catch (IOException e) {
                    }
                }
            } else {
                // readError builds the exception from the error body, and the status code is set
                // afterwards so callers can tell HTTP failures apart.
                WsException exception = WsUtils.getInstance().readError(contentStream);
                exception.setStatusCode(statusCode);
                throw exception;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            throw new WsException(0);
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Reads one JSON object and keeps only the "timestamp" value, skipping every other field so
     * extra fields do not break parsing. For example, {"x":1,"timestamp":1500} returns 1500. If
     * the name appears twice, the last value wins.
     */
    private long readTimestamp(JsonReader reader) throws IOException {
        long timestamp = 0;
        reader.beginObject();
        while (reader.hasNext()) {
            if (reader.nextName().equals("timestamp")) {
                timestamp = reader.nextLong();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return timestamp;
    }

    /**
     * Fetches one page of programs between the two timestamps. An IOException becomes a
     * WsException with code 0.
     */
    Page<WsFacade.ProgramWithSegments> alignPrograms(long fromTimestamp, long toTimestamp, User user) throws WsException {
        Connection connection = null;
        Page<WsFacade.ProgramWithSegments> page = null;
        try {
            // Locale.US keeps the digits ASCII whatever the device locale is; the call always
            // yields the fixed string "0,5,1,3,4,2".
            String types = String.format(Locale.US, "%d,%d,%d,%d,%d,%d", 0, 5, 1, 3, 4, 2);
            String url = Urls.Builder.from(Urls.PROGRAMS)
                                     .appendParam("from", fromTimestamp)
                                     .appendParam("to", toTimestamp)
                                     .appendParam("types", types)
                                     .build();
            connection = new Connection(url);
            WsUtils.getInstance().setBasicAuth(connection, user);
            connection.open();

            int statusCode = connection.getStatusCode();
            Logging.debug("Codice di stato (alignPrograms): " + statusCode);
            InputStream contentStream = connection.getInputStream();
            // Only 200 is treated as success. The else branch always throws, so the return below
            // is reached only with a page built by readProgramPage.
            if (statusCode == 200) {
                JsonReader reader = new JsonReader(new InputStreamReader(contentStream, "UTF-8"));
                try {
                    page = readProgramPage(reader);
                } finally {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
            } else {
                WsException exception = WsUtils.getInstance().readError(contentStream);
                exception.setStatusCode(statusCode);
                throw exception;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            throw new WsException(0);
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
        return page;
    }

    /**
     * Copies the paging fields onto a new Page and hands the "records" array to readPrograms. Any
     * field missing from the body keeps the Page's default value, and unknown names are skipped.
     */
    private Page<WsFacade.ProgramWithSegments> readProgramPage(JsonReader reader) throws IOException {
        Page<WsFacade.ProgramWithSegments> page = new Page<>();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("currentPage".equals(name)) {
                page.setCurrentPage(reader.nextLong());
            } else if ("elementsPerPage".equals(name)) {
                page.setElementsPerPage(reader.nextInt());
            } else if ("records".equals(name)) {
                page.setRecords(readPrograms(reader));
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
     * An empty "records" array gives an empty list. Element order is the order in the response.
     */
    private List<WsFacade.ProgramWithSegments> readPrograms(JsonReader reader) throws IOException {
        List<WsFacade.ProgramWithSegments> programs = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            programs.add(readProgram(reader));
        }
        reader.endArray();
        return programs;
    }

    /**
     * Builds a Program field by field from one JSON object while collecting its segments
     * separately. The same reader serves paged records and single-program responses.
     */
    private WsFacade.ProgramWithSegments readProgram(JsonReader reader) throws IOException {
        Program program = new Program();
        reader.beginObject();
        // Stays null when "segments" is absent or JSON null, so the returned pair can carry a null
        // list. An empty array gives an empty list instead.
        List<Program.Segment> segments = null;
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("deleted".equals(name)) {
                // "deleted", "totalSeconds", "totalWork" and "_id" are read without peeking, so
                // the server must send them with values. The optional fields below peek first and
                // skip nulls or values of another type, leaving the Program's default.
                program.setDeleted(reader.nextBoolean());
            } else if ("modifyDate".equals(name)) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                } else {
                    String modifyDate = reader.nextString();
                    program.setModifyDate(WsUtils.getInstance().parseDate(modifyDate));
                }
            } else if ("name".equals(name)) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                } else {
                    program.setName(reader.nextString());
                }
            } else if ("segments".equals(name)) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                } else {
                    segments = readSegments(reader);
                }
            } else if ("totalSeconds".equals(name)) {
                // Converts server seconds to minutes as a double. For example, 90 becomes 1.5.
                program.setTotalMinutes(((double) reader.nextInt()) / 60.);
            } else if ("totalWork".equals(name)) {
                program.setTotalWork(reader.nextInt());
            } else if ("totalDistance".equals(name)) {
                // Only a numeric value is stored. A null or a string is consumed and discarded, so
                // reading can continue with the next name.
                if (reader.peek().equals(JsonToken.NUMBER))
                    program.setTotalDistance(reader.nextInt());
                else
                    reader.skipValue();
            } else if ("_id".equals(name)) {
                program.setWsId(reader.nextString());
            } else if ("type".equals(name)) {
                if (reader.peek() == JsonToken.NUMBER)
                    program.setType(reader.nextInt());
                else
                    reader.skipValue();
            } else if ("notes".equals(name)) {
                if (reader.peek().equals(JsonToken.STRING))
                    program.setNotes(reader.nextString());
                else
                    reader.skipValue();
            } else if ("folder".equals(name)) {
                if (reader.peek().equals(JsonToken.STRING))
                    program.setFolder(reader.nextString());
                else
                    reader.skipValue();
            } else if ("averagePower".equals(name)) {
                if (reader.peek().equals(JsonToken.NUMBER))
                    program.setAveragePower(reader.nextDouble());
                else
                    reader.skipValue();
            } else if ("averageSlope".equals(name)) {
                if (reader.peek().equals(JsonToken.NUMBER))
                    program.setAverageSlope(reader.nextDouble());
                else
                    reader.skipValue();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        return new WsFacade.ProgramWithSegments(program, segments);
    }

    /**
     * Numbers segments by their position in the array, so three segments get indexes 0, 1 and 2.
     * This keeps the server's order available after the list is stored elsewhere.
     */
    private List<Program.Segment> readSegments(JsonReader reader) throws IOException {
        List<Program.Segment> segments = new ArrayList<>();
        reader.beginArray();
        int index = 0;
        while (reader.hasNext()) {
            Program.Segment segment = readSegment(reader);
            segment.setIndex(index++);
            segments.add(segment);
        }
        reader.endArray();
        return segments;
    }

    /**
     * Unknown names are skipped. "distance" and "slope" are optional and stored only when numeric,
     * while "power", "seconds" and "heartRate" must be numbers.
     */
    private Program.Segment readSegment(JsonReader reader) throws IOException {
        Program.Segment segment = new Program.Segment();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("power".equals(name)) {
                segment.setPower(reader.nextInt());
            } else if ("seconds".equals(name)) {
                // Stored in minutes. For example, "seconds": 300 becomes a duration of 5.0.
                segment.setDuration(((double) reader.nextInt()) / 60.);
            } else if ("heartRate".equals(name)) {
                segment.setHeartRate(reader.nextInt());
            } else if ("distance".equals(name)) {
                if (reader.peek().equals(JsonToken.NUMBER))
                    segment.setDistance(reader.nextInt());
                else
                    reader.skipValue();
            } else if ("slope".equals(name)) {
                if (reader.peek().equals(JsonToken.NUMBER))
                    segment.setSlope(reader.nextDouble());
                else
                    reader.skipValue();
            } else
                reader.skipValue();
        }
        reader.endObject();
        return segment;
    }

    /**
     * Success is exactly 204, and any other status parses the body as an error. An IOException
     * becomes a WsException with code 0.
     */
    void deleteProgram(String programWsid, User user) throws WsException {
        Connection connection = null;
        try {
            String url = String.format(Urls.PROGRAM, programWsid);
            // request method code 0: DELETE
            connection = new Connection(url, Connection.Method.DELETE);
            String authorization = WsUtils.getInstance().getAuthorization(user.getUsername(), user.getPassword());
            connection.setHeader("Authorization", authorization);
            connection.open();

            int statusCode = connection.getStatusCode();
            Logging.debug("Codice di stato (deleteProgram): " + statusCode);
            // Under the HTTP standard, 204 means no content, so the body is opened only when the
            // status differs and an error payload is expected.
            if (statusCode != 204) {
                InputStream contentStream = connection.getInputStream();
                WsException exception = WsUtils.getInstance().readError(contentStream);
                exception.setStatusCode(statusCode);
                throw exception;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            throw new WsException(0);
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Fetches one program by its server id, which String.format substitutes into the Urls.PROGRAM
     * pattern. A 200 body is a single program object parsed by readProgram, and any other status
     * is thrown as a WsException carrying that status.
     */
    WsFacade.ProgramWithSegments getProgram(String programWsid, User user) throws WsException {
        Connection connection = null;
        WsFacade.ProgramWithSegments ps = null;
        try {
            String url = String.format(Urls.PROGRAM, programWsid);
            connection = new Connection(url);
            WsUtils.getInstance().setBasicAuth(connection, user);
            connection.open();

            int statusCode = connection.getStatusCode();
            Logging.debug("Codice di stato (getProgram): " + statusCode);
            InputStream contentStream = connection.getInputStream();
            if (statusCode == 200) {
                JsonReader reader = new JsonReader(new InputStreamReader(contentStream, "UTF-8"));
                try {
                    ps = readProgram(reader);
                } finally {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
            } else {
                WsException exception = WsUtils.getInstance().readError(contentStream);
                exception.setStatusCode(statusCode);
                throw exception;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
        return ps;
    }

    /**
     * Sends the program and its segments as one JSON object to the collection URL. A 200 response
     * is parsed back with readProgram, so the caller receives the program as the server returns
     * it.
     */
    WsFacade.ProgramWithSegments postProgram(Program program, List<Program.Segment> segments, User user) throws WsException {
        Connection connection = null;
        WsFacade.ProgramWithSegments ps = null;
        try {
            // request method code 2: POST
            connection = new Connection(Urls.PROGRAMS, Connection.Method.POST);
            WsUtils.getInstance().setBasicAuth(connection, user);
            connection.setHeader("Content-Type", "application/json");
            connection.open();
            // The body is written only after open(), because the output stream comes from the
            // opened connection.
            OutputStream outputStream = connection.getOutputStream();

            JsonWriter writer = new JsonWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            try {
                writeProgram(program, segments, writer);
            } finally {
                try {
                    // Closing the writer flushes the buffered JSON into the output stream before
                    // the status code is requested.
                    writer.close();
                } catch (IOException e) {
                }
            }

            int statusCode = connection.getStatusCode();
            Logging.debug("Codice di stato (postProgram): " + statusCode);
            InputStream contentStream = connection.getInputStream();
            if (statusCode == 200) {
                JsonReader reader = new JsonReader(new InputStreamReader(contentStream, "UTF-8"));
                try {
                    ps = readProgram(reader);
                } finally {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
            } else {
                WsException exception = WsUtils.getInstance().readError(contentStream);
                exception.setStatusCode(statusCode);
                throw exception;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
        return ps;
    }

    /**
     * Serialises a program in the same field names that readProgram reads, so a written program
     * can be parsed back.
     */
    private void writeProgram(Program program, List<Program.Segment> segments, JsonWriter writer) throws IOException {
        writer.beginObject();
        // "_id" is sent only when the program already has a server id, so a program that has never
        // been uploaded goes out without one.
        if (!TextUtils.isEmpty(program.getWsId()))
            writer.name("_id").value(program.getWsId());
        writer.name("name").value(program.getName());
        writer.name("modifyDate").value(WsUtils.getInstance().formatDate(program.getModifyDate()));
        // Minutes are converted back to whole seconds with rounding. For example, 1.5 gives 90 and
        // 0.51 gives round(30.6) = 31. Seconds read by readProgram therefore survive a round trip
        // unchanged.
        writer.name("totalSeconds").value(Math.round(60. * program.getTotalMinutes()));
        writer.name("totalDistance").value(program.getTotalDistance());
        writer.name("totalWork").value(program.getTotalWork());
        writer.name("type").value(program.getType());
        // With Android's JsonWriter, a null notes, folder or name is written as a JSON null rather
        // than omitted.
        writer.name("notes").value(program.getNotes());
        writer.name("folder").value(program.getFolder());

        // segments must be non-null, since it is iterated directly. An empty list writes an empty
        // array.
        writer.name("segments").beginArray();
        for (Program.Segment segment : segments)
            writeSegment(segment, writer);
        writer.endArray();

        writer.endObject();
    }

    /**
     * Mirrors readSegment. "seconds" is rounded from minutes, so 2.5 minutes is sent as 150. The
     * segment index is not written; on reading, position in the array restores it.
     */
    private void writeSegment(Program.Segment segment, JsonWriter writer) throws IOException {
        writer.beginObject();
        writer.name("power").value(segment.getPower());
        writer.name("seconds").value(Math.round(60. * segment.getDuration()));
        writer.name("heartRate").value(segment.getHeartRate());
        writer.name("distance").value(segment.getDistance());
        writer.name("slope").value(segment.getSlope());
        writer.endObject();
    }

    /**
     * Updates an existing program. Its server id both fills the URL and is written as "_id" in the
     * body, so the program must already carry one. A 200 response is parsed with readProgram, as
     * in postProgram.
     */
    WsFacade.ProgramWithSegments putProgram(Program program, List<Program.Segment> segments, User user) throws WsException {
        Connection connection = null;
        WsFacade.ProgramWithSegments ps = null;
        try {
            String url = String.format(Urls.PROGRAM, program.getWsId());
            // request method code 3: PUT
            connection = new Connection(url, Connection.Method.PUT);
            WsUtils.getInstance().setBasicAuth(connection, user);
            connection.setHeader("Content-Type", "application-json");
            connection.setHeader("Content-Type", "application/json");
            connection.open();
            OutputStream outputStream = connection.getOutputStream();

            JsonWriter writer = new JsonWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            try {
                writeProgram(program, segments, writer);
            } finally {
                try {
                    writer.close();
                } catch (IOException e) {
                }
            }

            // The status is read only after the writer is closed, so the whole body has been
            // flushed to the connection first.
            int statusCode = connection.getStatusCode();
            Logging.debug("Codice di stato (putProgram): " + statusCode);
            InputStream contentStream = connection.getInputStream();
            if (statusCode == 200) {
                JsonReader reader = new JsonReader(new InputStreamReader(contentStream, "UTF-8"));
                try {
                    ps = readProgram(reader);
                } finally {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
            } else {
                WsException exception = WsUtils.getInstance().readError(contentStream);
                exception.setStatusCode(statusCode);
                throw exception;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
        return ps;
    }

}
