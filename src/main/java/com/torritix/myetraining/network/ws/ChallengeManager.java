/*
 * Wraps the web-service calls for challenges. Each public method builds a URL, opens a Connection
 * authenticated for the given user, and checks for status 200. It then parses the JSON body with
 * android.util.JsonReader into a Challenge, a list of them, ChallengeStatistics or a Page of
 * UserRanking. The launch and result posts also serialize a Challenge into the request body
 * through writeChallenge, whose keys match those readChallenge accepts. Any status other than 200
 * turns the body into a WsException carrying the status code, while an IOException is printed and
 * the method returns null. The class has no fields, so calls share no state and need no order
 * among themselves.
 */
package com.torritix.myetraining.network.ws;

import android.util.JsonReader;
import android.util.JsonWriter;

import com.torritix.myetraining.entities.Challenge;
import com.torritix.myetraining.entities.ChallengeStatistics;
import com.torritix.myetraining.entities.Page;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.entities.UserRanking;
import com.torritix.myetraining.utils.Logging;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Si occupa delle chiamate ai WebService relative alle sfide.
 */
class ChallengeManager {

    /**
     * Invia al WebService la sfida appena lanciata (ovvero dell'utente associato alla sfida).
     * @param challenge Challenge
     * @param currentUser User
     * @return Challenge
     * @throws WsException
     */
    Challenge postChallengeLaunch(Challenge challenge, User currentUser) throws WsException {
        // The result stays null unless the response is parsed: an IOException anywhere in the try
        // jumps to the catch, so the caller sees null instead of an exception for network or JSON
        // failures.
        Connection connection = null;
        Challenge launchedChallenge = null;

        try {
            // POST to the launch endpoint; the response body is parsed into a new Challenge that
            // is returned, and the argument object itself is not updated by this method.
            connection = new Connection(Urls.CHALLENGE_LAUNCH, Connection.Method.POST);
            // Authentication for currentUser and the JSON content type are configured before
            // open(), the order every call in this class keeps.
            WsUtils.getInstance().setBasicAuth(connection, currentUser);
            connection.setHeader("Content-Type", "application/json");

            connection.open();

            // The request body is encoded as UTF-8, matching the UTF-8 decoding used for every
            // response here.
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));

            // A second JsonWriter over a StringWriter receives an identical copy of the body, only
            // so it can be logged after the status is known; this copy never goes to the
            // connection.
            StringWriter jsonLog = new StringWriter();
            JsonWriter logWriter = new JsonWriter(jsonLog);

            try {
                // Both writers get the same challenge, so the logged JSON has exactly the fields
                // and order that were sent.
                writeChallenge(challenge, writer);
                writeChallenge(challenge, logWriter);
            }

            finally {
                // Closing the network writer also closes the OutputStreamWriter beneath it,
                // flushing any buffered JSON before the status code is requested. Exceptions from
                // close are swallowed because one thrown inside finally would replace an exception
                // raised by writeChallenge.
                try {
                    logWriter.close();
                    writer.close();
                }
                catch (Exception e) {}
            }

            // The status is read only after the body has been fully written and closed.
            int statusCode = connection.getStatusCode();
            Logging.debug("Codice di stato (postChallengeLaunch): " + statusCode);
            // The logged body includes the names of both challenger and user, since writeChallenge
            // writes them.
            Logging.verbose("Scritto JSON: " + jsonLog.toString());

            // The one stream from getInputStream() serves both outcomes: on failure readError
            // consumes it, on success the JsonReader below does, never both.
            InputStream errorStream = connection.getInputStream();

            // Only exactly 200 counts as success; any other code, including another 2xx such as
            // 201, is turned into a WsException built from the response body, with the status code
            // attached before it is thrown.
            if (statusCode != 200) {
                WsException error = WsUtils.getInstance().readError(errorStream);
                error.setStatusCode(statusCode);
                throw error;
            }

            // The success body must be a single JSON object; readChallenge starts with beginObject
            // and fails on anything else.
            JsonReader reader = new JsonReader(new InputStreamReader(errorStream, "UTF-8"));

