/*
 * Reads two settings from the web service for a logged-in user: whether coupons are enabled, and
 * the list of available trainers for a country. Each public method opens an authenticated GET,
 * turns a non-200 status into a thrown WsException from the response body, and hands a UTF-8
 * JsonReader to a private parser. The parser walks the object, keeps only the keys it knows and
 * skips the rest. An IOException is printed and swallowed, so the caller then gets a default
 * result (false, or an empty list) instead of an error.
 */
package com.torritix.myetraining.network.ws;

import android.util.JsonReader;

import com.torritix.myetraining.entities.UpgradoTrainer;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.utils.Logging;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

class SettingsManager {

    /**
     * Returns the couponsEnabled flag; false comes back when the key is missing from the reply or
     * when an IOException occurs. A non-200 status is thrown as a WsException instead.
     */
    boolean getIsCouponsEnabled(User user) throws WsException {
        WsUtils utils = WsUtils.getInstance();
        Connection conn = null;
        try {
            conn = new Connection(Urls.COUPONS_ENABLED);
            String authorization = utils
                    .getAuthorization(user.getUsername(), user.getPassword());
            conn.setHeader("Authorization", authorization);
            conn.open();
            int statusCode = conn.getStatusCode();
            if (statusCode != HttpURLConnection.HTTP_OK) {
                WsException exception = utils.readError(conn.getInputStream());
                exception.setStatusCode(statusCode);
                throw exception;
            }
            InputStream input = conn.getInputStream();
            JsonReader reader = new JsonReader(new InputStreamReader(input, "UTF-8"));
            try {
                // The return value is taken here, then the inner finally closes the reader and the
                // outer finally closes the connection before the method actually returns.
                return readCouponsEnabled(reader);
            } finally {
                try {
                    // A failure while closing the reader is ignored, so it cannot replace the
                    // parsed result or an exception from parsing.
                    reader.close();
                } catch (IOException e) {}
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null)
                conn.close();
        }
        return false;
    }

    /**
     * Consumes the whole top-level object. If couponsEnabled appears twice the last value wins,
     * and if it is absent the result stays false.
     */
    private boolean readCouponsEnabled(JsonReader reader) throws IOException {
        reader.beginObject();
        boolean result = false;
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("couponsEnabled".equals(name)) {
                result = reader.nextBoolean();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return result;
    }

    /**
     * Asks for every available trainer in one request: page 0 with elementsPerPage set to
     * Integer.MAX_VALUE, so no further pages are fetched. The result starts as an empty list, so
     * an IOException returns an empty list rather than null.
     */
    public List<UpgradoTrainer> getTrainers(String country, User user) throws WsException {
        List<UpgradoTrainer> result = new ArrayList<>();
        String url = Urls.Builder.from(Urls.TRAINERS)
                .appendParam("page", 0)
                .appendParam("elementsPerPage", Integer.MAX_VALUE)
                .appendParam("available", true)
                .appendParam("country", country)
                .build();
        Connection conn = null;
        try {
            conn = new Connection(url, Connection.Method.GET);
            // Credentials are attached by setBasicAuth, before open().
            WsUtils.getInstance().setBasicAuth(conn, user);
            conn.open();
            int statusCode = conn.getStatusCode();
            Logging.info("Codice di stato (getTrainers): " + statusCode);
            if (statusCode != HttpURLConnection.HTTP_OK) {
                InputStream errorStream = conn.getInputStream();
                WsException exc = WsUtils.getInstance().readError(errorStream);
                exc.setStatusCode(statusCode);
                throw exc;
            }

            InputStream input = conn.getInputStream();
            JsonReader reader = new JsonReader(new InputStreamReader(input, "UTF-8"));
            try {
                // result is replaced only when parsing completes; a parse failure leaves the empty
                // list created above.
                result = readTrainers(reader);
            } finally {
                try {
                    reader.close();
                } catch (IOException e) {}
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null)
                conn.close();
        }
        return result;
    }

    /**
     * Expects an object whose records key holds an array of trainer objects; each trainer may
     * carry a firmwares array. The single name variable is reused at all three nesting levels,
     * which works because each name is used right after it is read.
     */
    private List<UpgradoTrainer> readTrainers(JsonReader reader) throws IOException {
        List<UpgradoTrainer> result = new ArrayList<>();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // records has no null check, so a JSON null here makes beginArray throw; the exception
            // is then swallowed by getTrainers.
            if ("records".equals(name)) {
                reader.beginArray();
                while (reader.hasNext()) {
                    UpgradoTrainer trainer = new UpgradoTrainer();
                    reader.beginObject();
                    while (reader.hasNext()) {
                        name = reader.nextName();
                        if ("id".equals(name)) {
                            // The id is read as a string, so the server must send it as a JSON
                            // string, or as a number that JsonReader can return as a string.
                            trainer.setId(reader.nextString());
                        } else if ("eliteTrainerCode".equals(name)) {
                            trainer.setEliteTrainerCode(reader.nextString());
                        } else if ("name".equals(name)) {
                            trainer.setName(reader.nextString());
                        } else if ("type".equals(name)) {
                            trainer.setUnitType(reader.nextString());
                        } else if ("firmwares".equals(name)) {
                            List<UpgradoTrainer.FirmwareRevision> list = new ArrayList<>();
                            reader.beginArray();
                            while (reader.hasNext()) {
                                UpgradoTrainer.FirmwareRevision rev =
                                        new UpgradoTrainer.FirmwareRevision();
                                reader.beginObject();
                                while (reader.hasNext()) {
                                    name = reader.nextName();
                                    // Only hardwareRevision is kept from each firmware entry;
                                    // every other firmware field is skipped.
                                    if ("hardwareRevision".equals(name)) {
                                        rev.setHardwareRevision(reader.nextString());
                                    } else {
                                        reader.skipValue();
                                    }
                                }
                                reader.endObject();
                                list.add(rev);
                            }
                            reader.endArray();
                            trainer.setFirmwares(list);
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                    result.add(trainer);
                }
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return result;
    }
}
