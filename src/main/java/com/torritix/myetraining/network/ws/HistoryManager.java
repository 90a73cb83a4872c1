/*
 * Talks to the training-history web service: each package-private method builds a URL from Urls,
 * adds authorization, opens a Connection, and then either streams a JSON body out with JsonWriter
 * or parses the response with JsonReader. The private read methods turn response objects into
 * HistoryRecord, Sample, zone, pedaling-sample and statistics objects, and the write methods build
 * upload bodies using the same key names. A status other than the expected one is turned into a
 * WsException by parsing the error body and attaching the code. An IOException is printed and then
 * either mapped to a WsException with status 0 or swallowed so that the method returns null,
 * depending on the method. The class has no fields, so calls share no state, and every method
 * closes its Connection in a finally block.
 */
package com.torritix.myetraining.network.ws;

import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.HistoryRecord.HrZone;
import com.torritix.myetraining.entities.HistoryRecord.PowerZone;
import com.torritix.myetraining.entities.HistoryRecord.Sample;
import com.torritix.myetraining.entities.Page;
import com.torritix.myetraining.entities.PedalingPackageData;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.WsFacade.HistoryRecordWithSamples;
import com.torritix.myetraining.utils.Logging;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import static android.util.JsonToken.BEGIN_ARRAY;
import static android.util.JsonToken.NULL;
import static android.util.JsonToken.NUMBER;
import static android.util.JsonToken.STRING;

/**
 * The History manager.
 */

class HistoryManager {

