/*
 * Uploads usage statistics as form-encoded POSTs: postStatistics sends a device's time totals, and
 * postStatisticsRow sends one training session entry tagged with a device UUID. Both methods set
 * basic auth and the content type before open(), then write the body, then read the status. They
 * accept 200 or 204 and throw a WsException built from the response body for any other status. An
 * IOException is printed and swallowed, so the caller sees a normal return.
 */
package com.torritix.myetraining.network.ws;

import android.util.Pair;

import com.torritix.myetraining.entities.Statistics;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.utils.Logging;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

class StatisticsManager {

    /**
     * Sends the totals from one Statistics object. Each long time total is sent as its decimal
     * string, so 3600 becomes "3600"; the units are whatever the Statistics getters return.
     */
    void postStatistics(Statistics statistics, User user) throws WsException {
        Connection conn = null;

        try {
            conn = new Connection(Urls.STATS, Connection.Method.POST);
            WsUtils.getInstance().setBasicAuth(conn, user);
            conn.setHeader("Content-Type", "application/x-www-form-urlencoded");
            conn.open();
            Logging.info("Aperta connessione (postStatistics)");
            // The parameter list is built only after open(); getFormData turns it into the request
            // body.
            List<Pair<String, String>> parameters = new ArrayList<>();
            parameters.add(new Pair<>("deviceType", statistics.getDeviceType()));
            parameters.add(new Pair<>("deviceUuid", statistics.getDeviceUuid()));
            parameters.add(new Pair<>("deviceVersion", statistics.getVersion()));
            parameters.add(new Pair<>("totalTime", Long.toString(statistics.getTotalTime())));
            parameters.add(new Pair<>("totalTimeConconiTest",
                    Long.toString(statistics.getTotalTimeConconiTest())));
            parameters.add(new Pair<>("totalTimeCourseMap",
                    Long.toString(statistics.getTotalTimeCourseMap())));
            parameters.add(new Pair<>("totalTimeLevelMode",
                    Long.toString(statistics.getTotalTimeLevelMode())));
            parameters.add(new Pair<>("totalTimePowerMode",
                    Long.toString(statistics.getTotalTimePowerMode())));
            parameters.add(new Pair<>("totalTimeProgramMode",
                    Long.toString(statistics.getTotalTimeProgramMode())));
            parameters.add(new Pair<>("totalTimeTrainingTest",
                    Long.toString(statistics.getTotalTimeTrainingTest())));
            parameters.add(new Pair<>("totalTimeVideoCourse",
                    Long.toString(statistics.getTotalTimeVideoCourse())));
            parameters.add(new Pair<>("totalTimePedaling",
                    Long.toString(statistics.getTotalTimePedaling())));
            parameters.add(new Pair<>("trainerName", statistics.getTrainerName()));
            parameters.add(new Pair<>("trainerType", Integer.toString(statistics.getTrainerType())));

            OutputStream out = conn.getOutputStream();
            // No charset is given, so the writer uses the platform default charset.
            Writer writer = new OutputStreamWriter(out);
            String data = WsUtils.getInstance().getFormData(parameters);
            try {
                writer.write(data);
            } finally {
                // Unlike postStatisticsRow, an IOException from close() here is not ignored; it
                // goes to the outer catch and skips the status check.
                writer.close();
            }
            int statusCode = conn.getStatusCode();
            Logging.info("Codice di stato (postStatistics): " + statusCode);
            // 204 No Content also counts as success, since the endpoint may reply with no body.
            if (statusCode != HttpURLConnection.HTTP_OK &&
                statusCode != HttpURLConnection.HTTP_NO_CONTENT) {
                InputStream errorStream = conn.getInputStream();
                WsException exception = WsUtils.getInstance().readError(errorStream);
                exception.setStatusCode(statusCode);
                throw exception;
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null)
                conn.close();
        }
    }

    /**
     * Sends one session entry. The deviceUuid argument is used as given, not read from the row,
     * and the session date is sent as the decimal string of the row date's getTime() value.
     */
    void postStatisticsRow(Statistics.Row row, User user, String deviceUuid) throws WsException {
        Connection conn = null;
        try {
            conn = new Connection(Urls.STAT_ROWS, Connection.Method.POST);
            WsUtils.getInstance().setBasicAuth(conn, user);
            conn.setHeader("Content-Type", "application/x-www-form-urlencoded");
            conn.open();
            Logging.info("Aperta connessione (postStatisticsRow)");
            List<Pair<String, String>> parameters = new ArrayList<>();
            parameters.add(new Pair<>("deviceUuid", deviceUuid));
            parameters.add(new Pair<>("date", Long.toString(row.getDate().getTime())));
            parameters.add(new Pair<>("time", Long.toString(row.getTime())));
            // The training type int is sent as its decimal string, for example 3 becomes "3".
            parameters.add(new Pair<>("trainingType", Integer.toString(row.getType())));
            // The body is built before getOutputStream, so a failure in getFormData happens before
            // any output stream is obtained.
            String data = WsUtils.getInstance().getFormData(parameters);
            OutputStream out = conn.getOutputStream();
            Writer writer = new OutputStreamWriter(out);
            try {
                writer.write(data);
            } finally {
                try {
                    // A failure while closing is ignored here, so the status is still read after a
                    // close error.
                    writer.close();
                } catch (IOException e) {}
            }
            int statusCode = conn.getStatusCode();
            Logging.info("Codice di stato (postStatisticsRow): " + statusCode);
            if (statusCode != HttpURLConnection.HTTP_OK &&
                statusCode != HttpURLConnection.HTTP_NO_CONTENT) {
                InputStream errorStream = conn.getInputStream();
                WsException exception = WsUtils.getInstance().readError(errorStream);
                exception.setStatusCode(statusCode);
                throw exception;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null)
                conn.close();
        }
    }
}