            try {
                launchedChallenge = readChallenge(reader);
            }

            finally {
                try {
                    // Closing the reader closes the wrapped stream; close errors are ignored so an
                    // exception from readChallenge is not replaced.
                    reader.close();
                }
                catch (Exception e) {}
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            // Runs on every path (success, WsException or IOException); connection is null only
            // when the Connection constructor itself threw.
            if (connection != null) connection.close();
        }

        return launchedChallenge;
    }

    /**
     * Scrive un oggetto di tipo Challenge nella richiesta diretta al WebService.
     * @param challenge Challenge
     * @param writer JsonWriter
     * @throws IOException
     */
    private void writeChallenge(Challenge challenge, JsonWriter writer) throws IOException {
        // Writes one JSON object. The challenger and user appear as nested objects with id,
        // firstName and lastName, and the remaining fields are flat keys.
        writer.beginObject();

        writer.name("challenger")
                .beginObject()
                    .name("id").value(challenge.getChallengerWsId())
                    .name("firstName").value(challenge.getChallengerFirstName())
                    .name("lastName").value(challenge.getChallengerLastName())
                .endObject();

        writer.name("challengerResult").value(challenge.getChallengerResult());
        // Dates are sent as strings made by WsUtils.formatDate; readChallenge turns incoming date
        // strings back into Date objects with WsUtils.parseDate.
        writer.name("challengeLaunchDate").value(WsUtils.getInstance().formatDate(challenge.getChallengeLaunchDate()));
        writer.name("mapId").value(challenge.getMapWsId());
        writer.name("programId").value(challenge.getProgramWsId());

        // A realvideo id of 0 means no video, and the key is then still written, as JSON null.
        // Example: id 42 gives "video":{"id":42}, while id 0 gives "video":null.
        long realvideoWsId = challenge.getRealvideoWsId();

        if (realvideoWsId != 0) writer.name("video")
                    .beginObject()
                        .name("id").value(realvideoWsId)
                    .endObject();
        else
            writer.name("video").nullValue();

        // refused is a nullable Boolean with three states: true, false and unknown, the last
        // written as JSON null. The explicit null check matters because android.util.JsonWriter
        // has no value(Boolean), so value(refused) unboxes and would throw on null.
        Boolean refused = challenge.isRefused();

        if (refused == null) writer.name("refused").nullValue();
        else writer.name("refused").value(refused);

        writer.name("result").value(challenge.getResult());
        writer.name("challengeResultDate").value(WsUtils.getInstance().formatDate(challenge.getChallengeResultDate()));

        writer.name("user")
                .beginObject()
                    .name("id").value(challenge.getUserWsId())
                    .name("firstName").value(challenge.getUserFirstName())
                    .name("lastName").value(challenge.getUserLastName())
                .endObject();

        // won gets the same three-way handling as refused, for the same unboxing reason.
        if (challenge.isWon() == null) writer.name("won").nullValue();
        else writer.name("won").value(challenge.isWon());

        // Unlike video and refused, id and trainerCode are omitted entirely when zero, so a
        // challenge with wsId 0 is sent with no id key at all.
        if (challenge.getWsId() != 0) writer.name("id").value(challenge.getWsId());
        if (challenge.getTrainerCode() != 0) writer.name("trainerCode").value(challenge.getTrainerCode());

        writer.endObject();
    }

    /**
     * Legge un oggetto di tipo Challenge dalla risposta del WebService.
     * @param reader JsonReader
     * @return Challenge
     * @throws IOException
     */
    private Challenge readChallenge(JsonReader reader) throws IOException {
        // Keys may arrive in any order. Unknown keys, at the top level and inside nested objects,
        // are skipped with skipValue, and any key absent from the JSON leaves that field as the
        // Challenge constructor set it.
        Challenge challenge = new Challenge();
        reader.beginObject();

        while (reader.hasNext()) {
            String key = reader.nextName();

            if ("challenger".equals(key)) {
                reader.beginObject();

                while (reader.hasNext()) {
                    String objKey = reader.nextName();

                    // Ids are read with nextLong, which accepts a number but not JSON null; only
                    // the name fields below tolerate null.
                    if ("id".equals(objKey)) challenge.setChallengerWsId(reader.nextLong());
                    else if ("firstName".equals(objKey)) {
                        // For string fields peek decides: a STRING is stored, a NULL is consumed
                        // and leaves the field unset. The NULL case is last, so it needs no break.
                        switch (reader.peek()) {
                            case STRING:
                                challenge.setChallengerFirstName(reader.nextString());
                                break;

                            case NULL:
                                reader.nextNull();
                        }
                    }
                    else if ("lastName".equals(objKey)) {
                        switch (reader.peek()) {
                            case STRING:
                                challenge.setChallengerLastName(reader.nextString());
                                break;

                            case NULL:
                                reader.nextNull();
                        }
                    }
                    else
                        reader.skipValue();
                }

                // endObject closes the nested challenger object, returning the reader to the
                // top-level keys.
                reader.endObject();
            }
            else if ("challengerResult".equals(key)) challenge.setChallengerResult(reader.nextInt());
            else if ("challengeLaunchDate".equals(key)) {
                // A date string is converted with WsUtils.parseDate before being stored; JSON null
                // leaves the launch date unset.
                switch (reader.peek()) {
                    case STRING:
                        String dateString = reader.nextString();
                        Date date = WsUtils.getInstance().parseDate(dateString);
                        challenge.setChallengeLaunchDate(date);
                        break;

                    case NULL:
                        reader.nextNull();
                }
            }
            else if ("mapId".equals(key)) {
                // mapId and programId are read as strings, and null leaves them unset.
                switch (reader.peek()) {
                    case STRING:
                        challenge.setMapWsId(reader.nextString());
                        break;

                    case NULL:
                        reader.nextNull();
                }
            }
            else if ("programId".equals(key)) {
                switch (reader.peek()) {
                    case STRING:
                        challenge.setProgramWsId(reader.nextString());
                        break;

                    case NULL:
                        reader.nextNull();
                }
            }
            else if ("video".equals(key)) {
                // video mirrors writeChallenge: null leaves realvideoWsId unset, while an object
                // contributes only its id, and any other key inside it is skipped.
                switch (reader.peek()) {
                    case NULL:
                        reader.nextNull();
                        break;

                    case BEGIN_OBJECT:
                        reader.beginObject();

                        while (reader.hasNext()) {
                            if ("id".equals(reader.nextName())) {
                                challenge.setRealvideoWsId(reader.nextLong());
                            }
                            else
                                reader.skipValue();
                        }

                        reader.endObject();
                        break;
                }
            }
            else if ("refused".equals(key)) {
                // refused is handled only when it is BOOLEAN or NULL; NULL is consumed and leaves
                // the field as constructed.
                switch (reader.peek()) {
                    case NULL:
                        reader.nextNull();
                        break;

                    case BOOLEAN:
                        challenge.setRefused(reader.nextBoolean());
                }
            }
            else if ("result".equals(key)) challenge.setResult(reader.nextInt());
            else if ("challengeResultDate".equals(key)) {
                // Same handling as the launch date, stored as the result date.
                switch (reader.peek()) {
                    case STRING:
                        String dateString = reader.nextString();
                        Date date = WsUtils.getInstance().parseDate(dateString);
                        challenge.setChallengeResultDate(date);
                        break;

                    case NULL:
                        reader.nextNull();
                }
            }
            else if ("user".equals(key)) {
                // The user object is parsed the same way as challenger, into the user fields.
                reader.beginObject();

                while (reader.hasNext()) {
                    String objKey = reader.nextName();

                    if ("id".equals(objKey)) challenge.setUserWsId(reader.nextLong());
                    else if ("firstName".equals(objKey)) {
                        switch (reader.peek()) {
                            case STRING:
                                challenge.setUserFirstName(reader.nextString());
                                break;

                            case NULL:
                                reader.nextNull();
                        }
                    }
                    else if ("lastName".equals(objKey)) {
                        switch (reader.peek()) {
                            case STRING:
                                challenge.setUserLastName(reader.nextString());
                                break;

                            case NULL:
                                reader.nextNull();
                        }
                    }
                    else
                        reader.skipValue();
                }

                reader.endObject();
            }
            else if ("won".equals(key)) {
                // won follows the same BOOLEAN or NULL rule as refused.
                switch (reader.peek()) {
                    case NULL:
                        reader.nextNull();
                        break;

                    case BOOLEAN:
                        challenge.setWon(reader.nextBoolean());
                }
            }
            else if ("id".equals(key)) challenge.setWsId(reader.nextLong());
            else if ("trainerCode".equals(key)) challenge.setTrainerCode(reader.nextInt());
            else
                reader.skipValue();
        }

        // endObject consumes the closing brace, so a caller reading an array, as readChallenges
        // does, is positioned at the next element.
        reader.endObject();
        return challenge;
    }

    /**
     * Recupera le statistiche delle sfide recuperando le informazioni dal WebService.
     * @param currentUser User
     * @return ChallengeStatistics
     * @throws WsException
     */
    ChallengeStatistics getChallengeStatistics(User currentUser) throws WsException {
        Connection connection = null;
        ChallengeStatistics challengeStatistics = null;

        try {
            // The Connection is built with only a URL, without a method argument or body, unlike
            // the POST calls.
            connection = new Connection(Urls.CHALLENGE_STATS);
            WsUtils.getInstance().setBasicAuth(connection, currentUser);

            connection.open();

            int statusCode = connection.getStatusCode();
            Logging.debug("Codice di stato (getChallengeStatistics): " + statusCode);
            InputStream errorStream = connection.getInputStream();

            // Same status rule as every call here: anything but 200 becomes a WsException carrying
            // the status code.
            if (statusCode != 200) {
                WsException error = WsUtils.getInstance().readError(errorStream);
                error.setStatusCode(statusCode);
                throw error;
            }

            // The success body is one JSON object of counters, read by readChallengeStats.
            JsonReader reader = new JsonReader(new InputStreamReader(errorStream, "UTF-8"));

            try {
                challengeStatistics = readChallengeStats(reader);
            }

            finally {
                try {
                    reader.close();
                }
                catch (Exception e) {}
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        finally {
            if (connection != null)
                connection.close();
        }

        // Null when an IOException occurred, otherwise the parsed statistics.
        return challengeStatistics;
    }

    /**
     * Legge le statistiche sulle sfide dalla risposta del WebService.
     * @param reader JsonReader
     * @return ChallengeStatistics
     * @throws IOException
     */
    private ChallengeStatistics readChallengeStats(JsonReader reader) throws IOException {
        // Reads five integer counters by key, in any order; each must be a JSON number because
        // nextInt takes no null, and unknown keys are skipped. Example:
        // {"launched":3,"won":1,"extra":"x"} sets launched to 3 and won to 1 and skips extra.
        ChallengeStatistics stats = new ChallengeStatistics();
        reader.beginObject();

        while (reader.hasNext()) {
            String key = reader.nextName();

            if ("launched".equals(key)) stats.setLaunched(reader.nextInt());
            else if ("lost".equals(key)) stats.setLost(reader.nextInt());
            else if ("received".equals(key)) stats.setReceived(reader.nextInt());
            else if ("refused".equals(key)) stats.setRefused(reader.nextInt());
            else if ("won".equals(key)) stats.setWon(reader.nextInt());
            else
                reader.skipValue();
        }

        reader.endObject();
        return stats;
    }

    /**
     * Restituisce le sfide che l'utente corrente ha ricevuto da altri utenti.
     * @param type int
     * @param status int
     * @param complete boolean
     * @param currentUser User
     * @return List
     * @throws WsException
     */
    List<Challenge> getReceivedChallenges(int type, int status, boolean complete, User currentUser) throws WsException {
        Connection connection = null;
        List<Challenge> challenges = null;

        try {
            // type selects at most one type filter: 1 gives video, 2 gives map, 3 gives program.
            // Any other value, such as 0, adds no type parameter.
            Urls.Builder urlBuilder = Urls.Builder.from(Urls.CHALLENGE_RECEIVED);

            switch (type) {
                case 1: {
                    urlBuilder.appendParam("type", "video");
                    break;
                }

                case 2: {
                    urlBuilder.appendParam("type", "map");
                    break;
                }

                case 3: {
                    urlBuilder.appendParam("type", "program");
                    break;
                }
            }

            // complete takes precedence over status: when true only completed=true is added and
            // status is ignored. Otherwise status 1 adds pending=true, status 2 adds
            // refused=false, and other values add nothing. Example: type 2, status 1, complete
            // false gives type=map and pending=true, while type 0, status 2, complete true gives
            // only completed=true.
            if (complete)
                urlBuilder.appendParam("completed", true);
            else {
                switch (status) {
                    case 1: {
                        urlBuilder.appendParam("pending", true);
                        break;
                    }

                    case 2: {
                        urlBuilder.appendParam("refused", false);
                        break;
                    }
                }
            }

            // The URL is fixed once all parameters are appended; the connection is then opened
            // without a method argument.
            connection = new Connection(urlBuilder.build());
            WsUtils.getInstance().setBasicAuth(connection, currentUser);

            connection.open();

            int statusCode = connection.getStatusCode();
            Logging.debug("Codice di stato (getReceivedChallenges): " + statusCode);

            InputStream errorStream = connection.getInputStream();

            if (statusCode != 200) {
                WsException error = WsUtils.getInstance().readError(errorStream);
                error.setStatusCode(statusCode);
                throw error;
            }

            // The success body must be a JSON array of challenge objects, read by readChallenges.
            JsonReader reader = new JsonReader(new InputStreamReader(errorStream, "UTF-8"));

            try {
                challenges = readChallenges(reader);
            }
            finally {
                try {
                    reader.close();
                }
                catch (Exception e) {}
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (connection != null) connection.close();
        }

        return challenges;
    }

    /**
     * Restituisce le sfide che l'utente ha ricevuto dopo una certa data conosciuta.
     * @param lastTimestamp long
     * @param currentUser User
     * @return List
     * @throws WsException
     */
    List<Challenge> getReceivedChallengesAlignment(long lastTimestamp, User currentUser) throws WsException {
        Connection connection = null;
        // The result starts as an empty list, but an IOException yields null here, as in the
        // other list calls.
        List<Challenge> challenges = new ArrayList<>();

        try {
            // lastTimestamp is treated as milliseconds since the epoch by new Date(long) and
            // formatted by WsUtils into the single dateFrom parameter; no type or status filter is
            // added, unlike getReceivedChallenges.
            String datePart = WsUtils.getInstance().formatDate(new Date(lastTimestamp));
            String targetUrl = Urls.Builder.from(Urls.CHALLENGE_RECEIVED)
                    .appendParam("dateFrom", datePart)
                    .build();

            connection = new Connection(targetUrl);
            WsUtils.getInstance().setBasicAuth(connection, currentUser);

            connection.open();
            int statusCode = connection.getStatusCode();
            InputStream errorStream = connection.getInputStream();

            Logging.debug("Codice di stato (getReceivedChallengesAignment): " + statusCode);

            if (statusCode != 200) {
                WsException error = WsUtils.getInstance().readError(errorStream);
                error.setStatusCode(statusCode);
                throw error;
            }

            JsonReader reader = new JsonReader(new InputStreamReader(errorStream, "UTF-8"));

            try {
                // On success the initial empty list is replaced by the parsed one.
                challenges = readChallenges(reader);
            }
            finally {
                try {
                    reader.close();
                }
                catch (Exception e) {}
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            challenges = null;
        }
        finally {
            if (connection != null)
                connection.close();
        }

        return challenges;
    }

    /**
     * Legge gli oggetti di tipo Challenge da una lista di oggetti JSON restituita dal WebService.
     * @param reader JsonReader
     * @return List
     * @throws IOException
     */
    private List<Challenge> readChallenges(JsonReader reader) throws IOException {
        // Reads a JSON array, passing each element to readChallenge; an empty array yields an
        // empty list, not null.
        List<Challenge> challenges = new ArrayList<>();
        reader.beginArray();

        while (reader.hasNext()) {
            challenges.add(readChallenge(reader));
        }

        // endArray consumes the closing bracket after the last element.
        reader.endArray();
        return challenges;
    }

    /**
     * Restituisce un elenco di sfide lanciate dall'utente corrente ad altri utenti.
     * @param type int
     * @param status int
     * @param complete boolean
     * @param currentUser User
     * @return List
     * @throws WsException
     */
    List<Challenge> getLaunchedChallenges(int type, int status, boolean complete, User currentUser) throws WsException {
        Connection connection = null;
        List<Challenge> challenges = null;

        try {
            // Same parameter mapping as getReceivedChallenges, applied to the launched endpoint:
            // type 1, 2 or 3 selects video, map or program, and complete overrides status.
            Urls.Builder urlBuilder = Urls.Builder.from(Urls.CHALLENGE_LAUNCHED);

            switch (type) {
                case 1: {
                    urlBuilder.appendParam("type", "video");
                    break;
                }

                case 2: {
                    urlBuilder.appendParam("type", "map");
                    break;
                }

                case 3: {
                    urlBuilder.appendParam("type", "program");
                    break;
                }
            }

            // Example: type 1, status 2, complete false gives type=video and refused=false.
            if (complete)
                urlBuilder.appendParam("completed", true);
            else {
                switch (status) {
                    case 1: {
                        urlBuilder.appendParam("pending", true);
                        break;
                    }

                    case 2: {
                        urlBuilder.appendParam("refused", false);
                        break;
                    }
                }
            }

            connection = new Connection(urlBuilder.build());
            WsUtils.getInstance().setBasicAuth(connection, currentUser);

            connection.open();

            int statusCode = connection.getStatusCode();
            Logging.debug("Codice di stato (getLaunchedChallenges): " + statusCode);

            InputStream errorStream = connection.getInputStream();

            if (statusCode != 200) {
                WsException error = WsUtils.getInstance().readError(errorStream);
                error.setStatusCode(statusCode);
                throw error;
            }

            // Parsed as an array of challenges, exactly like the received list.
            JsonReader reader = new JsonReader(new InputStreamReader(errorStream, "UTF-8"));

            try {
                challenges = readChallenges(reader);
            }
            finally {
                try {
                    reader.close();
                }
                catch (Exception e) {}
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (connection != null) connection.close();
        }

        return challenges;
    }

    /**
     * Accetta una sfida lanciata da un altro utente.
     * @param challengeWsId long
     * @param currentUser User
     * @return Challenge
     * @throws WsException
     */
    Challenge postChallengeAccept(long challengeWsId, User currentUser) throws WsException {
        Connection connection = null;
        Challenge receivedChallenge = null;

        try {
            // String.format inserts the challenge id into the ACCEPT_CHALLENGE template, so the id
            // travels in the URL; the POST carries no body and sets no Content-Type.
            String targetUrl = String.format(Urls.ACCEPT_CHALLENGE, challengeWsId);
            connection = new Connection(targetUrl, Connection.Method.POST);

            WsUtils.getInstance().setBasicAuth(connection, currentUser);

            // Unlike the launch and result posts, nothing is written to the output stream before
            // the status is read.
            connection.open();

            int statusCode = connection.getStatusCode();
            Logging.debug("Codice di stato (postChallengeAccept): " + statusCode);

            InputStream errorStream = connection.getInputStream();

            if (statusCode != 200) {
                WsException error = WsUtils.getInstance().readError(errorStream);
                error.setStatusCode(statusCode);
                throw error;
            }

            JsonReader reader = new JsonReader(new InputStreamReader(errorStream, "UTF-8"));

            try {
                // The success body is parsed as a single Challenge object.
                receivedChallenge = readChallenge(reader);
            }
            finally {
                try {
                    reader.close();
                }
                catch (Exception e) {}
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (connection != null) connection.close();
        }

        return receivedChallenge;
    }

    /**
     * Rifiuta una sfida lanciata da un altro utente.
     * @param challengeWsId long
     * @param currentUser User
     * @return Challenge
     * @throws WsException
     */
    Challenge postChallengeReject(long challengeWsId, User currentUser) throws WsException {
        Connection connection = null;
        Challenge receivedChallenge = null;

        try {
            // Same flow as postChallengeAccept, with the REJECT_CHALLENGE template filled with the
            // id.
            String targetUrl = String.format(Urls.REJECT_CHALLENGE, challengeWsId);
            connection = new Connection(targetUrl, Connection.Method.POST);

            WsUtils.getInstance().setBasicAuth(connection, currentUser);

            connection.open();

            int statusCode = connection.getStatusCode();
            Logging.debug("Codice di stato (postChallengeReject): " + statusCode);

            InputStream errorStream = connection.getInputStream();

            if (statusCode != 200) {
                WsException error = WsUtils.getInstance().readError(errorStream);
                error.setStatusCode(statusCode);
                throw error;
            }

            JsonReader reader = new JsonReader(new InputStreamReader(errorStream, "UTF-8"));

            try {
                // The reply is one Challenge object, read the same way as for acceptance.
                receivedChallenge = readChallenge(reader);
            }
            finally {
                try {
                    reader.close();
                }
                catch (Exception e) {}
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (connection != null) connection.close();
        }

        return receivedChallenge;
    }

    /**
     * Invia al WebService il risultato calcolato di una sfida.
     * @param challenge Challenge
     * @param currentUser User
     * @return Challenge
     * @throws WsException
     */
    Challenge postChallengeResult(Challenge challenge, User currentUser) throws WsException {
        Connection connection = null;
        Challenge launchedChallenge = null;

        try {
            // Same flow as postChallengeLaunch against the result endpoint, but the body is
            // written once, with no logging copy.
            connection = new Connection(Urls.CHALLENGE_RESULT, Connection.Method.POST);
            WsUtils.getInstance().setBasicAuth(connection, currentUser);
            connection.setHeader("Content-Type", "application/json");

            connection.open();

            JsonWriter writer = new JsonWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));

            try {
                writeChallenge(challenge, writer);
            }

            finally {
                try {
                    // Closing flushes the body to the connection before the status is read.
                    writer.close();
                }
                catch (Exception e) {}
            }

            int statusCode = connection.getStatusCode();
            Logging.debug("Codice di stato (postChallengeResult): " + statusCode);

            InputStream errorStream = connection.getInputStream();

            if (statusCode != 200) {
                WsException error = WsUtils.getInstance().readError(errorStream);
                error.setStatusCode(statusCode);
                throw error;
            }

            JsonReader reader = new JsonReader(new InputStreamReader(errorStream, "UTF-8"));

            try {
                // The response is parsed into a new Challenge; the variable name is reused from
                // the launch call.
                launchedChallenge = readChallenge(reader);
            }

            finally {
                try {
                    reader.close();
                }
                catch (Exception e) {}
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (connection != null) connection.close();
        }

        return launchedChallenge;
    }

    /**
     * Recupera la classifica delle sfide ricevendo informazioni dal WebService.
     * @param page long
     * @param elementsPerPage int
     * @param currentUser User
     * @return Page
     * @throws WsException
     */
    Page<UserRanking> getChallengeRanking(long page, int elementsPerPage, User currentUser) throws WsException {
        Connection connection = null;
        Page<UserRanking> rankings = null;

        try {
            // page and elementsPerPage are appended unchanged as URL parameters.
            String targetUrl = Urls.Builder.from(Urls.CHALLENGE_RANKING)
                    .appendParam("page", page)
                    .appendParam("elementsPerPage", elementsPerPage)
                    .build();

            connection = new Connection(targetUrl);
            WsUtils.getInstance().setBasicAuth(connection, currentUser);

            connection.open();

            int statusCode = connection.getStatusCode();
            InputStream errorStream = connection.getInputStream();

            Logging.debug("Codice di stato (getChallengeRanking): " + statusCode);

            if (statusCode != 200) {
                WsException error = WsUtils.getInstance().readError(errorStream);
                error.setStatusCode(statusCode);
                throw error;
            }

            // The success body must be one JSON object describing a single page.
            JsonReader reader = new JsonReader(new InputStreamReader(errorStream, "UTF-8"));

            try {
                rankings = readRankingPage(reader);
            }
            finally {
                try {
                    reader.close();
                }
                catch (Exception e) {}
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (connection != null)
                connection.close();
        }

        return rankings;
    }

    /**
     * Legge un oggetto di tipo Page con contente oggetti di tipo UserRanking.
     * @param reader JsonReader
     * @return Page
     * @throws IOException
     */
    private Page<UserRanking> readRankingPage(JsonReader reader) throws IOException {
        // Fills a Page from the counters totalPages, elementsPerPage, totalElements and
        // currentPage and from a records array, each element parsed by readRanking. If records is
        // absent, setRecords is never called. Example: {"currentPage":1,"records":[{},{}]} yields
        // currentPage 1 and two UserRanking entries with no fields set.
        Page<UserRanking> challengePage = new Page<>();
        reader.beginObject();

        while (reader.hasNext()) {
            String key = reader.nextName();

            switch (key) {
                case "totalPages": {
                    challengePage.setTotalPages(reader.nextLong());
                    break;
                }

                case "elementsPerPage": {
                    challengePage.setElementsPerPage(reader.nextInt());
                    break;
                }

                case "totalElements": {
                    challengePage.setTotalElements(reader.nextLong());
                    break;
                }

                case "currentPage": {
                    challengePage.setCurrentPage(reader.nextLong());
                    break;
                }

                case "records": {
                    // A fresh list is made for the records key; an empty array still sets an empty
                    // list.
                    List<UserRanking> content = new ArrayList<>();
                    reader.beginArray();

                    while (reader.hasNext()) {
                        content.add(readRanking(reader));
                    }

                    reader.endArray();
                    challengePage.setRecords(content);
                    break;
                }

                default: {
                    reader.skipValue();
                    break;
                }
            }
        }

        // endObject consumes the page's closing brace before the reader is closed.
        reader.endObject();
        return challengePage;
    }

    /**
     * Legge un oggetto di tipo UserRanking dalla risposta del WebService.
     * @param reader JsonReader
     * @return UserRanking
     * @throws IOException
     */
    private UserRanking readRanking(JsonReader reader) throws IOException {
        // The user id arrives under user_id rather than id, and wins under win, stored through
        // setWon. Names and email accept null, while points, win and lost must be numbers.
        UserRanking ranking = new UserRanking();
        reader.beginObject();

        while (reader.hasNext()) {
            String key = reader.nextName();

            switch (key) {
                case "user_id": {
                    ranking.setWsId(reader.nextLong());
                    break;
                }

                case "firstName": {
                    switch (reader.peek()) {
                        case STRING:
                            ranking.setFirstName(reader.nextString());
                            break;

                        case NULL:
                            reader.nextNull();
                    }

                    break;
                }

                case "lastName": {
                    switch (reader.peek()) {
                        case STRING:
                            ranking.setLastName(reader.nextString());
                            break;

                        case NULL:
                            reader.nextNull();
                    }

                    break;
                }

                case "email": {
                    switch (reader.peek()) {
                        case STRING:
                            ranking.setEmail(reader.nextString());
                            break;

                        case NULL:
                            reader.nextNull();
                    }

                    break;
                }

                case "points": {
                    ranking.setPoints(reader.nextInt());
                    break;
                }

                case "win": {
                    ranking.setWon(reader.nextInt());
                    break;
                }

                case "lost": {
                    ranking.setLost(reader.nextInt());
                    break;
                }

                default: {
                    reader.skipValue();
                    break;
                }
            }
        }

        // endObject leaves the reader at the next array element or at the closing bracket handled
        // by readRankingPage.
        reader.endObject();
        return ranking;
    }
}