    /**
     * Deletes the remote history whose server id is given. Only status 204 counts as success, so
     * any other code, 200 included, is read as an error body and thrown as a WsException that
     * carries that code.
     */
    void deleteHistory(String historyWsId, User user) throws WsException {
        // The id fills the Urls.HISTORY pattern, which getHistory also uses with a GET instead of
        // a DELETE.
        String url = String.format(Urls.HISTORY, historyWsId);
        // The connection starts as null so the finally block closes it only when the constructor
        // has succeeded.
        Connection connection = null;

        try {
            connection = new Connection(url, Connection.Method.DELETE);

            // Authorization is set before open(), as in every method here, so the credentials go
            // with the request that open() starts.
            WsUtils.getInstance().setBasicAuth(connection, user);

            // Open the connection
            connection.open();

            int statusCode = connection.getStatusCode();
            if (statusCode != 204) {
                // On an error status the response stream holds the server's error description,
                // which readError turns into the exception. The status code is attached
                // afterwards, because the parsed body does not carry it.
                InputStream inputStream = connection.getInputStream();
                WsException exception = WsUtils.getInstance().readError(inputStream);
                exception.setStatusCode(statusCode);
                throw exception;
            }
        } catch (IOException e) {
            // An IOException is printed and reported to the caller as a WsException with status 0.
            e.printStackTrace();
            // Status 0 marks a failure that produced no HTTP status, unlike the codes that are set
            // from real responses.
            throw new WsException(0, "Network unavailable!");
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Gets the specified history records.
     *
     * @param historyWsId the history record web service identifier
     * @param user        the current user
     * @return the history record
     */
    WsFacade.HistoryRecordWithSamples getHistory(String historyWsId, User user)
            throws WsException {
        // Uses the same URL pattern as deleteHistory, but with the default method of Connection.
        String url = String.format(Urls.HISTORY, historyWsId);
        Connection connection = null;
        // Stays null when an IOException occurs while connecting or parsing, because that
        // exception is only printed below. Callers therefore have to handle a null result as well
        // as a WsException.
        WsFacade.HistoryRecordWithSamples history = null;

        try {
            connection = new Connection(url);

            WsUtils.getInstance().setBasicAuth(connection, user);

            // Open the connection
            connection.open();

            // Read the response
            int statusCode = connection.getStatusCode();
            // Only status 200 is accepted; anything else is thrown as a WsException that carries
            // the HTTP status code.
            if (statusCode != 200) {
                InputStream inputStream = connection.getInputStream();
                WsException exception = WsUtils.getInstance().readError(inputStream);
                exception.setStatusCode(statusCode);
                throw exception;
            }

            InputStream inputStream = connection.getInputStream();
            // The body is decoded as UTF-8 before it reaches the streaming JSON parser.
            JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
            try {
                // readHistory picks what comes back with the record: pedaling samples for type 7,
                // or the normal samples and HR and power zones for any other type.
                history = readHistory(reader);
            } finally {
                // The reader is closed in its own finally block so the stream is released even
                // when parsing throws. A failure while closing is ignored so it cannot hide the
                // parsed result or the original exception.
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        } catch (IOException e) {
            // The exception is only printed, so control falls through to return whatever history
            // holds, which is null unless parsing had already finished.
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
        return history;
    }

    /**
     * Gets the specified user's history record.
     *
     * @param page                   the page number
     * @param elementsPerPage        the number of elements per page
     * @param type                   the category
     * @param title                  the title
     * @param timeFrom               start time to filter (in minutes)
     * @param timeTo                 end time to filter (in minutes)
     * @param distanceFrom           start distance to filter
     * @param distanceTo             end distance to filter
     * @param dateFrom               start date to filter
     * @param dateTo                 end date to filter
     * @param minLocalDate           minimum local date to filter
     * @param challengeEnabledOnly   if set, return filtered workout with challenge is enabled
     * @param user                   the current user
     * @return the history record
     */
    Page<HistoryRecord> getHistoryList(long page, int elementsPerPage, int type, String title, int timeFrom, int timeTo, int distanceFrom, int distanceTo, String dateFrom, String dateTo, String minLocalDate, boolean challengeEnabledOnly, User user)
            throws WsException {
        // Left null if an IOException occurs, so the caller receives null rather than an exception
        // for network or parse failures.
        Page<HistoryRecord> result = null;
        Connection connection = null;

        try {
            // Filters arrive in minutes and are sent in seconds: timeFrom 5 is sent as 300. The
            // timeTo, challenge flag and title parameters are appended after this chain because
            // each depends on a condition.
            Urls.Builder builder = Urls.Builder.from(Urls.HISTORY_LIST)
                    .appendParam("page", page)
                    .appendParam("elementsPerPage", elementsPerPage)
                    .appendParam("type", type)
                    .appendParam("timeFrom", timeFrom * 60)
                    .appendParam("distanceFrom", distanceFrom)
                    .appendParam("distanceTo", distanceTo)
                    .appendParam("dateFrom", dateFrom)
                    .appendParam("dateTo", dateTo)
                    .appendParam("minLocalDate", minLocalDate);

            if (timeTo == Integer.MAX_VALUE) {   // -- the max value is sent as is
                // Integer.MAX_VALUE times 60 would overflow int and wrap to a negative number,
                // which is why the multiplication is skipped in this case.
                builder.appendParam("timeTo", timeTo);
            } else {
                // For example, timeTo 90 minutes is sent as 5400 seconds.
                builder.appendParam("timeTo", timeTo * 60);
            }

            // The flag is sent only when it is true; with false the parameter is left out of the
            // query entirely.
            if (challengeEnabledOnly) {
                builder.appendParam("challengeEnabledOnly", true);
            }
            // TextUtils.isEmpty is true for both null and "", so in either case no title parameter
            // is sent.
            if (!TextUtils.isEmpty(title)) {
                builder.appendParam("title", title);
            }

            String url = builder.build();

            // Build the connection
            connection = new Connection(url);

            // Set authorization headers
            WsUtils.getInstance().setBasicAuth(connection, user);

            // Open the connection
            connection.open();

            // Read the response
            int statusCode = connection.getStatusCode();
            if (statusCode != 200) {
                InputStream inputStream = connection.getInputStream();
                WsException exception = WsUtils.getInstance().readError(inputStream);
                exception.setStatusCode(statusCode);
                throw exception;
            }

            InputStream inputStream = connection.getInputStream();
            JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
            try {
                // The response is a page envelope; readHistories fills the paging counters and the
                // list of records.
                result = readHistories(reader);
            } finally {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
        return result;
    }

    /**
     * Gets the statistics about the training history of the specified user.
     *
     * @param category               the category
     * @param title                  the title
     * @param timeFrom               start time to filter
     * @param timeTo                 end time to filter
     * @param distanceFrom           start distance to filter
     * @param distanceTo             end distance to filter
     * @param dateFrom               start date to filter
     * @param dateTo                 end date to filter
     * @param challengeEnabledOnly   if set, return filtered workout with challenge is enabled
     * @param user                   the current user
     * @return the statistics concerning the history
     */
    HistoryStatistics getHistoryStats(int category, String title, int timeFrom, int timeTo, int distanceFrom, int distanceTo, String dateFrom, String dateTo, boolean challengeEnabledOnly, User user)
            throws WsException {
        HistoryStatistics stats = null;
        Connection connection = null;

        try {
            // Unlike getHistoryList, the time bounds are passed through without a
            // minutes-to-seconds conversion, and the title is appended whatever its value, leaving
            // null or empty handling to appendParam.
            Urls.Builder builder = Urls.Builder.from(Urls.HISTORY_STATS)
                    .appendParam("type", category)
                    .appendParam("title", title)
                    .appendParam("timeFrom", timeFrom)
                    .appendParam("timeTo", timeTo)
                    .appendParam("distanceFrom", distanceFrom)
                    .appendParam("distanceTo", distanceTo)
                    .appendParam("dateFrom", dateFrom)
                    .appendParam("dateTo", dateTo);

            // As in getHistoryList, the challenge parameter is added only when the flag is true.
            if (challengeEnabledOnly) {
                builder.appendParam("challengeEnabledOnly", true);
            }
            String url = builder.build();

            // Build the connection
            connection = new Connection(url);

            // Set authorization headers
            WsUtils.getInstance().setBasicAuth(connection, user);

            // Open the connection
            connection.open();

            // Read the response
            int statusCode = connection.getStatusCode();
            // Logs the HTTP status at debug level before the status check, so failed calls are
            // visible in the log too.
            Logging.debug("Codice di stato (getHistoryStats): " + statusCode);

            if (statusCode != 200) {
                InputStream inputStream = connection.getInputStream();
                WsException exception = WsUtils.getInstance().readError(inputStream);
                exception.setStatusCode(statusCode);
                throw exception;
            }

            InputStream inputStream = connection.getInputStream();
            JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
            try {
                // readStatistics keeps only the counters it knows and skips any other keys.
                stats = readStatistics(reader);
            } finally {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
        return stats;
    }

    /**
     * Gets the general statistics about the training history of the specified user.
     *
     * @param user the current user
     * @return the general statistics about the history of the user
     */
    HistoryStatistics getHistoryGeneralStats(User user)
            throws WsException {
        HistoryStatistics stats = null;
        Connection connection = null;

        try {
            // The general statistics take no filters, so the fixed URL is used without a builder.
            connection = new Connection(Urls.HISTORY_GENERAL_STATS);

            // Set authorization headers
            WsUtils.getInstance().setBasicAuth(connection, user);

            // Open the connection
            connection.open();

            // Read the response
            int statusCode = connection.getStatusCode();
            Logging.debug("Codice di stato (getHistoryGeneralStats): " + statusCode);
            // The stream is fetched once, before the status check, and the same stream is used for
            // the error body and for the successful body.
            InputStream inputStream = connection.getInputStream();
            if (statusCode != 200) {
                WsException exception = WsUtils.getInstance().readError(inputStream);
                exception.setStatusCode(statusCode);
                throw exception;
            }

            JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
            try {
                // Same parser as getHistoryStats, so both endpoints must return the same
                // statistics shape.
                stats = readStatistics(reader);
            } finally {
                try {
                    // Any exception from close is ignored here, not only an IOException.
                    reader.close();
                } catch (Exception e) {
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
        return stats;
    }

    /**
     * Gets list of workout for sync operation. If some error occurred during connection consider it as normal.
     *
     * @param page            the page number
     * @param elementsPerPage the number of elements per page
     * @param minLocalDate    minimum local date to filter
     * @param user            the user
     * @return the Page entity which contains {@link HistoryRecord} objects
     * @throws WsException if impossible to contact the WS or WS return an error code
     */
    Page<HistoryRecord> getHistorySync(long page, int elementsPerPage, String minLocalDate, User user)
            throws WsException {
        Page<HistoryRecord> result = null;
        Connection connection = null;

        try {
            // Marks the request with sync=true and sends the page number as "pageNumber", where
            // getHistoryList uses "page". No type, title, time or distance filters are added, only
            // minLocalDate.
            String url = Urls.Builder.from(Urls.HISTORY_LIST)
                    .appendParam("sync", true)
                    .appendParam("pageNumber", page)
                    .appendParam("elementsPerPage", elementsPerPage)
                    .appendParam("minLocalDate", minLocalDate)
                    .build();
            // Build the connection
            connection = new Connection(url);
            // Set authorization headers
            WsUtils.getInstance().setBasicAuth(connection, user);
            // Open the connection
            connection.open();
            // Read the response
            int statusCode = connection.getStatusCode();
            if (statusCode != 200) {
                InputStream inputStream = connection.getInputStream();
                WsException exception = WsUtils.getInstance().readError(inputStream);
                exception.setStatusCode(statusCode);
                throw exception;
            }

            InputStream inputStream = connection.getInputStream();
            JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
            // Parsed with the same page reader as getHistoryList; this reader is not explicitly
            // closed, and the stream is released when the connection closes.
            result = readHistories(reader);

        } catch (UnknownHostException e) {
            // UnknownHostException is a subclass of IOException, so it must be caught before the
            // broader catch. A host that cannot be resolved is reported as a WsException with
            // status 0.
            throw new WsException(0, "Network unavailable!");
        } catch (IOException e) {
            // Any other IOException, such as a dropped connection or a malformed body, is only
            // printed, and the method returns null.
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
        return result;
    }

    /**
     * Uploads specified history.
     *
     * @param history   the history record to be uploaded
     * @param samples   the samples of the history record
     * @param hrZones   the Hr zones configured
     * @param powerZones   the Power zones configured
     * @param user      the user
     * @return the web service identifier of the uploaded history, otherwise {@code null} if
     * the history wasn't uploaded
     * @throws WsException if the WS returns an error code
     */
    String putHistory(HistoryRecord history, List<Sample> samples, List<HrZone> hrZones, List<PowerZone> powerZones, User user)
            throws WsException {
        // An empty sample list returns null before any network activity, which is how callers
        // learn that nothing was uploaded. The list itself must not be null.
        if (samples.isEmpty()) {
            return null;
        }
        String historyWsId = null;
        Connection connection = null;

        try {
            // Build the connection
            connection = new Connection(Urls.UPLOAD_HISTORY, Connection.Method.POST);

            // Set authorization headers
            WsUtils.getInstance().setBasicAuth(connection, user);

            // Add standard headers
            connection.setHeader("Content-Type", "application/json");

            // Open the connection
            connection.open();

            OutputStream outputStream = connection.getOutputStream();
            // The body is written only after open(); the Connection exposes its output stream once
            // the request has been started.
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            try {
                // writeHistory emits one JSON object holding the record's fields, every sample,
                // both zone lists and the reference ids.
                writeHistory(history, samples, hrZones, powerZones, user, writer);
            } finally {
                try {
                    // Closing the writer flushes the buffered body into the connection, so it has
                    // to happen before getStatusCode asks for the response. If it came later, the
                    // server could receive an incomplete body.
                    writer.close();
                } catch (IOException e) {
                }
            }

            // Read the response
            int statusCode = connection.getStatusCode();
            // Logs the upload's HTTP status at debug level, before the status is checked.
            Logging.debug("Codice di stato (putHistory): "  + statusCode);

            if (statusCode != 200) {
                InputStream inputStream = connection.getInputStream();
                WsException exception = WsUtils.getInstance().readError(inputStream);
                exception.setStatusCode(statusCode);
                throw exception;
            }

            InputStream inputStream = connection.getInputStream();
            JsonReader reader = new JsonReader(new InputStreamReader(inputStream));
            try {
                // readHistoryWsId returns the response's "_id" value, or an empty string when the
                // response has no such key.
                historyWsId = readHistoryWsId(reader);
            } finally {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Unlike getHistory, a network or parse failure here is not swallowed: it becomes a
            // WsException with status 0, so an upload that failed never looks like one that had
            // nothing to send.
            throw new WsException(0, "Network unavailable!");
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
        // This is null when the list was empty. It is the value parsed from the response otherwise.
        return historyWsId;
    }

    /**
     * Uploads specified pedaling history.
     *
     * @param history   the history record to be uploaded
     * @param samples   the samples of the history record
     * @param user      the user
     * @return the web service identifier of the uploaded history, otherwise {@code null} if
     * the history wasn't uploaded
     * @throws WsException if the WS returns an error code
     */
    String putPedalingHistory(HistoryRecord history, List<PedalingPackageData> samples, User user)
            throws WsException {
        // As in putHistory, an empty list means no request is made and null is returned.
        if (samples.isEmpty()) {
            return null;
        }
        String historyWsId = null;
        Connection connection = null;

        try {
            // Build the connection
            connection = new Connection(Urls.UPLOAD_HISTORY, Connection.Method.POST);

            String username = user.getUsername();
            String password = user.getPassword();
            // The Authorization header is built here from the username and password with
            // getAuthorization, not through setBasicAuth.
            connection.setHeader("Authorization", WsUtils.getInstance().getAuthorization(username, password));

            // Add standard headers
            connection.setHeader("Content-Type", "application/json");

            // Open the connection
            connection.open();

            OutputStream outputStream = connection.getOutputStream();
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            try {
                // The body has the pedaling subset of the record's fields plus a "pedalingSamples"
                // array; it has no "samples" or zone keys.
                writePedalingHistory(history, samples, user, writer);
            } finally {
                try {
                    writer.close();
                } catch (IOException e) {
                }
            }

            // Read the response
            int statusCode = connection.getStatusCode();
            // The log message reuses the putHistory label, so debug lines from both uploads look
            // the same.
            Logging.debug("Codice di stato (putHistory): "  + statusCode);
            if (statusCode != 200) {
                InputStream inputStream = connection.getInputStream();
                WsException exception = WsUtils.getInstance().readError(inputStream);
                exception.setStatusCode(statusCode);
                throw exception;
            }

            InputStream inputStream = connection.getInputStream();
            JsonReader reader = new JsonReader(new InputStreamReader(inputStream));
            try {
                // Same id parsing as putHistory, so the server's reply to a pedaling upload must
                // also carry an "_id" key.
                historyWsId = readHistoryWsId(reader);
            } finally {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new WsException(0, "Network unavailable!");
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
        return historyWsId;
    }

    /**
     * Posts the data of the pedaling sample.
     *
     * @param data     the pedaling data of the sample.
     * @param trainingWsId the web service identifier of the training.
     * @param user     the user
     */
    void postPedalingSample(PedalingPackageData data, String trainingWsId, User user)
            throws WsException {
        // The URL has two parts filled in: the training's server id and the sample's own index, so
        // each sample is sent to its own address.
        String url = String.format(Urls.PEDALING_SAMPLE, trainingWsId, data.getIndex());

        Connection connection = null;
        try {
            // Build the connection
            connection = new Connection(url, Connection.Method.POST);

            String username = user.getUsername();
            String password = user.getPassword();
            // Credentials are attached the same way as in putPedalingHistory.
            connection.setHeader("Authorization", WsUtils.getInstance().getAuthorization(username, password));


            // Add standard headers
            connection.setHeader("Content-Type", "application/json");

            // Open the connection
            connection.open();

            OutputStream outputStream = connection.getOutputStream();
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            try {
                // The body is a single sample object with exactly the keys used for each element
                // of the "pedalingSamples" array in a full upload.
                writePedalingSample(data, writer);
            } finally {
                try {
                    writer.close();
                } catch (IOException e) {
                }
            }
            // Read the response
            int statusCode = connection.getStatusCode();
            Logging.debug("Codice di stato (postPedalingSample): "  + statusCode);
            // Only status 200 counts as success. A successful response body is never read, so the
            // method returns nothing.
            if (statusCode != 200) {
                InputStream inputStream = connection.getInputStream();
                WsException exception = WsUtils.getInstance().readError(inputStream);
                exception.setStatusCode(statusCode);
                throw exception;
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new WsException(0, "Network unavailable!");
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Reads the metadata of the requested history records.
     *
     * @param reader Json reader
     * @return a page with history records data
     * @throws IOException an exception occurred in Json parsing
     */
    private Page<HistoryRecord> readHistories(JsonReader reader) throws IOException {
        // Keys missing from the JSON leave the Page's defaults in place.
        Page<HistoryRecord> page = new Page<>();
        reader.beginObject();
        while (reader.hasNext()) {
            // A pending interrupt stops the loop before the next key. isInterrupted only tests the
            // flag without clearing it, so callers further up still see the interrupt.
            if (Thread.currentThread().isInterrupted()) {
                break;
            }
            String name = reader.nextName();
            if ("currentPage".equals(name)) {
                // Page counters are read with nextLong or nextInt, so each must be an integral
                // JSON number.
                page.setCurrentPage(reader.nextLong());
            } else if (name.equals("elementsPerPage")) {
                page.setElementsPerPage(reader.nextInt());
            } else if (name.equals("records")) {
                // The "records" array is parsed in full, including every record's samples, which
                // readHistoryRecords then drops.
                page.setRecords(readHistoryRecords(reader));
            } else if (name.equals("totalElements")) {
                page.setTotalElements(reader.nextLong());
            } else if (name.equals("totalPages")) {
                page.setTotalPages(reader.nextLong());
            } else {
                // Unknown keys are skipped, so extra server fields do not break parsing.
                reader.skipValue();
            }
        }
        reader.endObject();
        return page;
    }

    /**
     * Reads the metadata and the data of the history records.
     *
     * @param reader Json reader
     * @return the list with history records data
     * @throws IOException an exception occurred in Json parsing
     */
    private List<HistoryRecord> readHistoryRecords(JsonReader reader) throws IOException {
        List<HistoryRecord> records = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            // Each element goes through the full record parser; only the HistoryRecord is kept,
            // and any samples or zones parsed with it are discarded.
            HistoryRecordWithSamples history = readHistory(reader);
            records.add(history.getHistoryRecord());
        }
        reader.endArray();
        return records;
    }

    /**
     * Reads the history record metadata and the samples.
     *
     * @param reader Json reader
     * @return the history records data
     * @throws IOException an exception occurred in Json parsing
     */
    private HistoryRecordWithSamples readHistory(JsonReader reader) throws IOException {
        // A fresh record is filled key by key; fields missing from the JSON keep the record's
        // defaults.
        HistoryRecord history = new HistoryRecord();

        // These lists stay null when their key is missing or holds JSON null, and are passed on as
        // null to the factory methods at the end.
        List<Sample> samples = null;
        List<HrZone> hrZones = null;
        List<PowerZone> powerZones = null;
        List<PedalingPackageData> pedalingSamples = null;

        reader.beginObject();
        while (reader.hasNext()) {
            // Same interrupt check as readHistories: a pending interrupt ends reading of this
            // object's keys.
            if (Thread.currentThread().isInterrupted()) {
                break;
            }
            String name = reader.nextName();
            if ("averageCadence".equals(name)) {
                history.setAverageCadence(reader.nextDouble());
            } else if (name.equals("averageHeartRate")) {
                history.setAverageHeartRate(reader.nextDouble());
            } else if (name.equals("averagePower")) {
                history.setAveragePower(reader.nextDouble());
            } else if (name.equals("averageSpeed")) {
                history.setAverageSpeed(reader.nextDouble());
            } else if (name.equals("bikerCategory")) {
                history.setBikerCategory(reader.nextDouble());
            } else if (name.equals("cadence")) {
                history.setCadence(reader.nextInt());
            } else if (name.equals("criticalHeartRate")) {
                history.setCriticalHeartRate(reader.nextDouble());
            } else if (name.equals("criticalPower")) {
                history.setCriticalPower(reader.nextDouble());
            } else if (name.equals("date")) {
                String dateString = reader.nextString();
                // The date is a string that WsUtils.parseDate converts; writeHistory produces it
                // with the matching formatDate.
                history.setDate(WsUtils.getInstance().parseDate(dateString));
            } else if (name.equals("distance")) {
                history.setDistance(reader.nextDouble());
            } else if (name.equals("duration")) {
                history.setDuration(reader.nextInt());
            } else if (name.equals("heartRate")) {
                // Several integer fields are read with nextDouble and cast, so a fractional JSON
                // value is accepted and truncated toward zero: 142.7 becomes 142. nextInt would
                // throw a NumberFormatException for such a value.
                history.setHeartRate((int) reader.nextDouble());
            } else if (name.equals("initialHeartRate")) {
                history.setInitialHeartRate(reader.nextDouble());
            } else if (name.equals("initialPower")) {
                history.setInitialPower(reader.nextDouble());
            } else if (name.equals("internalId")) {
                // internalId is stored only when it is a string; null or any other token is
                // skipped, leaving the default.
                if (reader.peek() == STRING) {
                    history.setInternalId(reader.nextString());
                } else {
                    reader.skipValue();
                }
            } else if (name.equals("maxAnaerobicPower")) {
                history.setMaxAnaerobicPower((int) reader.nextDouble());
            } else if (name.equals("maxCadence")) {
                history.setMaxCadence((int) reader.nextDouble());
            } else if (name.equals("maxHeartRate")) {
                history.setMaxHeartRate((int) reader.nextDouble());
            } else if (name.equals("maxPower")) {
                history.setMaxPower((int) reader.nextDouble());
            } else if (name.equals("maxSpeed")) {
                history.setMaxSpeed(reader.nextDouble());
            } else if (name.equals("maxVox")) {
                history.setMaxVox(reader.nextDouble());
            } else if (name.equals("maxVoxWeight")) {
                history.setMaxVoxWeight(reader.nextDouble());
            } else if (name.equals("power")) {
                history.setPower((int) reader.nextDouble());
            } else if (name.equals("samples")) {
                JsonToken token = reader.peek();
                // An array is parsed into the normal sample list; a JSON null is consumed and the
                // list stays null.
                if (token == BEGIN_ARRAY) {
                    samples = readSamples(reader);
                } else if (token == NULL) {
                    reader.nextNull();
                }
            } else if (name.equals("pedalingOffset")) {
                // Only a numeric offset is stored; null or any other token is skipped.
                if (reader.peek() == NUMBER) {
                    history.setPedalingOffset(reader.nextDouble());
                } else {
                    reader.skipValue();
                }
            } else if (name.equals("pedalingSamples")) {
                JsonToken token = reader.peek();
                if (token == BEGIN_ARRAY) {
                    // Pedaling samples are collected separately from the normal samples and used
                    // only when the record turns out to be type 7.
                    pedalingSamples = readPedalingSamples(reader);
                } else if (token == NULL) {
                    reader.nextNull();
                }
            } else if (name.equals("speed")) {
                history.setSpeed(reader.nextDouble());
            } else if (name.equals("targetHeartRate")) {
                history.setTargetHeartRate(reader.nextDouble());
            } else if (name.equals("targetPower")) {
                history.setTargetPower((int) reader.nextDouble());
            } else if (name.equals("thresholdHeartRate")) {
                history.setThresholdHeartRate(reader.nextDouble());
            } else if (name.equals("thresholdPower")) {
                history.setThresholdPower(reader.nextDouble());
            } else if (name.equals("thresholdVox")) {
                history.setThresholdVox(reader.nextDouble());
            } else if (name.equals("thresholdVoxWeight")) {
                history.setThresholdVoxWeight(reader.nextDouble());
            } else if (name.equals("title")) {
                // A JSON null title is consumed without calling the setter, so the record keeps
                // its default title.
                if (reader.peek() == NULL) {
                    reader.nextNull();
                } else {
                    history.setTitle(reader.nextString());
                }
            } else if (name.equals("type")) {
                history.setType(reader.nextInt());
            } else if (name.equals("vote")) {
                history.setVote(reader.nextDouble());
            } else if (name.equals("weight")) {
                history.setWeight((int) reader.nextDouble());
            } else if (name.equals("_id")) {
                // The server's "_id" becomes the record's wsId, the id that deleteHistory,
                // getHistory and postReferences put into their URLs.
                history.setWsId(reader.nextString());
            } else if ("videoId".equals(name)) {
                // Read as a long, so "videoId" must be numeric, unlike courseId and programId,
                // which are strings or null.
                history.setRealVideoWsId(reader.nextLong());
            } else if ("courseId".equals(name)) {
                if (reader.peek() == NULL) {
                    reader.nextNull();
                } else {
                    history.setCourseMapWsId(reader.nextString());
                }
            } else if ("programId".equals(name)) {
                if (reader.peek() == NULL) {
                    reader.nextNull();
                } else {
                    history.setProgramWsId(reader.nextString());
                }
            } else if ("trainerCode".equals(name)) {
                history.setTrainerCode(reader.nextInt());
            } else if ("challengeEnabled".equals(name)) {
                history.setChallengeEnabled(reader.nextBoolean());
            } else if ("hrZones".equals(name)) {
                if (reader.peek() == BEGIN_ARRAY) {
                    // Zone arrays are parsed into their own lists; anything other than an array,
                    // null included, is skipped.
                    hrZones = readHrZones(reader);
                } else {
                    reader.skipValue();
                }
            } else if ("powerZones".equals(name)) {
                if (reader.peek() == BEGIN_ARRAY) {
                    powerZones = readPowerZones(reader);
                } else {
                    reader.skipValue();
                }
            } else if ("ftp".equals(name)) {
                if (reader.peek() == NULL) {
                    reader.nextNull();
                } else {
                    history.setFtp(reader.nextInt());
                }
            } else if ("connectionType".equals(name)) {
                if (reader.peek() == STRING) {
                    history.setConnectionType(reader.nextString());
                } else {
                    reader.skipValue();
                }
            } else if ("osType".equals(name)) {
                if (reader.peek() == STRING) {
                    history.setOsType(reader.nextString());
                } else {
                    reader.skipValue();
                }
            } else if ("osVersion".equals(name)) {
                if (reader.peek() == STRING) {
                    history.setOsVersion(reader.nextString());
                } else {
                    reader.skipValue();
                }
            } else if ("appVersion".equals(name)) {
                if (reader.peek() == STRING) {
                    history.setAppVersion(reader.nextString());
                } else {
                    reader.skipValue();
                }
            } else if ("programType".equals(name)) {
                // Type-guarded fields like this one tolerate null or a string by skipping it, so
                // the record keeps its default value.
                if (reader.peek().equals(NUMBER)) {
                    history.setProgramType(reader.nextInt());
                } else {
                    reader.skipValue();
                }
            } else if ("calories".equals(name)) {
                if (reader.peek().equals(NUMBER)) {
                    history.setCalories(reader.nextInt());
                } else {
                    reader.skipValue();
                }
            } else if ("normalizedPower".equals(name)) {
                if (reader.peek().equals(NUMBER)) {
                    history.setNormalizedPower(reader.nextDouble());
                } else {
                    reader.skipValue();
                }
            } else {
                // Every key not listed above is skipped, "userId" included, even though
                // writeHistory sends it.
                reader.skipValue();
            }
        }
        reader.endObject();

        // Type 7 is a pedaling history
        if (history.getType() == 7) {
            // The factory used follows the type read from the JSON, so "type" must be present for
            // a pedaling record to be recognised. If it is missing, the record's default type
            // decides.
            return HistoryRecordWithSamples.createPedaling(history, pedalingSamples);
        } else {
            return HistoryRecordWithSamples.createNormal(history, samples, hrZones, powerZones);
        }
    }

    /**
     * Parses an array of HR zone objects. "name" and "hexColor" may be strings or null, while
     * "max" and "min" are read with nextInt and so must be integral. Every element is added, even
     * one with no known keys, and array order is kept.
     */
    private List<HrZone> readHrZones(JsonReader reader) throws IOException {
        List<HrZone> hrZones = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            HrZone hrZone = new HrZone();
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if ("name".equals(name)) {
                    if (reader.peek() == NULL) {
                        reader.nextNull();
                    } else if (reader.peek() == STRING) {
                        hrZone.setName(reader.nextString());
                    }
                } else if ("max".equals(name)) {
                    hrZone.setMax(reader.nextInt());
                } else if ("min".equals(name)) {
                    hrZone.setMin(reader.nextInt());
                } else if ("hexColor".equals(name)) {
                    if (reader.peek() == NULL) {
                        reader.nextNull();
                    } else if (reader.peek() == STRING) {
                        hrZone.setColor(reader.nextString());
                    }
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            hrZones.add(hrZone);
        }
        reader.endArray();
        return hrZones;
    }

    /**
     * Writes the "hrZones" key followed by null or an array, so it must be called while a JSON
     * object is open. Each zone always gets all four keys; an empty or null name is written as
     * JSON null, and a null color is written as JSON null by JsonWriter.value.
     */
    private void writeHrZones(List<HrZone> hrZones, JsonWriter writer) throws IOException {
        writer.name("hrZones");
        if (hrZones == null) {
            writer.nullValue();
        } else {
            writer.beginArray();
            for (HrZone hrZone : hrZones) {
                writer.beginObject();
                int max = hrZone.getMax();
                writer.name("max").value(max);

                int min = hrZone.getMin();
                writer.name("min").value(min);

                String name = hrZone.getName();
                writer.name("name");
                if (TextUtils.isEmpty(name)) {
                    writer.nullValue();
                } else {
                    writer.value(name);
                }

                String hexColor = hrZone.getColor();
                writer.name("hexColor").value(hexColor);

                writer.endObject();
            }
            writer.endArray();
        }
    }

    /**
     * Same shape and rules as readHrZones, but it fills PowerZone objects: string-or-null name and
     * color, integral max and min, array order kept.
     */
    private List<PowerZone> readPowerZones(JsonReader reader) throws IOException {
        List<PowerZone> powerZones = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            PowerZone powerZone = new PowerZone();
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if ("name".equals(name)) {
                    if (reader.peek() == NULL) {
                        reader.nextNull();
                    } else if (reader.peek() == STRING) {
                        powerZone.setName(reader.nextString());
                    }
                } else if ("max".equals(name)) {
                    powerZone.setMax(reader.nextInt());
                } else if ("min".equals(name)) {
                    powerZone.setMin(reader.nextInt());
                } else if ("hexColor".equals(name)) {
                    if (reader.peek() == NULL) {
                        reader.nextNull();
                    } else if (reader.peek() == STRING) {
                        powerZone.setColor(reader.nextString());
                    }
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            powerZones.add(powerZone);
        }
        reader.endArray();
        return powerZones;
    }

    /**
     * Mirror of writeHrZones for the "powerZones" key; both produce the shape that the zone
     * readers parse back.
     */
    private void writePowerZones(List<PowerZone> powerZones, JsonWriter writer) throws IOException {
        writer.name("powerZones");
        if (powerZones == null) {
            writer.nullValue();
        } else {
            writer.beginArray();
            for (PowerZone powerZone : powerZones) {
                writer.beginObject();
                int max = powerZone.getMax();
                writer.name("max").value(max);

                int min = powerZone.getMin();
                writer.name("min").value(min);

                String name = powerZone.getName();
                writer.name("name");
                if (TextUtils.isEmpty(name)) {
                    writer.nullValue();
                } else {
                    writer.value(name);
                }

                String hexColor = powerZone.getColor();
                writer.name("hexColor").value(hexColor);

                writer.endObject();
            }
            writer.endArray();
        }
    }

    /**
     * Reads the history identifier.
     *
     * @param reader the Json reader
     * @return the history identifier
     * @throws IOException an exception occurred in Json parsing
     */
    private String readHistoryWsId(JsonReader reader) throws IOException {
        // Starts as an empty string, so a response without "_id" gives "" rather than null. If
        // "_id" appears more than once, the last value wins.
        String historyWsId = "";
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("_id")) {
                historyWsId = reader.nextString();
            } else {
                // Every other key in the upload response is skipped.
                reader.skipValue();
            }
        }
        reader.endObject();
        return historyWsId;
    }

    /**
     * Reads the data of the history sample.
     *
     * @param reader Json reader
     * @return the sample data
     * @throws IOException an exception occurred in Json parsing
     */
    private Sample readSample(JsonReader reader) throws IOException {
        // Counterpart of writeSample; the same truncating cast from nextDouble is used for the
        // integer fields, so 88.9 for cadence is stored as 88.
        Sample sample = new Sample();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("cadence".equals(name)) {
                sample.setCadence((int) reader.nextDouble());
            } else if ("cadenceTarget".equals(name)) {
                sample.setCadenceTarget((int) reader.nextDouble());
            } else if (name.equals("distance")) {
                sample.setDistance(reader.nextDouble());
            } else if (name.equals("heartRate")) {
                sample.setHeartRate((int) reader.nextDouble());
            } else if (name.equals("power")) {
                sample.setPower((int) reader.nextDouble());
            } else if (name.equals("speed")) {
                sample.setSpeed(reader.nextDouble());
            } else if (name.equals("time")) {
                // "time" is read with nextInt, so it must be an integral number.
                sample.setTime(reader.nextInt());
            } else if (name.equals("difficultyCoefficient")) {
                // Only a numeric coefficient is stored; null or a string is skipped, leaving the
                // default.
                if (reader.peek() == NUMBER) {
                    sample.setDifficultyCoefficient((int) reader.nextDouble());
                } else {
                    reader.skipValue();
                }
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return sample;
    }

    /**
     * Reads the history samples.
     *
     * @param reader Json reader
     * @return the list containing the history samples
     * @throws IOException an exception occurred in Json parsing
     */
    private List<Sample> readSamples(JsonReader reader) throws IOException {
        // Samples are kept in the order they appear in the JSON array; an empty array gives an
        // empty list, not null.
        List<Sample> samples = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            Sample sample = readSample(reader);
            samples.add(sample);
        }
        reader.endArray();
        return samples;
    }

    /**
     * Parses the "pedalingSamples" array into PedalingPackageData objects in array order. Integer
     * fields use nextInt, so here a fractional value throws instead of being truncated as in
     * readSample.
     */
    private List<PedalingPackageData> readPedalingSamples(JsonReader reader) throws IOException {
        List<PedalingPackageData> samples = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            PedalingPackageData sample = new PedalingPackageData();
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();

                if ("index".equals(name)) {
                    sample.setIndex(reader.nextInt());
                } else if ("speed".equals(name)) {
                    sample.setSpeed(reader.nextDouble());
                } else if ("cadence".equals(name)) {
                    sample.setCadence(reader.nextInt());
                } else if ("heartRate".equals(name)) {
                    sample.setHeartRate(reader.nextInt());
                } else if ("resistance".equals(name)) {
                    sample.setResistance(reader.nextInt());
                } else if ("notes".equals(name)) {
                    // A JSON null for notes or date leaves the sample's field at its default.
                    if (reader.peek() == NULL) {
                        reader.nextNull();
                    } else {
                        sample.setNotes(reader.nextString());
                    }
                } else if ("date".equals(name)) {
                    if (reader.peek() == NULL) {
                        reader.nextNull();
                    } else {
                        String dateString = reader.nextString();
                        sample.setDate(WsUtils.getInstance().parseDate(dateString));
                    }
                } else if ("powerValues".equals(name)) {
                    if (reader.peek() == NULL) {
                        reader.nextNull();
                    } else {
                        // The numbers are collected into a list first because the array's length
                        // is unknown until it ends, then copied into an int array: [120, 135]
                        // becomes int[]{120, 135}.
                        List<Integer> powers = new ArrayList<>();
                        reader.beginArray();
                        while (reader.hasNext()) {
                            powers.add(reader.nextInt());
                        }
                        reader.endArray();
                        int[] values = new int[powers.size()];
                        for (int i = 0; i < powers.size(); i++) {
                            values[i] = powers.get(i);
                        }
                        sample.setPowers(values);
                    }
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            samples.add(sample);
        }
        reader.endArray();
        return samples;
    }

    /**
     * Reads the statistic for the specified user.
     *
     * @param reader Json reader
     * @return the statistic for the specified user
     * @throws IOException an exception occurred in Json parsing
     */
    private HistoryStatistics readStatistics(JsonReader reader) throws IOException {
        // Each known key maps to one counter; counts are read as ints and distance as a double.
        // Keys missing from the JSON leave the defaults, and unknown keys are skipped.
        HistoryStatistics stats = new HistoryStatistics();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                case "totalDuration":
                    int duration = reader.nextInt();
                    stats.setTotalDuration(duration);
                    break;
                case "totalPowerMode":
                    int mcTests = reader.nextInt();
                    stats.setTotalPowerMode(mcTests);
                    break;
                case "totalLevelMode":
                    int resistMcTests = reader.nextInt();
                    stats.setTotalLevelMode(resistMcTests);
                    break;
                case "totalMapsCourse":
                    int courses = reader.nextInt();
                    stats.setTotalCourseMap(courses);
                    break;
                case "totalVideoCourse":
                    int videoCourses = reader.nextInt();
                    stats.setTotalVideoCourse(videoCourses);
                    break;
                case "totalProgramMode":
                    int programMode = reader.nextInt();
                    stats.setTotalProgramMode(programMode);
                    break;
                case "totalTrainingTest":
                    int mmpTests = reader.nextInt();
                    stats.setTotalTrainingTest(mmpTests);
                    break;
                case "totalConconiTest":
                    int conconiTests = reader.nextInt();
                    stats.setTotalConconiTest(conconiTests);
                    break;
                case "totalDistance":
                    double distance = reader.nextDouble();
                    stats.setTotalDistance(distance);
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        return stats;
    }

    /**
     * Writes the specified history with samples.
     *
     * @param history   the history to be wrote with samples
     * @param samples   the history samples
     * @param hrZones   the Hr zones configured
     * @param powerZones   the Power zones configured
     * @param user      the current user
     * @param writer    Json writer
     * @throws IOException an exception occurred in Json writing
     */
    private void writeHistory(HistoryRecord history, List<Sample> samples, List<HrZone> hrZones, List<PowerZone> powerZones, User user, JsonWriter writer)
            throws IOException {
        // The key set matches what readHistory parses, plus "userId", so a record read back from
        // the server carries the same fields.
        writer.beginObject();

        // Double-valued fields go through WsUtils.safeValue before writing, while int fields such
        // as cadence and duration are written directly.
        writer.name("averageCadence").value(WsUtils.getInstance().safeValue(history.getAverageCadence()));
        writer.name("averageHeartRate").value(WsUtils.getInstance().safeValue(history.getAverageHeartRate()));
        writer.name("averagePower").value(WsUtils.getInstance().safeValue(history.getAveragePower()));
        writer.name("averageSpeed").value(WsUtils.getInstance().safeValue(history.getAverageSpeed()));
        writer.name("bikerCategory").value(WsUtils.getInstance().safeValue(history.getBikerCategory()));
        writer.name("cadence").value(history.getCadence());
        writer.name("criticalHeartRate").value(WsUtils.getInstance().safeValue(history.getCriticalHeartRate()));
        writer.name("criticalPower").value(WsUtils.getInstance().safeValue(history.getCriticalPower()));
        // The date is formatted with WsUtils.formatDate, the counterpart of the parseDate call in
        // readHistory.
        writer.name("date").value(WsUtils.getInstance().formatDate(history.getDate()));
        writer.name("distance").value(WsUtils.getInstance().safeValue(history.getDistance()));
        writer.name("duration").value(history.getDuration());
        writer.name("heartRate").value(history.getHeartRate());
        writer.name("initialHeartRate").value(WsUtils.getInstance().safeValue(history.getInitialHeartRate()));
        writer.name("initialPower").value(WsUtils.getInstance().safeValue(history.getInitialPower()));
        // A null internal id is written as JSON null, which readHistory skips on the way back.
        writer.name("internalId").value(history.getInternalId());
        writer.name("maxAnaerobicPower").value(history.getMaxAnaerobicPower());
        writer.name("maxCadence").value(history.getMaxCadence());
        writer.name("maxHeartRate").value(history.getMaxHeartRate());
        writer.name("maxPower").value(history.getMaxPower());
        writer.name("maxSpeed").value(WsUtils.getInstance().safeValue(history.getMaxSpeed()));
        writer.name("maxVox").value(WsUtils.getInstance().safeValue(history.getMaxVox()));
        writer.name("maxVoxWeight").value(WsUtils.getInstance().safeValue(history.getMaxVoxWeight()));
        writer.name("power").value(history.getPower());
        writer.name("speed").value(WsUtils.getInstance().safeValue(history.getSpeed()));
        writer.name("targetHeartRate").value(WsUtils.getInstance().safeValue(history.getTargetHeartRate()));
        writer.name("targetPower").value(history.getTargetPower());
        writer.name("thresholdHeartRate").value(WsUtils.getInstance().safeValue(history.getThresholdHeartRate()));
        writer.name("thresholdPower").value(WsUtils.getInstance().safeValue(history.getThresholdPower()));
        writer.name("thresholdVox").value(WsUtils.getInstance().safeValue(history.getThresholdVox()));
        writer.name("thresholdVoxWeight").value(WsUtils.getInstance().safeValue(history.getThresholdVoxWeight()));
        writer.name("title").value(history.getTitle());
        writer.name("type").value(history.getType());
        // The owner comes from the user argument, not from the history record.
        writer.name("userId").value(user.getId());
        writer.name("vote").value(WsUtils.getInstance().safeValue(history.getVote()));
        writer.name("weight").value(WsUtils.getInstance().safeValue(history.getWeight()));

        // Samples
        writer.name("samples").beginArray();
        // Samples are written in list order; the list must be non-null, and putHistory also
        // guarantees it is not empty.
        for (Sample sample : samples) {
            writeSample(sample, writer);
        }
        writer.endArray();
        // Both zone helpers write their own keys, as either null or an array, inside this
        // still-open object.
        writeHrZones(hrZones, writer);
        writePowerZones(powerZones, writer);

        // External references
        writer.name("videoId").value(history.getRealVideoWsId());
        writer.name("courseId").value(history.getCourseMapWsId());
        writer.name("programId").value(history.getProgramWsId());
        writer.name("trainerCode").value(history.getTrainerCode());
        writer.name("challengeEnabled").value(history.isChallengeEnabled());
        writer.name("ftp").value(history.getFtp());
        writer.name("connectionType").value(history.getConnectionType());
        writer.name("osType").value(history.getOsType());
        writer.name("osVersion").value(history.getOsVersion());
        writer.name("appVersion").value(history.getAppVersion());
        writer.name("programType").value(history.getProgramType());
        writer.name("programType").value(history.getProgramType());
        writer.name("calories").value(history.getCalories());
        writer.name("normalizedPower").value(WsUtils.getInstance().safeValue(history.getNormalizedPower()));

        // Closes the single top-level object; the caller closes the writer, which flushes it into
        // the connection.
        writer.endObject();
    }

    /**
     * Writes the specified pedaling history with samples.
     *
     * @param history   the history to be wrote with samples
     * @param samples   the history samples
     * @param user      the current user
     * @param writer    Json writer
     * @throws IOException an exception occurred in Json writing
     */
    private void writePedalingHistory(HistoryRecord history, List<PedalingPackageData> samples, User user, JsonWriter writer)
            throws IOException {
        // Writes only the fields that make sense for a pedaling session: no power, target,
        // threshold or zone values, and no normal "samples" array.
        writer.beginObject();

        writer.name("averageCadence").value(WsUtils.getInstance().safeValue(history.getAverageCadence()));
        writer.name("averageHeartRate").value(WsUtils.getInstance().safeValue(history.getAverageHeartRate()));
        writer.name("averageSpeed").value(WsUtils.getInstance().safeValue(history.getAverageSpeed()));
        writer.name("internalId").value(history.getInternalId());
        writer.name("maxCadence").value(history.getMaxCadence());
        writer.name("maxHeartRate").value(history.getMaxHeartRate());
        writer.name("maxSpeed").value(WsUtils.getInstance().safeValue(history.getMaxSpeed()));
        writer.name("date").value(WsUtils.getInstance().formatDate(history.getDate()));
        writer.name("duration").value(history.getDuration());
        writer.name("type").value(history.getType());
        writer.name("userId").value(user.getId());
        // The offset is written directly rather than through safeValue, as readHistory reads it
        // back only when it is numeric.
        writer.name("pedalingOffset").value(history.getPedalingOffset());
        writer.name("ftp").value(history.getFtp());
        writer.name("connectionType").value(history.getConnectionType());
        writer.name("osType").value(history.getOsType());
        writer.name("osVersion").value(history.getOsVersion());
        writer.name("appVersion").value(history.getAppVersion());

        // Samples
        writer.name("pedalingSamples").beginArray();
        for (PedalingPackageData sample : samples) {
            writePedalingSample(sample, writer);
        }
        writer.endArray();

        // Written after the samples array; JSON key order does not affect how readHistory reads it
        // back.
        writer.name("trainerCode").value(history.getTrainerCode());

        writer.endObject();
    }

    /**
     * Writes the history sample data.
     *
     * @param sample the sample data
     * @param writer Json writer
     * @throws IOException an exception occurred in Json writing
     */
    private void writeSample(Sample sample, JsonWriter writer) throws IOException {
        // Key names match readSample; distance and speed go through safeValue, and the integer
        // fields are written directly.
        writer.beginObject();
        writer.name("cadence").value(sample.getCadence());
        writer.name("cadenceTarget").value(sample.getCadenceTarget());
        writer.name("distance").value(WsUtils.getInstance().safeValue(sample.getDistance()));
        writer.name("heartRate").value(sample.getHeartRate());
        writer.name("power").value(sample.getPower());
        writer.name("speed").value(WsUtils.getInstance().safeValue(sample.getSpeed()));
        writer.name("time").value(sample.getTime());
        writer.name("difficultyCoefficient").value(sample.getDifficultyCoefficient());
        writer.endObject();
    }

    /**
     * Writes the pedaling sample data.
     *
     * @param sample the sample data
     * @param writer Json writer
     * @throws IOException an exception occurred in Json writing
     */
    private void writePedalingSample(PedalingPackageData sample, JsonWriter writer) throws IOException {
        writer.beginObject();
        writer.name("index").value(sample.getIndex());
        writer.name("speed").value(WsUtils.getInstance().safeValue(sample.getSpeed()));
        writer.name("cadence").value(sample.getCadence());
        writer.name("heartRate").value(sample.getHeartRate());
        // "powerValues" is always present, either as JSON null or as an array of ints in stored
        // order.
        writer.name("powerValues");
        if (sample.getPowers() == null) {
            writer.nullValue();
        } else {
            writer.beginArray();
            for (int item : sample.getPowers()) {
                writer.value(item);
            }
            writer.endArray();
        }
        writer.name("resistance").value(sample.getResistance());
        // Null notes are written as JSON null, which readPedalingSamples consumes without setting
        // anything.
        writer.name("notes").value(sample.getNotes());
        String date = WsUtils.getInstance().formatDate(sample.getDate());
        writer.name("date");
        // When formatDate yields null, an explicit JSON null is written so the "date" key that was
        // just named gets a value.
        if (date != null) {
            writer.value(date);
        } else {
            writer.nullValue();
        }
        writer.endObject();
    }

    /**
     * Posts the references to the history.
     *
     * @param history the history
     * @param user    the user
     */
    void postReferences(HistoryRecord history, User user)
            throws WsException {
        // The record's wsId fills the Urls.HISTORY_REFERENCES pattern, so the history must already
        // carry the server id that readHistory takes from "_id".
        String url = String.format(Urls.HISTORY_REFERENCES, history.getWsId());

        Connection connection = null;
        try {
            // Build the connection
            connection = new Connection(url, Connection.Method.POST);

            // Authorization is attached the same way as for deleteHistory and the upload of normal
            // histories.
            WsUtils.getInstance().setBasicAuth(connection, user);

            // Add standard headers
            connection.setHeader("Content-Type", "application/json");

            // Open the connection
            connection.open();

            OutputStream outputStream = connection.getOutputStream();
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            try {
                // The body holds only the video, program and course ids. The response status is
                // never read, so only an IOException is reported back to the caller.
                writeReferences(history, writer);
            } finally {
                try {
                    // Any exception from closing the writer is ignored, as in
                    // getHistoryGeneralStats.
                    writer.close();
                } catch (Exception e) {
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new WsException(0, "Network unavailable!");
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Writes the references for the history.
     *
     * @param history the history
     * @param writer Json writer
     * @throws IOException an exception occurred in Json writing
     */
    private void writeReferences(HistoryRecord history, JsonWriter writer) throws IOException {
        // Uses the same three reference keys that writeHistory emits under its external
        // references, so the server sees the same names in both requests.
        writer.beginObject();

        writer.name("videoId").value(history.getRealVideoWsId());
        writer.name("programId").value(history.getProgramWsId());
        writer.name("courseId").value(history.getCourseMapWsId());

        writer.endObject();
    }
}
