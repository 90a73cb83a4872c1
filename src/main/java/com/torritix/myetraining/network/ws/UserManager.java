/*
 * Talks to the web service for account, profile, settings, image, subscription, transaction and
 * push-token requests, converting between its JSON and the app's entities. Each request method
 * builds a Connection for a Urls address, sets headers (Authorization, Content-Type) before
 * open(), writes any JSON body and closes that writer, and only then reads the status code. On the
 * expected status, private JsonReader helpers turn the response into User, Parameters,
 * Subscription or Page objects. Otherwise WsUtils.readError builds a WsException that carries the
 * HTTP status. Depending on the method, an IOException is rethrown as WsException(0) or only
 * logged, leaving a null, false or no result. The class keeps no mutable state: its only fields
 * are three constant strings used to frame the multipart image upload.
 */
package com.torritix.myetraining.network.ws;

import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import com.torritix.myetraining.entities.FailedTransaction;
import com.torritix.myetraining.entities.HeartRateZone;
import com.torritix.myetraining.entities.Page;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.PowerZone;
import com.torritix.myetraining.entities.Subscription;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.TrainingTemplate;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.entities.WsTransaction;
import com.torritix.myetraining.utils.Logging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Gestione delle richieste sugli utenti
 * 
 */
class UserManager {
    
    /**
     * CRLF, TWO_HYPHENS and BOUNDARY are used together only by postUserImage to frame the
     * multipart body. The same BOUNDARY value appears in the Content-Type header and in the
     * opening and closing delimiters, and multipart parsing finds the parts only when those three
     * stay identical.
     */
    private static final String CRLF = "\r\n";
    private static final String TWO_HYPHENS = "--";
    private static final String BOUNDARY = "*****";

    /**
     * Restituisce informazioni sull'utente con le credenziali specificate.
     * 
     * @param email e-mail
     * @param password password
     * @return informazioni sull'utente
     * @throws WsException
     */
    User getUserInfo(String email, String password) throws WsException {
        Connection connection = null;
        try {
            // Headers are attached before open(), because they must be in place before the request
            // is sent. The Authorization value is derived by WsUtils from the plain email and
            // password passed in, not from any stored user.
            connection = new Connection(Urls.LOGIN);
            connection.setHeader("Authorization", WsUtils.getInstance().getAuthorization(email, password));
            connection.open();
            // Only 200 is treated as a successful login. Every other status goes to the error
            // branch, including other 2xx codes.
            int responseStatus = connection.getStatusCode();
            Logging.info("Codice di stato (getUserInfo): " + responseStatus);
            if (responseStatus == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                JsonReader reader = new JsonReader(new InputStreamReader(inputStream));
                User user;
                // The inner finally closes the reader whether or not readUser throws. A failure
                // while closing is swallowed so that it cannot replace the parsing result or the
                // parsing exception.
                try {
                    user = readUser(reader);
                } finally {
                    try {
                        reader.close();
                    } catch (IOException ioe) {}
                }
                // readUser may already have set the username from the response's email field. The
                // login email and password replace it here, because later calls such as
                // postUserInfo and getUserSettings build their Authorization header from
                // user.getUsername() and user.getPassword().
                user.setUsername(email);
                user.setPassword(password);
                return user;
            } else {
                // Otteniamo il messaggio di errore
                InputStream errorStream = connection.getInputStream();
                // WsUtils parses the error body into an exception, and the HTTP status is attached
                // to it, so for example a 401 and a 404 with the same message remain
                // distinguishable.
                WsException we = WsUtils.getInstance().readError(errorStream);
                we.setStatusCode(responseStatus);
                throw we;
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Status 0 is never sent by an HTTP server, so a WsException built with 0 marks a
            // connection or stream failure rather than a server answer.
            throw new WsException(0);
        } finally {
            // The connection is closed on every exit, including thrown exceptions. The null check
            // covers a failure inside the Connection constructor, where nothing was opened.
            if (connection != null)
                connection.close();
        }
    }
    
    /**
     * Restituisce informazioni sull'utente con le credenziali specificate.
     * 
     * @param email e-mail
     * @param password password
     * @return informazioni sull'utente
     * @throws WsException
     */
    User getUserInfoFallback(String email, String password) throws WsException {
        Connection connection = null;
        try {
            // Same flow as getUserInfo, but the address is first passed through WsUtils.external.
            // The response is parsed by the same readUser, so this endpoint has to return the same
            // user JSON shape for the fields to be filled.
            connection = new Connection(WsUtils.getInstance().external("https://users-api.example/V5/users/me"));
            connection.setHeader("Authorization", WsUtils.getInstance().getAuthorization(email, password));
            connection.open();
            int responseStatus = connection.getStatusCode();
            Logging.info("Codice di stato (getUserInfoFallback): " + responseStatus);
            if (responseStatus == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                JsonReader reader = new JsonReader(new InputStreamReader(inputStream));
                User user;
                try {
                    user = readUser(reader);
                } finally {
                    try {
                        reader.close();
                    } catch (IOException ioe) {}
                }
                user.setUsername(email);
                user.setPassword(password);
                return user;
            } else {
                // Otteniamo il messaggio di errore
                InputStream errorStream = connection.getInputStream();
                WsException we = WsUtils.getInstance().readError(errorStream);
                we.setStatusCode(responseStatus);
                throw we;
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new WsException(0);
        } finally {
            if (connection != null)
                connection.close();
        }
    }

    /**
     * Builds one User from one JSON object. Keys may come in any order, and keys that are not
     * recognised are consumed with skipValue so the reader stays aligned. Text fields are set only
     * when the token is a STRING. A JSON null or any other type is skipped, and the matching User
     * field keeps its default.
     */
    private User readUser(JsonReader reader) throws IOException  {
        User user = new User();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("firstName".equals(name)) {
                if (reader.peek() == JsonToken.STRING) {
                    user.setName(reader.nextString());
                } else {
                    reader.skipValue();
                }
            } else if (name.equals("lastName")) {
                if (reader.peek() == JsonToken.STRING) {
                    user.setSurname(reader.nextString());
                } else {
                    reader.skipValue();
                }
            } else if (name.equals("id")) {
                // The id is read with nextLong and no token check, unlike the text fields. A null
                // or non-numeric id makes the read throw instead of being skipped, which aborts
                // the whole readUser call and, from readUsers, the whole page.
                user.setWsId(reader.nextLong());
            } else if (name.equals("address")) {
                if (reader.peek() == JsonToken.STRING) {
                    user.setAddress(reader.nextString());
                } else {
                    reader.skipValue();
                }
            } else if (name.equals("city")) {
                if (reader.peek() == JsonToken.STRING) {
                    user.setCity(reader.nextString());
                } else {
                    reader.skipValue();
                }
            } else if (name.equals("countryCode")) {
                if (reader.peek() == JsonToken.STRING) {
                    user.setCountryCode(reader.nextString());
                } else {
                    reader.skipValue();
                }
            } else if (name.equals("province")) {
                if (reader.peek() == JsonToken.STRING) {
                    user.setProvince(reader.nextString());
                } else {
                    reader.skipValue();
                }
            } else if (name.equals("zipCode")) {
                if (reader.peek() == JsonToken.STRING) {
                    user.setZipCode(reader.nextString());
                } else {
                    reader.skipValue();
                }
            } else if ("email".equals(name)) {
                // The response's email becomes the username. getUserInfo, getUserInfoFallback and
                // putUser overwrite it afterwards with the email the caller supplied.
                if (reader.peek() == JsonToken.STRING) {
                    user.setUsername(reader.nextString());
                } else {
                    reader.skipValue();
                }
            } else if ("taxCode".equals(name)) {
                if (reader.peek() == JsonToken.STRING) {
                    user.setTaxCode(reader.nextString());
                } else {
                    reader.skipValue();
                }
            } else if ("contractsAcceptDate".equals(name)) {
                // The date text is decoded by WsUtils.parseDate, the counterpart of the formatDate
                // call that writeUser uses for the same key. The two must use the same format for
                // a value to survive a read-then-write cycle.
                if (reader.peek() == JsonToken.STRING) {
                    String value = reader.nextString();
                    user.setContractsAcceptDate(WsUtils.getInstance().parseDate(value));
                } else {
                    reader.skipValue();
                }
            } else if ("gender".equals(name)) {
                // Gender is normalised to three values. "M" and "F" are kept as they are, while
                // any other string, for example "X" or "", is stored as "N". A JSON null skips the
                // key and leaves gender unset rather than "N".
                if (reader.peek() == JsonToken.STRING) {
                    String value = reader.nextString();
                    if ("M".equals(value) || "F".equals(value))
                        user.setGender(value);
                    else
                        user.setGender("N");
                } else {
                    reader.skipValue();
                }
            } else { // Tag non riconosciuto
                reader.skipValue();
            }
        }
        // endObject consumes the closing brace, which leaves the reader positioned on the next
        // array element when readUsers calls this method in a loop.
        reader.endObject();

        return user;
    }

    /**
     * Salva le informazioni dell'utente sul web service.
     * 
     * @param user utente con le informazioni
     * @throws WsException
     */
    void postUserInfo(User user) throws WsException {
        Connection connection = null;
        try {
            // The credentials come from the User being saved, so it must already carry a username
            // and password, as users returned by getUserInfo or putUser do. A user without them
            // would send an Authorization header built from nulls.
            connection = new Connection(Urls.UPDATE_USER, Connection.Method.POST);
            connection.setHeader("Content-Type", "application/json");
            String email = user.getUsername();
            String password = user.getPassword();
            connection.setHeader("Authorization", WsUtils.getInstance().getAuthorization(email, password));
            connection.open();
            OutputStream outputStream = connection.getOutputStream();
            // The body is encoded as UTF-8 explicitly, matching the application/json Content-Type
            // set above, so accented names are not encoded with the device's default charset.
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            try {
                writeUser(user, writer);
            } finally {
                try {
                    // Closing the JsonWriter also closes the OutputStreamWriter and the
                    // connection's output stream. This completes the request body before
                    // getStatusCode is called below.
                    writer.close();
                } catch (IOException ignored) {
                }
                // Il JSON dell'utente non viene loggato perche' contiene la password
                Logging.debug("Written user");
            }

            // Vediamo il risultato
            int responseStatus = connection.getStatusCode();
            Logging.info("Codice di stato (postUserInfo): " + responseStatus);
            // Any status other than 200 is an error here, including 204. A successful update
            // returns nothing to the caller.
            if (responseStatus != HttpURLConnection.HTTP_OK) {
                // Otteniamo il messaggio di errore
                InputStream errorStream = connection.getInputStream();
                WsException we = WsUtils.getInstance().readError(errorStream);
                we.setStatusCode(responseStatus);
                throw we;
            } else {
                Logging.verbose("postUserInfo OK");
            }
        } catch (IOException e) {
            // An IOException is turned into a WsException built with 0, so the caller cannot
            // mistake it for a 200.
            e.printStackTrace();
            throw new WsException(0);
        } finally {
            if (connection != null)
                connection.close();
        }
    }

    /**
     * Scrive l'utente sullo stream specificato in formato JSON.
     * 
     * @param user utente con le informazioni
     * @param writer stream su cui scrivere le informazioni dell'utente
     */
    private void writeUser(User user, JsonWriter writer) throws IOException {
        // Sends the whole profile, password included. JsonWriter writes a null String as a JSON
        // null, so a missing address or city is sent as null. taxCode, contractsAcceptDate and
        // gender are handled differently: when they are absent their keys are left out entirely.
        writer.beginObject();
        writer.name("firstName").value(user.getName());
        writer.name("lastName").value(user.getSurname());
        writer.name("address").value(user.getAddress());
        writer.name("city").value(user.getCity());
        writer.name("countryCode").value(user.getCountryCode());
        writer.name("email").value(user.getUsername());
        writer.name("firstName").value(user.getName());
        writer.name("password").value(user.getPassword());
        writer.name("province").value(user.getProvince());
        writer.name("lastName").value(user.getSurname());
        // The web-service id goes out as a JSON number. For a user that has not been registered
        // yet it carries whatever default User holds.
        writer.name("id").value(user.getWsId());
        writer.name("zipCode").value(user.getZipCode());
        String taxCode = user.getTaxCode();
        // TextUtils.isEmpty is true for both null and "", so an empty tax code is omitted rather
        // than sent as an empty string.
        if (!TextUtils.isEmpty(taxCode))
            writer.name("taxCode").value(taxCode);
        Date contractsAcceptDate = user.getContractsAcceptDate();
        if (contractsAcceptDate != null) {
            // formatDate pairs with the parseDate call in readUser. Without a date, the key is
            // absent rather than null.
            String contractsAcceptDateText = WsUtils.getInstance().formatDate(contractsAcceptDate);
            writer.name("contractsAcceptDate").value(contractsAcceptDateText);
        }
        String gender = user.getGender();
        // Writing accepts "N" as well as "M" and "F", which are exactly the three values readUser
        // can produce. Any other value, null included, omits the key, so for example "X" is never
        // sent.
        if ("M".equals(gender) || "F".equals(gender) || "N".equals(gender))
            writer.name("gender").value(gender);
        writer.endObject();
        // flush pushes the buffered JSON into the underlying stream. The callers then close the
        // writer in their own finally blocks.
        writer.flush();
    }

    /**
     * Crea l'utente sul web service.
     * 
     * @param name nome
     * @param surname cognome
     * @param email e-mail
     * @param password password
     * @return informazioni sull'utente
     * @throws WsException
     */
    User putUser(String name, String surname, String email, String password) throws WsException {
        // user stays null when an IOException occurs, since the catch below only logs it. On a 200
        // response it is replaced by the parsed user, so callers must check for null.
        User user = null;
        Connection connection = null;
        try {
            // Prima di aprire la connessione impostiamo i parametri
            connection = new Connection(Urls.REGISTER, Connection.Method.PUT);
            connection.setHeader("Content-Type", "application/json");
            // No Authorization header is set: registration is the one request in this class where
            // the credentials travel only inside the body.
            connection.open();
            Logging.info("Aperta connessione per la registrazione");
            OutputStream outputStream = connection.getOutputStream();
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            try {
                // Uses the four-field overload of writeUser, not the full-profile one.
                writeUser(name, surname, email, password, writer);
            } finally {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }

            // Vediamo il risultato
            int responseStatus = connection.getStatusCode();
            Logging.info("Codice di stato (putUser): " + responseStatus);
            if (responseStatus != HttpURLConnection.HTTP_OK) {
                // Otteniamo il messaggio di errore
                InputStream errorStream = connection.getInputStream();
                WsException we = WsUtils.getInstance().readError(errorStream);
                we.setStatusCode(responseStatus);
                throw we;
            } else {
                // Creiamo un nuovo utente, caricando il suo ID
                user = new User();
                InputStream inputStream = connection.getInputStream();
                JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
                try {
                    // The registration response is parsed as a user object. Its id becomes the
                    // user's wsId, which the log line below reports.
                    user = readUser(reader);
                } finally {
                    try {
                        reader.close();
                    } catch (IOException ignored) {
                    }
                }
                Logging.info("Ottenuto ID dal web service: " + user.getWsId());

                // readUser never reads a password, so the password is copied from the arguments,
                // and the username is forced to the registered email. This lets the returned User
                // authenticate later calls directly.
                user.setPassword(password);
                user.setUsername(email);
            }
        } catch (IOException e) {
            // Only logged: after a network failure the method returns null instead of throwing.
            e.printStackTrace();
        } finally {
            if (connection != null)
                connection.close();
        }
        return user;
    }

    /**
     * Scrive l'utente sullo stream specificato in formato JSON.
     * 
     * @param name nome
     * @param surname cognome
     * @param email e-mail
     * @param password password
     * @param writer stream su cui scrivere le informazioni dell'utente
     * @throws IOException
     */
    private void writeUser(String name, String surname, String email, String password, JsonWriter writer) throws IOException {
        // Registration body with exactly four keys: email, firstName, lastName and password. Null
        // arguments become JSON nulls through JsonWriter.value.
        writer.beginObject();
        writer.name("email").value(email);
        writer.name("firstName").value(name);
        writer.name("lastName").value(surname);
        writer.name("password").value(password);
        writer.endObject(); // Fine utente
        writer.flush();
    }

    /**
     * Effettua richiesta per la modifica della password.
     * 
     * @param user informazioni sull'utente
     * @param password password usata per l'autenticazione
     * @throws WsException
     */
    void postUserPassword(User user, String password) throws WsException {
        Connection connection = null;
        try {
            connection = new Connection(Urls.CHANGE_PASSWORD, Connection.Method.POST);
            String email = user.getUsername();
            // The Authorization header uses the password argument, while the body written by
            // writeUser carries user.getPassword(). The two values can therefore differ within one
            // request, and the caller decides which password each one holds.
            connection.setHeader("Authorization", WsUtils.getInstance().getAuthorization(email, password));
            connection.setHeader("Content-Type", "application/json");
            connection.open();
            OutputStream outputStream = connection.getOutputStream();
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            try {
                // The whole profile is sent, not only the password field, so the request also
                // rewrites the other profile values held by user.
                writeUser(user, writer);
            } finally {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }

            // Vediamo il risultato
            int responseStatus = connection.getStatusCode();
            Logging.info("Codice di stato (postUserPassword): " + responseStatus);
            if (responseStatus != HttpURLConnection.HTTP_OK) {
                // Otteniamo il messaggio di errore
                InputStream errorStream = connection.getInputStream();
                WsException we = WsUtils.getInstance().readError(errorStream);
                we.setStatusCode(responseStatus);
                throw we;
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new WsException(0);
        } finally {
            if (connection != null)
                connection.close();
        }
    }

    /**
     * Effetta una richiesta per il recupero della password.
     * 
     * @param email e-mail (identificativo dell'utente)
     * @throws WsException
     */
    void postRecoverPassword(String email) throws WsException {
        Connection connection = null;
        try {
            // The email travels as a query parameter built by Urls.Builder. The POST has no body
            // and no Authorization header, since the user is identified only by that email.
            String url = Urls.Builder.from(Urls.RECOVER_PASSWORD).appendParam("email", email).build();
            connection = new Connection(url, Connection.Method.POST);
            connection.open();
            int responseStatus = connection.getStatusCode();
            // Only 200 counts as success. No success log is written for this request.
            if (responseStatus != HttpURLConnection.HTTP_OK) {
                // Otteniamo il messaggio di errore
                InputStream errorStream = connection.getInputStream();
                WsException we = WsUtils.getInstance().readError(errorStream);
                we.setStatusCode(responseStatus);
                throw we;
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new WsException(0);
        } finally {
            if (connection != null)
                connection.close();
        }
    }
    
    /**
     * Controlla se l'utente ha problemi.
     * 
     * @param user utente di cui controllare la situazione
     * @return true: ci sono problemi; false: tutto a posto
     * @throws WsException
     */
    boolean getUserProblems(User user) throws WsException {
        // problems starts as false and is returned unchanged when the key is missing or an
        // IOException is only logged, so false also covers "could not check".
        boolean problems = false;
        Connection connection = null;
        try {
            connection = new Connection(Urls.USER_PROBLEMS);
            String email = user.getUsername();
            String password = user.getPassword();
            connection.setHeader("Authorization", WsUtils.getInstance().getAuthorization(email, password));
            connection.open();
            int responseStatus = connection.getStatusCode();
            if (responseStatus == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
                try {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String name = reader.nextName();
                        // Example: a body of {"problems":true,"count":2} yields true, and count is
                        // skipped. problems is read with nextBoolean, so a null or string value
                        // makes parsing throw.
                        if ("problems".equals(name)) {
                            problems = reader.nextBoolean();
                        } else { // Tag non riconosciuto
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                } finally {
                    try {
                        reader.close();
                    } catch (IOException ignored) {
                    }
                }
            } else {
                // Otteniamo il messaggio di errore
                InputStream errorStream = connection.getInputStream();
                WsException we = WsUtils.getInstance().readError(errorStream);
                we.setStatusCode(responseStatus);
                throw we;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null)
                connection.close();
        }
        return problems;
    }

    /**
     * Elimina i problemi dell'utente associati al web service.
     * 
     * @param user utente con le informazioni
     * @throws WsException
     */
    void postUserProblemsClear(User user) throws WsException {
        Connection connection = null;
        try {
            connection = new Connection(Urls.USER_CLEAR_PROBLEMS, Connection.Method.POST);
            String email = user.getUsername();
            String password = user.getPassword();
            connection.setHeader("Authorization", WsUtils.getInstance().getAuthorization(email, password));
            // No body is sent: the POST carries only the authorization.
            connection.open();

            // Vediamo il risultato
            int responseStatus = connection.getStatusCode();
            if (responseStatus != HttpURLConnection.HTTP_OK) {
                // Otteniamo il messaggio di errore
                InputStream errorStream = connection.getInputStream();
                WsException we = WsUtils.getInstance().readError(errorStream);
                we.setStatusCode(responseStatus);
                throw we;
            }
        } catch (IOException e) {
            // An IOException is only logged and the method returns normally, so a caller cannot
            // tell a network failure from a successful clear.
            e.printStackTrace();
        } finally {
            if (connection != null)
                connection.close();
        }
    }  
    
    /**
     * Restituisce l'immagine dell'utente specificato.
     * 
     * @param userId id dell'utente di cui ottenere l'immagine
     * @return immagine
     * @throws WsException
     */
    byte[] getUserImage(long userId) throws WsException {
        byte[] imageContent = null;
        Connection connection = null;
        try {
            // Urls.USER_IMAGE is used as a String.format pattern, so it must contain one
            // placeholder that accepts a long, such as %d. For userId 42 that slot becomes 42. No
            // Authorization header is set for this request.
            String url = String.format(Urls.USER_IMAGE, userId);
            connection = new Connection(url);
            connection.open();
            int responseStatus = connection.getStatusCode();
            Logging.info("Codice di stato (getUserImage): " + responseStatus);
            if (responseStatus != HttpURLConnection.HTTP_OK) {
                // Otteniamo il messaggio di errore
                InputStream errorStream = connection.getInputStream();
                WsException we = WsUtils.getInstance().readError(errorStream);
                we.setStatusCode(responseStatus);
                throw we;
            } else {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                InputStream inputStream = connection.getInputStream();
                int data;
                // The body is copied one byte at a time until read returns -1 at end of stream. A
                // 0-byte body yields an empty array, not null.
                while ((data = inputStream.read()) != -1) {
                    baos.write(data);
                }
                inputStream.close();
                imageContent = baos.toByteArray();
            }
        } catch (IOException e) {
            // On an IOException the error is only logged and null is returned, so null can mean
            // either a failed download or that the stream broke midway.
            e.printStackTrace();
        } finally {
            if (connection != null)
                connection.close();
        }
        return imageContent;
    }
    
    /**
     * Restituisce l'immagine dell'utente con l'email specificata.
     * 
     * @param user utente di cui ottenere l'immagine
     * @return immagine
     * @throws WsException
     */
    byte[] getUserImage(User user) throws WsException {
        // Unlike the id-based overload, this one does not parse error responses: any status other
        // than 200 simply returns null, as does an IOException.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] imageContent = null;
        Connection connection = null;
        try {
            connection = new Connection(Urls.MY_IMAGE);
            String email = user.getUsername();
            String password = user.getPassword();
            connection.setHeader("Authorization", WsUtils.getInstance().getAuthorization(email, password));
            connection.open();
            int responseStatus = connection.getStatusCode();
            Logging.info("Codice di stato (getUserImage): " + responseStatus);
            if (responseStatus == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                int data;
                // The same byte-by-byte copy as the id-based overload. The bytes are returned as
                // received, with no decoding.
                while ((data = inputStream.read()) != -1) {
                    baos.write(data);
                }
                inputStream.close();
                imageContent = baos.toByteArray();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null)
                connection.close();
        }
        return imageContent;
    }

    /**
     * Scrive l'immagine specificata sul web service.
     * 
     * @param user utente con le informazioni
     * @param imageBytes contenuto dell'immagine in byte
     * @throws WsException
     */
    void postUserImage(User user, byte[] imageBytes) throws WsException {
        Connection connection = null;
        try {
            connection = new Connection(Urls.MY_IMAGE, Connection.Method.POST);
            // The boundary announced here must match the delimiters written into the body below.
            connection.setHeader("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
            String email = user.getUsername();
            String password = user.getPassword();
            connection.setHeader("Authorization", WsUtils.getInstance().getAuthorization(email, password));
            // Builds the headers of the single part named "image". Example: for a 2048-byte image
            // the text ends with "Content-Length:2048" followed by two CRLFs, and that blank line
            // separates the part headers from the raw bytes.
            String dataString = TWO_HYPHENS + BOUNDARY + CRLF +
                "Content-Disposition: form-data; name=\"image\"" + CRLF;
            dataString = dataString + "Content-Type: application/octet-stream" + CRLF;
            dataString = dataString + "Content-Length:" + imageBytes.length + CRLF + CRLF;
            connection.open();
            OutputStream outputStream = connection.getOutputStream();
            try {
                // getBytes() uses the platform default charset, which gives the same bytes as
                // ASCII for this header text, since it contains only ASCII characters and the
                // length digits.
                outputStream.write(dataString.getBytes());
                outputStream.write(imageBytes);
                // The closing delimiter is CRLF, two hyphens, the boundary and two more hyphens.
                // The trailing hyphens mark the end of the whole multipart body, not just of this
                // part.
                outputStream.write((CRLF + TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + CRLF).getBytes());
                outputStream.flush();
            } finally {
                try {
                    outputStream.close();
                } catch (final Exception e) {}
            }

            // Vediamo il risultato
            int responseStatus = connection.getStatusCode();
            Logging.info("Codice di stato (postUserImage): " + responseStatus);
            // Both 200 and 204 count as success for the upload. Every other status is turned into
            // an exception.
            if (responseStatus != HttpURLConnection.HTTP_OK && responseStatus != HttpURLConnection.HTTP_NO_CONTENT) {
                // Otteniamo il messaggio di errore
                InputStream errorStream = connection.getInputStream();
                WsException we = WsUtils.getInstance().readError(errorStream);
                we.setStatusCode(responseStatus);
                throw we;
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new WsException(0);
        } finally {
            if (connection != null)
                connection.close();
        }
    }

    /**
     * Restituisce il codice QR dell'utente specificato.
     * 
     * @param user utente di cui ottenere il codice QR
     * @return immagine
     * @throws WsException
     */
    byte[] getQrCode(User user) throws WsException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] imageContent = null;
        Connection connection = null;
        try {
            // Same flow as getUserImage(User), but against the QR-code address. Any non-200
            // status, or an IOException, returns null, and no error body is read.
            connection = new Connection(Urls.QR_CODE);
            String email = user.getUsername();
            String password = user.getPassword();
            connection.setHeader("Authorization", WsUtils.getInstance().getAuthorization(email, password));
            connection.open();
            int responseStatus = connection.getStatusCode();
            Logging.info("Codice di stato (getUserImage): " + responseStatus);
            if (responseStatus == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                int data;
                while ((data = inputStream.read()) != -1) {
                    baos.write(data);
                }
                inputStream.close();
                imageContent = baos.toByteArray();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null)
                connection.close();
        }
        return imageContent;
    }
    
    /**
     * Ottiene le impostazioni dell'utente dal web service.
     * @param user utente
     * 
     * @return impostazioni
     * @throws WsException
     */
    Parameters getUserSettings(User user) throws WsException {
        Parameters parameters = null;
        Connection connection = null;
        try {
            // A GET on USER_SETTINGS. postUserSettings writes to the same address with PUT, so
            // both use the JSON shape of readParameters and writeParameters.
            connection = new Connection(Urls.USER_SETTINGS);
            String email = user.getUsername();
            String password = user.getPassword();
            connection.setHeader("Authorization", WsUtils.getInstance().getAuthorization(email, password));
            connection.open();
            Logging.info("Connessione per il recupero delle impostazioni aperta");
            int responseStatus = connection.getStatusCode();
            Logging.info("Codice di stato (getUserSettings): " + responseStatus);
            if (responseStatus == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
                try {
                    // parameters is set only when parsing completes. On an IOException the catch
                    // below only logs it and null is returned.
                    parameters = readParameters(reader);
                } finally {
                    try {
                        reader.close();
                    } catch (IOException ignored) {
                    }
                }
            } else {
                // Otteniamo il messaggio di errore
                InputStream errorStream = connection.getInputStream();
                WsException we = WsUtils.getInstance().readError(errorStream);
                we.setStatusCode(responseStatus);
                throw we;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null)
                connection.close();
        }
        return parameters;
    }

    /**
     * Scrive le impostazioni sul web service.
     * 
     * @param user utente
     * @param parameters impostazioni
     * @param trainer trainer
     * @throws WsException
     */
    void postUserSettings(User user, Parameters parameters, Trainer trainer) throws WsException {
        Connection connection = null;
        try {
            // PUT to the same address that getUserSettings reads. The trainer argument only
            // decides whether writeParameters adds a trainerCode key.
            connection = new Connection(Urls.USER_SETTINGS, Connection.Method.PUT);
            connection.setHeader("Authorization", WsUtils.getInstance().getAuthorization(user.getUsername(), user.getPassword()));
            connection.setHeader("Content-Type", "application/json");
            connection.open();
            OutputStream outputStream = connection.getOutputStream();
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            try {
                writeParameters(parameters, trainer, writer);
            } finally {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }

            // Vediamo il risultato
            int responseStatus = connection.getStatusCode();
            Logging.info("Codice di stato (postUserSettings): " + responseStatus);
            if (responseStatus != HttpURLConnection.HTTP_OK) {
                // Otteniamo il messaggio di errore
                InputStream errorStream = connection.getInputStream();
                WsException we = WsUtils.getInstance().readError(errorStream);
                we.setStatusCode(responseStatus);
                throw we;
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new WsException(0);
        } finally {
            if (connection != null)
                connection.close();
        }
    }

    /**
     * Comunica al web service che l'utente ha accettato i termini di contratto.
     * 
     * @param parameters parametri
     * @param user utente
     * @throws WsException
     */
    public void acceptContracts(Parameters parameters, User user) throws WsException {
        Connection connection = null;
        try {
            connection = new Connection(Urls.ACCEPT_CONTRACTS, Connection.Method.POST);
            connection.setHeader("Authorization", WsUtils.getInstance().getAuthorization(user.getUsername(), user.getPassword()));
            connection.setHeader("Content-Type", "application/json");
            connection.open();
            OutputStream outputStream = connection.getOutputStream();
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            try {
                // The trainer is null, so writeParameters leaves out trainerCode, but the rest of
                // the settings, including zones and templates, is still sent with the acceptance.
                writeParameters(parameters, null, writer);
            } finally {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }

            // Vediamo il risultato
            int responseStatus = connection.getStatusCode();
            Logging.info("Codice di stato (acceptContracts): " + responseStatus);
            if (responseStatus != HttpURLConnection.HTTP_OK) {
                // Otteniamo il messaggio di errore
                InputStream errorStream = connection.getInputStream();
                WsException we = WsUtils.getInstance().readError(errorStream);
                we.setStatusCode(responseStatus);
                throw we;
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new WsException(0);
        } finally {
            if (connection != null)
                connection.close();
        }
    }
    
    /**
     * Controlla con il webservice se un'email &egrave; stata registrata.
     * 
     * @param email e-mail da controllare
     * @return true: l'email non &egrave; registrata; false: l'email &egrave; registrata
     * @throws WsException
     */
    public boolean checkEmail(String email) throws WsException {
        // The query is built before the try block, so an exception thrown by Urls.Builder is not
        // covered by the catch below.
        String url = Urls.Builder.from(Urls.CHECK_EMAIL).appendParam("email", email).build();
        boolean result = false;
        Connection connection = null;
        try {
            connection = new Connection(url, Connection.Method.GET);
            connection.open();
            int responseStatus = connection.getStatusCode();
            Logging.info("Codice di stato (checkEmail): " + responseStatus);
            // The answer is read from the status alone: a 404 means the email is not registered
            // and yields true. Any other status, including 200 or a server error, and any
            // IOException yield false, and the method never throws a WsException itself.
            if (responseStatus == HttpURLConnection.HTTP_NOT_FOUND)
                result = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null)
                connection.close();
        }
        return result;
    }
    
    /**
     * Cancella l'account dell'utente specificato.
     * 
     * @param user utente da cancellare
     * @throws WsException
     */
    public void deleteAccount(User user) throws WsException {
        Connection connection = null;
        try {
            // A DELETE with only the Authorization header and no body. Only 200 is accepted as
            // success.
            connection = new Connection(Urls.DELETE_ACCOUNT, Connection.Method.DELETE);
            connection.setHeader("Authorization", WsUtils.getInstance().getAuthorization(user.getUsername(), user.getPassword()));
            connection.open();

            // Vediamo il risultato
            int responseStatus = connection.getStatusCode();
            Logging.info("Codice di stato (deleteAccount): " + responseStatus);
            if (responseStatus != HttpURLConnection.HTTP_OK) {
                // Otteniamo il messaggio di errore
                InputStream errorStream = connection.getInputStream();
                WsException we = WsUtils.getInstance().readError(errorStream);
                we.setStatusCode(responseStatus);
                throw we;
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new WsException(0);
        } finally {
            if (connection != null)
                connection.close();
        }
    }

    /**
     * Builds Parameters from the settings object. Unknown keys are skipped. age, distanceUnit,
     * hrMax, weight, weightUnit, pedalingChartType, pedalingNumber, pedalingHFAnalysis and the two
     * double pedaling values are read without a null check, so the server must send real values
     * for them or parsing throws.
     */
    private Parameters readParameters(JsonReader reader) throws IOException  {
        Parameters parameters = new Parameters();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("age".equals(name)) {
                parameters.setAge(reader.nextInt());
            } else if ("appLanguage".equals(name)) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                } else {
                    String value = reader.nextString();
                    // Example: "it" becomes new Locale("it"), which has a language but no country.
                    // A JSON null is consumed and the Parameters locale keeps its default.
                    parameters.setLocale(new Locale(value));
                }
            } else if ("birthDate".equals(name)) {
                if (reader.peek() == JsonToken.STRING) {
                    String value = reader.nextString();
                    // birthDate goes through parsePlainDate, while settingsDate and
                    // eliteStudioEnableDate use parseDate. writeParameters mirrors this with
                    // formatPlainDate and formatDate, so each key keeps its own format.
                    Date date = WsUtils.getInstance().parsePlainDate(value);
                    parameters.setBirthDate(date);
                } else {
                    reader.skipValue();
                }
            } else if ("distanceUnit".equals(name)) {
                parameters.setDistanceUnits(reader.nextInt());
            } else if ("hrMax".equals(name)) {
                parameters.setMaxHeartRate(reader.nextInt());
            } else if ("settingsDate".equals(name)) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                } else {
                    String value = reader.nextString();
                    Date date = WsUtils.getInstance().parseDate(value);
                    parameters.setModificationDate(date);
                }
            } else if ("weight".equals(name)) {
                parameters.setWeight(reader.nextInt());
            } else if ("weightUnit".equals(name)) {
                parameters.setWeightUnits(reader.nextInt());
            } else if ("trainerCode".equals(name)) {
                // A null trainer code is consumed and the field is left at its default. A number
                // is stored as it is.
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                } else {
                    int value = reader.nextInt();
                    parameters.setTrainerCode(value);
                }
            } else if ("trainingTemplates".equals(name)) {
                // The nested readers are called with the reader on the value itself. Each one
                // accepts a JSON null and then returns null rather than an empty list.
                List<TrainingTemplate> trainingTemplates = readTrainingTemplates(reader);
                parameters.setTrainingTemplates(trainingTemplates);
            } else if ("hrZones".equals(name)) {
                List<HeartRateZone> hrZones = readHrZones(reader);
                parameters.setHrZones(hrZones);
            } else if ("powerZones".equals(name)) {
                List<PowerZone> powerZones = readPowerZones(reader);
                parameters.setPowerZones(powerZones);
            } else if ("pedalingChartType".equals(name)) {
                parameters.setPedalingChartType(reader.nextInt());
            } else if ("pedalingColors".equals(name)) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                } else if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                    List<String> colorList = new ArrayList<>();
                    reader.beginArray();
                    while (reader.hasNext())
                        colorList.add(reader.nextString());
                    reader.endArray();
                    // The strings are copied into an array of exactly the list's size. For
                    // example, two strings give a String[2] in the same order. A null or non-array
                    // value leaves pedalingColors unset.
                    String[] colorArray = new String[colorList.size()];
                    colorList.toArray(colorArray);
                    parameters.setPedalingColors(colorArray);
                } else {
                    reader.skipValue();
                }
            } else if ("pedalingHFAnalysis".equals(name)) {
                parameters.setPedalingHfAnalysis(reader.nextBoolean());
            } else if ("pedalingMinimumResistance".equals(name)) {
                parameters.setPedalingMinimumResistance(reader.nextDouble());
            } else if ("pedalingNumber".equals(name)) {
                parameters.setPedalingNumber(reader.nextInt());
            } else if ("pedalingOffset".equals(name)) {
                parameters.setPedalingOffset(reader.nextDouble());
            } else if ("eliteStudioEnableDate".equals(name)) {
                if (reader.peek() == JsonToken.STRING) {
                    String value = reader.nextString();
                    Date date = WsUtils.getInstance().parseDate(value);
                    parameters.setEliteStudioEnableDate(date);
                } else {
                    reader.skipValue();
                }
            } else if ("enabledTeachersIds".equals(name)) {
                // enabledTeachersIds is set on every path through this branch. An array such as
                // [3,7] becomes the list 3, 7, while a null or any other value is skipped and
                // yields an empty list, never null.
                List<Long> ids = new ArrayList<>();
                if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        long id = reader.nextLong();
                        ids.add(id);
                    }
                    reader.endArray();
                } else {
                    reader.skipValue();
                }
                parameters.setEnabledTeachersIds(ids);
            } else if ("allTeachersEnabled".equals(name)) {
                // Only a real boolean is stored. A null or a string such as "true" is skipped, and
                // the default stays.
                if (reader.peek() == JsonToken.BOOLEAN) {
                    parameters.setAllTeachersEnabled(reader.nextBoolean());
                } else {
                    reader.skipValue();
                }
            } else if ("ftp".equals(name)) {
                // ftp may be null in the response. It is then skipped, although writeParameters
                // sends it back as a number.
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                } else {
                    parameters.setFtp(reader.nextInt());
                }
            } else { // Tag non riconosciuto
                reader.skipValue();
            }
        }
        reader.endObject();

        return parameters;
    }

    private void writeParameters(Parameters parameters, Trainer trainer, JsonWriter writer) throws IOException {
        writer.beginObject();
        writer.name("age").value(parameters.getAge());
        // getLocale() must not return null here, since getLanguage is called on it directly. Only
        // the language code is sent: a locale for Italian in Italy goes out as "it", and
        // readParameters rebuilds a language-only Locale from it.
        writer.name("appLanguage").value(parameters.getLocale().getLanguage());
        // The birth date uses the plain date format that readParameters decodes with
        // parsePlainDate, not the full date format used for settingsDate.
        String birthDate = WsUtils.getInstance().formatPlainDate(parameters.getBirthDate());
        writer.name("birthDate").value(birthDate);
        writer.name("distanceUnit").value(parameters.getDistanceUnits());
        writer.name("hrMax").value(parameters.getMaxHeartRate());
        Date modificationDate = parameters.getModificationDate();
        String settingsDate = WsUtils.getInstance().formatDate(modificationDate);
        writer.name("settingsDate").value(settingsDate);
        writer.name("weight").value(parameters.getWeight());
        writer.name("weightUnit").value(parameters.getWeightUnits());
        // A trainer code of 0 is treated like no trainer, and the key is omitted. For example,
        // code 5 writes "trainerCode":5, while code 0 or a null trainer writes nothing.
        if (trainer != null && trainer.getCode() != 0)
            writer.name("trainerCode").value(trainer.getCode());
        // Each helper writes its own key name before its value, so these calls must stay between
        // beginObject and endObject of the settings object.
        writeTrainingTemplates(writer, parameters.getTrainingTemplates());
        writeHrZones(writer, parameters.getHrZones());
        writePowerZones(writer, parameters.getPowerZones());
        writer.name("pedalingChartType").value(parameters.getPedalingChartType());
        // A missing color array is sent as an explicit JSON null, which readParameters accepts and
        // skips.
        if (parameters.getPedalingColors() != null) {
            writer.name("pedalingColors");
            writer.beginArray();
            for (String color : parameters.getPedalingColors())
                writer.value(color);
            writer.endArray();
        } else {
            writer.name("pedalingColors").nullValue();
        }
        writer.name("pedalingHFAnalysis").value(parameters.isPedalingHfAnalysis());
        writer.name("pedalingMinimumResistance").value(parameters.getPedalingMinimumResistance());
        writer.name("pedalingNumber").value(parameters.getPedalingNumber());
        writer.name("pedalingOffset").value(parameters.getPedalingOffset());
        // ftp is sent as a plain int. A Parameters object built from a response whose ftp was null
        // sends back its default value here.
        int ftp = parameters.getFtp();
        writer.name("ftp").value(ftp);
        writer.endObject();
        writer.flush();
    }
    
    /**
     * Reads either null or an array of template objects. A JSON null returns null, while an empty
     * array returns an empty list, so callers can tell "absent" from "none".
     */
    private List<TrainingTemplate> readTrainingTemplates(JsonReader reader) throws IOException {
        List<TrainingTemplate> result = null;
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
        } else {
            result = new ArrayList<>();
            reader.beginArray();
            while (reader.hasNext()) {
                reader.beginObject();
                TrainingTemplate trainingTemplate = new TrainingTemplate();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if ("mode".equals(name)) {
                        int mode = reader.nextInt();
                        trainingTemplate.setMode(mode);
                    } else if ("templateIndex".equals(name)) {
                        int templateIndex = reader.nextInt();
                        trainingTemplate.setTemplateIndex(templateIndex);
                    } else if ("fieldTypes".equals(name)) {
                        if (reader.peek() == JsonToken.NULL) {
                            // continue moves to the next key of the same template object. The null
                            // value was already consumed, and setFieldTypes is not called, so the
                            // template keeps its default fieldTypes.
                            reader.nextNull();
                            continue;
                        }
                        // fieldTypes must be null or an array of integers here.
                        reader.beginArray();
                        List<Integer> fieldTypeList = new ArrayList<>();
                        while (reader.hasNext()) {
                            int fieldType = reader.nextInt();
                            fieldTypeList.add(fieldType);
                        }
                        reader.endArray();
                        // The boxed values are unboxed into an int[] of the same length,
                        // preserving order. For example, [4,1,9] becomes an int[3] holding 4, 1
                        // and 9.
                        int[] fieldTypes = new int[fieldTypeList.size()];
                        for (int i = 0; i < fieldTypeList.size(); i++)
                            fieldTypes[i] = fieldTypeList.get(i);
                        trainingTemplate.setFieldTypes(fieldTypes);
                    } else { // Tag non riconosciuto
                        reader.skipValue();
                    }
                }
                reader.endObject();
                result.add(trainingTemplate);
            }
            reader.endArray();
        }
        return result;
    }
    
    /**
     * Writes the "trainingTemplates" key and its value. A null list becomes JSON null, which
     * readTrainingTemplates turns back into null.
     */
    private void writeTrainingTemplates(JsonWriter writer, List<TrainingTemplate> trainingTemplates) throws IOException {
        writer.name("trainingTemplates");
        if (trainingTemplates == null) {
            writer.nullValue();
        } else {
            writer.beginArray();
            for (TrainingTemplate trainingTemplate : trainingTemplates) {
                writer.beginObject();
                writer.name("mode").value(trainingTemplate.getMode());
                writer.name("templateIndex").value(trainingTemplate.getTemplateIndex());
                writer.name("fieldTypes");
                // A template without field types is written with "fieldTypes":null, the case
                // readTrainingTemplates handles with its continue.
                if (trainingTemplate.getFieldTypes() != null) {
                    writer.beginArray();
                    for (int fieldType : trainingTemplate.getFieldTypes())
                        writer.value(fieldType);
                    writer.endArray();
                } else {
                    writer.nullValue();
                }
                writer.endObject();
            }
            writer.endArray();
        }
    }

    /**
     * Reads null or an array of heart-rate zone objects. JSON "max" maps to the upper bound and
     * "min" to the lower bound. name is read with nextString and no null check, while hexColor may
     * be null.
     */
    private List<HeartRateZone> readHrZones(JsonReader reader) throws IOException {
        List<HeartRateZone> result = null;
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
        } else {
            result = new ArrayList<>();
            reader.beginArray();
            while (reader.hasNext()) {
                HeartRateZone hrZone = new HeartRateZone();
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if ("name".equals(name)) {
                        hrZone.setName(reader.nextString());
                    } else if ("max".equals(name)) {
                        hrZone.setUpperBound(reader.nextInt());
                    } else if ("min".equals(name)) {
                        hrZone.setLowerBound(reader.nextInt());
                    } else if ("hexColor".equals(name)) {
                        if (reader.peek() == JsonToken.NULL) {
                            reader.nextNull();
                        } else {
                            hrZone.setColor(reader.nextString());
                        }
                    } else { // Tag non riconosciuto
                        reader.skipValue();
                    }
                }
                reader.endObject();
                result.add(hrZone);
            }
            reader.endArray();
        }
        return result;
    }
    
    /**
     * Mirror of readHrZones: the upper bound is written as "max" and the lower bound as "min". A
     * missing color becomes an explicit null, so each zone object has all four keys.
     */
    private void writeHrZones(JsonWriter writer, List<HeartRateZone> hrZones) throws IOException {
        writer.name("hrZones");
        if (hrZones == null) {
            writer.nullValue();
        } else {
            writer.beginArray();
            for (HeartRateZone hrZone : hrZones) {
                writer.beginObject();
                writer.name("name").value(hrZone.getName());
                writer.name("max").value(hrZone.getUpperBound());
                writer.name("min").value(hrZone.getLowerBound());
                writer.name("hexColor");
                if (hrZone.getColor() == null) {
                    writer.nullValue();
                } else {
                    writer.value(hrZone.getColor());
                }
                writer.endObject();
            }
            writer.endArray();
        }
    }
    
    /**
     * Same JSON shape as the heart-rate zones, but the values go to PowerZone's own max and min
     * setters. A JSON null for the whole list returns null, not an empty list.
     */
    private List<PowerZone> readPowerZones(JsonReader reader) throws IOException {
        List<PowerZone> result = null;
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
        } else {
            result = new ArrayList<>();
            reader.beginArray();
            while (reader.hasNext()) {
                PowerZone powerZone = new PowerZone();
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if ("name".equals(name)) {
                        powerZone.setName(reader.nextString());
                    } else if ("max".equals(name)) {
                        powerZone.setMax(reader.nextInt());
                    } else if ("min".equals(name)) {
                        powerZone.setMin(reader.nextInt());
                    } else if ("hexColor".equals(name)) {
                        if (reader.peek() == JsonToken.NULL) {
                            reader.nextNull();
                        } else {
                            powerZone.setColor(reader.nextString());
                        }
                    } else { // Tag non riconosciuto
                        reader.skipValue();
                    }
                }
                reader.endObject();
                result.add(powerZone);
            }
            reader.endArray();
        }
        return result;
    }
    
    /**
     * Mirror of readPowerZones, writing null for a missing list and for a missing color.
     */
    private void writePowerZones(JsonWriter writer, List<PowerZone> powerZones) throws IOException {
        writer.name("powerZones");
        if (powerZones == null) {
            writer.nullValue();
        } else {
            writer.beginArray();
            for (PowerZone powerZone : powerZones) {
                writer.beginObject();
                writer.name("name").value(powerZone.getName());
                writer.name("max").value(powerZone.getMax());
                writer.name("min").value(powerZone.getMin());
                writer.name("hexColor");
                if (powerZone.getColor() == null) {
                    writer.nullValue();
                } else {
                    writer.value(powerZone.getColor());
                }
                writer.endObject();
            }
            writer.endArray();
        }
    }

    /**
     * Restituisce l'abbonamento dell'utente.
     * 
     * @param user utente di cui recuperare l'abbonamento
     * @return abbonamento
     * @throws WsException
     */
    Subscription getUserSubscription(User user) throws WsException {
        Subscription subscription = null;
        Connection connection = null;
        try {
            connection = new Connection(Urls.SUBSCRIPTION);
            String email = user.getUsername();
            String password = user.getPassword();
            connection.setHeader("Authorization", WsUtils.getInstance().getAuthorization(email, password));
            connection.open();
            int responseStatus = connection.getStatusCode();
            Logging.info("Codice di stato (getUserSubscription):" + responseStatus);
            if (responseStatus == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
                try {
                    subscription = readSubscription(reader);
                } finally {
                    try {
                        reader.close();
                    } catch (IOException ignored) {
                    }
                }
            } else {
                // Otteniamo il messaggio di errore
                InputStream errorStream = connection.getInputStream();
                WsException we = WsUtils.getInstance().readError(errorStream);
                we.setStatusCode(responseStatus);
                throw we;
            }
        } catch (WsException ignored) {
            // L'errore del web service viene ignorato: restituiamo null
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null)
                connection.close();
        }
        return subscription;
    }

    /**
     * Restituisce la lista delle iscrizioni associate all'email dell'utente;
     * scrive la data del server nel campo dates.
     * 
     * @param user utente di cui ricercare l'email
     * @param dates array in cui viene scritta, in posizione 0, la data del server
     * @return lista delle iscrizioni
     * @throws WsException
     */
    List<Subscription> getSubscriptionList(User user, Date[] dates) throws WsException {
        // dates must have at least one element. dates[0] is written only on a 200 response. On any
        // failure it is left untouched and null is returned, because both WsException and
        // IOException are caught below.
        List<Subscription> subscriptionList = null;
        Connection connection = null;
        try {
            connection = new Connection(Urls.SUBSCRIPTION_LIST);
            String email = user.getUsername();
            String password = user.getPassword();
            connection.setHeader("Authorization", WsUtils.getInstance().getAuthorization(email, password));
            connection.open();
            int responseStatus = connection.getStatusCode();
            Logging.info("Codice di stato (getUserSubscriptionList):" + responseStatus);
            if (responseStatus == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
                try {
                    subscriptionList = readSubscriptions(reader);
                } finally {
                    try {
                        reader.close();
                    } catch (IOException ignored) {
                    }
                }
                
                // Ottengo la data dall'header
                String dateText = connection.getResponseHeader("Date");
                Date date = null;
                if (!TextUtils.isEmpty(dateText)) {
                    // The Date response header uses English day and month names, for example a
                    // three-letter weekday, then day, month, four-digit year, time and zone.
                    // Locale.US keeps parsing from depending on the device language. UTC is only
                    // the fallback zone, since the zone text in the header is parsed as well.
                    SimpleDateFormat rfc833DateFormat = new SimpleDateFormat("EEE', 'dd' 'MMM' 'yyyy HH':'mm':'ss zzz", Locale.US);
                    rfc833DateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    try {
                        date = rfc833DateFormat.parse(dateText);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // dates[0] is overwritten even with null when the header is missing or
                // unparseable, so a value left from an earlier call never survives a successful
                // request.
                dates[0] = date;
            } else {
                // Otteniamo il messaggio di errore
                InputStream errorStream = connection.getInputStream();
                WsException we = WsUtils.getInstance().readError(errorStream);
                we.setStatusCode(responseStatus);
                throw we;
            }
        } catch (WsException ignored) {
            // L'errore del web service viene ignorato: restituiamo null
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null)
                connection.close();
        }
        return subscriptionList;
    }
    
    /**
     * Legge la lista degli abbonamenti.
     * 
     * @param reader reader
     * @return lista
     * @throws IOException
     */
    private List<Subscription> readSubscriptions(JsonReader reader) throws IOException {
        // Expects an object whose "records" key holds an array of subscriptions. Other keys are
        // skipped. When "records" is absent, the result is an empty list, not null.
        List<Subscription> subscriptionList = new ArrayList<>();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("records".equals(name)) {
                reader.beginArray();
                while (reader.hasNext()) {
                    Subscription subscription = readSubscription(reader);
                    subscriptionList.add(subscription);
                }
                reader.endArray();
            } else { // Tag non riconosciuto
                reader.skipValue();
            }
        }
        reader.endObject();
        return subscriptionList;
    }
    
    /**
     * Legge l'abbonamento.
     * 
     * @param reader reader
     * @return abbonamento
     * @throws IOException
     */
    private Subscription readSubscription(JsonReader reader) throws IOException {
        // Builds a Subscription from one object. code, date, termDate and email accept null and
        // leave the field unset. Both dates go through WsUtils.parseDate.
        Subscription subscription = new Subscription();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("code".equals(name)) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                } else {
                    subscription.setCode(reader.nextString());
                }
            } else if ("date".equals(name)) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                } else {
                    String subscriptionDateText = reader.nextString();
                    Date subscriptionDate = WsUtils.getInstance().parseDate(subscriptionDateText);
                    subscription.setDate(subscriptionDate);
                }
            } else if ("termDate".equals(name)) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                } else {
                    String termDateText = reader.nextString();
                    Date termDate = WsUtils.getInstance().parseDate(termDateText);
                    subscription.setTermDate(termDate);
                }
            } else if ("email".equals(name)) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                } else {
                    subscription.setEmail(reader.nextString());
                }
            } else if ("linkedEmails".equals(name)) {
                // linkedEmails is set only when an array is present. A null or any other value is
                // skipped, so the field stays unset instead of becoming an empty list.
                if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                    ArrayList<String> linkedEmails = new ArrayList<>();
                    reader.beginArray();
                    while (reader.hasNext()) {
                        linkedEmails.add(reader.nextString());
                    }
                    reader.endArray();
                    subscription.setLinkedEmails(linkedEmails);
                } else {
                    reader.skipValue();
                }
            } else { // Tag non riconosciuto
                reader.skipValue();
            }
        }
        reader.endObject();
        return subscription;
    }
    
    /**
     * Restituisce le transazioni dell'utente.
     * 
     * @param user utente di cui ottenere le transazioni
     * @return pagina di transazioni
     * @throws WsException
     */
    Page<WsTransaction> getTransactions(User user) throws WsException {
        Page<WsTransaction> transactionPage = null;
        Connection connection = null;
        try {
            connection = new Connection(Urls.TRANSACTION_LIST);
            // Authorization is delegated to WsUtils.setBasicAuth with the user. It is called
            // before open(), the same order the manual header calls follow.
            WsUtils.getInstance().setBasicAuth(connection, user);
            connection.open();
            int responseStatus = connection.getStatusCode();
            if (responseStatus == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
                try {
                    transactionPage = readTransactionPage(reader);
                } finally {
                    try {
                        reader.close();
                    } catch (Exception e) {
                    }
                }
            } else {
                // Otteniamo il messaggio di errore
                InputStream errorStream = connection.getInputStream();
                WsException we = WsUtils.getInstance().readError(errorStream);
                we.setStatusCode(responseStatus);
                throw we;
            }
        } catch (IOException e) {
            // An IOException is only logged, so the method returns null, while a server error
            // follows the WsException path above.
            e.printStackTrace();
        } finally {
            if (connection != null)
                connection.close();
        }
        return transactionPage;
    }
    
    /**
     * Reads the page envelope: currentPage, totalElements and totalPages as longs, elementsPerPage
     * as an int, and records through readTransactions. The keys may appear in any order.
     */
    private Page<WsTransaction> readTransactionPage(JsonReader reader) throws IOException {
        Page<WsTransaction> transactionPage = new Page<>();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("currentPage".equals(name)) {
                transactionPage.setCurrentPage(reader.nextLong());
            } else if (name.equals("elementsPerPage")) {
                transactionPage.setElementsPerPage(reader.nextInt());
            } else if (name.equals("records")) {
                transactionPage.setRecords(readTransactions(reader));
            } else if (name.equals("totalElements")) {
                transactionPage.setTotalElements(reader.nextLong());
            } else if (name.equals("totalPages")) {
                transactionPage.setTotalPages(reader.nextLong());
            } else { // Tag non riconosciuto
                reader.skipValue();
            }
        }
        reader.endObject();
        
        return transactionPage;
    }
    
    /**
     * records must be an array here. A JSON null makes beginArray throw, unlike the zone and
     * template readers, which accept null.
     */
    private List<WsTransaction> readTransactions(JsonReader reader) throws IOException {
        List<WsTransaction> transactions = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            WsTransaction transaction = readTransaction(reader);
            transactions.add(transaction);
        }
        reader.endArray();
        return transactions;
    }
    
    /**
     * date, source, userId, id and videoId are read without a null check, so the server must send
     * values for them. The other text fields accept null, and inAppItemCode is stored only when it
     * is a string.
     */
    private WsTransaction readTransaction(JsonReader reader) throws IOException {
        WsTransaction transaction = new WsTransaction();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("date".equals(name)) {
                String dateText = reader.nextString();
                Date date = WsUtils.getInstance().parseDate(dateText);
                transaction.setDate(date);
            } else if (name.equals("inAppItemCode")) {
                if (reader.peek() == JsonToken.STRING)
                    transaction.setInAppItemCode(reader.nextString());
                else
                    reader.skipValue();
            } else if (name.equals("itemCode")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                } else {
                    transaction.setItemCode(reader.nextString());
                }
            } else if (name.equals("receipt")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                } else {
                    transaction.setReceipt(reader.nextString());
                }
            } else if (name.equals("source")) {
                transaction.setSource(reader.nextString());
            } else if (name.equals("transactionId")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                } else {
                    transaction.setTransactionId(reader.nextString());
                }
            } else if (name.equals("userId")) {
                transaction.setUserId(reader.nextLong());
            } else if (name.equals("id")) {
                transaction.setId(reader.nextLong());
            } else if (name.equals("videoId")) {
                transaction.setVideoId(reader.nextLong());
            } else if (name.equals("videoName")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                } else {
                    transaction.setVideoName(reader.nextString());
                }
            } else { // Tag non riconosciuto
                reader.skipValue();
            }
        }
        reader.endObject();
        
        return transaction;
    }
    
    /**
     * Effettua una richiesta per collegare l'email madre con l'email secondaria.
     * 
     * @param masterEmail email madre
     * @param slaveUser utente con l'email secondaria
     * @throws WsException
     */
    void postSubscriptionLink(String masterEmail, User slaveUser) throws WsException {
        Connection connection = null;
        try {
            // The "linkedEmail" parameter carries the master email, while the authorization
            // belongs to the secondary user. The request is made from the secondary account's
            // side, naming the account to join.
            String url = Urls.Builder.from(Urls.SUBSCRIPTION_LINK).appendParam("linkedEmail", masterEmail).build();
            connection = new Connection(url, 2);

            // Chiediamo il collegamento
            WsUtils.getInstance().setBasicAuth(connection, slaveUser);
            connection.open();
            Logging.info("Connessione per collegare email aperta");
            int responseStatus = connection.getStatusCode();
            Logging.info("Codice di stato (postSubscriptionLink): " + responseStatus);
            if (responseStatus != HttpURLConnection.HTTP_OK) {
                // Otteniamo il messaggio di errore
                InputStream errorStream = connection.getInputStream();
                WsException we = WsUtils.getInstance().readError(errorStream);
                we.setStatusCode(responseStatus);
                throw we;
            }
        } catch (IOException e) {
            // An IOException is only logged and the method returns normally, the same as a
            // success.
            e.printStackTrace();
        } finally {
            if (connection != null)
                connection.close();
        }
    }
    
    /**
     * Scollega se stessi rimuovendo la propria email dall'abbonamento madre.
     * 
     * @param slaveUser utente con l'email secondaria
     * @throws WsException
     */
    void postSubscriptionUnlinkMe(User slaveUser) throws WsException {
        Connection connection = null;
        try {
            // No query parameter is added: the secondary account is identified only by the
            // authorization of slaveUser.
            connection = new Connection(Urls.SUBSCRIPTION_UNLINK_ME, 2);
            WsUtils.getInstance().setBasicAuth(connection, slaveUser);
            connection.open();
            Logging.info("Connessione per scollegare se stessi aperta");
            int responseStatus = connection.getStatusCode();
            if (responseStatus != HttpURLConnection.HTTP_OK) {
                // Otteniamo il messaggio di errore
                InputStream errorStream = connection.getInputStream();
                WsException we = WsUtils.getInstance().readError(errorStream);
                we.setStatusCode(responseStatus);
                throw we;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null)
                connection.close();
        }
    }
    
    /**
     * Effettua una richiesta per scollegare l'email secondaria (linkedEmail) dall'email madre.
     * 
     * @param linkedEmail email secondaria da scollegare
     * @param masterUser utente con l'email madre
     * @throws WsException
     */
    void postSuscriptionUnlink(String linkedEmail, User masterUser) throws WsException {
        Connection connection = null;
        try {
            // Here "linkedEmail" names the secondary email to remove, and the authorization
            // belongs to the master user. That is the reverse of the roles in
            // postSubscriptionLink.
            String url = Urls.Builder.from(Urls.SUBSCRIPTION_UNLINK).appendParam("linkedEmail", linkedEmail).build();
            connection = new Connection(url, 2);

            // Chiediamo lo scollegamento
            WsUtils.getInstance().setBasicAuth(connection, masterUser);
            connection.open();
            Logging.info("Connessione per scollegare email aperta");
            int responseStatus = connection.getStatusCode();
            Logging.info("Codice di stato (postSubscriptionUnlink): " + responseStatus);
            if (responseStatus != HttpURLConnection.HTTP_OK) {
                // Otteniamo il messaggio di errore
                InputStream errorStream = connection.getInputStream();
                WsException we = WsUtils.getInstance().readError(errorStream);
                we.setStatusCode(responseStatus);
                throw we;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null)
                connection.close();
        }
    }
    
    /**
     * Concede un nuovo abbonamento all'utente specificato.
     * 
     * @param user utente che deve sottoscrivere l'abbonamento
     * @param failedTransaction contiene i dati dell'abbonamento: codice dell'ordine e scontrino
     * @return nuovo abbonamento
     * @throws WsException
     */
    Subscription postUserSubscription(User user, FailedTransaction failedTransaction) throws WsException {
        Subscription subscription = null;
        Connection connection = null;
        try {
            // The query adds source=AND. The receipt data travels in the JSON body written by
            // writeReceipt.
            String url = Urls.Builder.from(Urls.SUBSCRIPTION).appendParam("source", "AND").build();
            connection = new Connection(url, 2);
            WsUtils.getInstance().setBasicAuth(connection, user);
            connection.setHeader("Content-Type", "application/json");
            connection.open();
            OutputStream outputStream = connection.getOutputStream();
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            try {
                writeReceipt(failedTransaction, writer);
            } finally {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }

            // Vediamo il risultato
            int responseStatus = connection.getStatusCode();
            // The input stream is fetched once, before the status check, and is used both for
            // parsing a success and for reading an error body.
            InputStream inputStream = connection.getInputStream();
            Logging.info("Codice di stato (postUserSubscription): " + responseStatus);
            if (responseStatus == HttpURLConnection.HTTP_OK) {
                // Creiamo una nuova iscrizione
                Logging.verbose("postUserSubscription OK");
                JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
                try {
                    subscription = readSubscription(reader);
                } finally {
                    try {
                        reader.close();
                    } catch (Exception e) {
                    }
                }
            } else {
                WsException we = WsUtils.getInstance().readError(inputStream);
                we.setStatusCode(responseStatus);
                throw we;
            }
        } catch (IOException e) {
            // On an IOException the method returns null after logging, whereas a non-200 status
            // takes the WsException path.
            e.printStackTrace();
        } finally {
            if (connection != null)
                connection.close();
        }
        return subscription;
    }

    /**
     * Recupera l'ultimo abbonamento scaduto di un utente.
     * 
     * @param user utente di cui recuperare l'abbonamento 
     * @return l'abbonamento scaduto oppure null se non esiste
     * @throws WsException
     */
    Subscription getLastExpiredSubscription(User user) throws WsException {
        Subscription subscription = null;
        Connection connection = null;
        try {
            String url = Urls.Builder.from(Urls.LAST_EXPIRED_SUBSCRIPTION).appendParam("source", "AND").build();
            // No body is written, even though a Content-Type header is set. The subscription comes
            // back in the response, parsed by readSubscription.
            connection = new Connection(url, 1);
            WsUtils.getInstance().setBasicAuth(connection, user);
            connection.setHeader("Content-Type", "application/json");
            connection.open();
            int responseStatus = connection.getStatusCode();
            InputStream inputStream = connection.getInputStream();
            Logging.info("Codice di stato (getLastExpiredSubscription): " + responseStatus);
            if (responseStatus == HttpURLConnection.HTTP_OK) {
                // Leggiamo l'abbonamento
                Logging.verbose("postUserSubscription OK");
                JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
                try {
                    subscription = readSubscription(reader);
                } finally {
                    try {
                        reader.close();
                    } catch (Exception e) {
                    }
                }
            } else {
                WsException we = WsUtils.getInstance().readError(inputStream);
                we.setStatusCode(responseStatus);
                throw we;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null)
                connection.close();
        }
        // null is returned after an IOException, and also stays the result if the try block exits
        // without reaching the parse.
        return subscription;
    }
    
    /**
     * Converte l'abbonamento secondario in uno master.
     * 
     * @param user utente
     * @return nuova iscrizione
     * @throws WsException
     */
    Subscription convertSlaveSubscriptionIntoMaster(User user) throws WsException {
        Subscription subscription = null;
        Connection connection = null;
        try {
            String url = Urls.Builder.from(Urls.CONVERT_SUBSCRIPTION).appendParam("source", "AND").build();
            // Same request shape as getLastExpiredSubscription, but with the conversion address
            // and the Connection(url, 2) form. The response is a single subscription object.
            connection = new Connection(url, 2);
            WsUtils.getInstance().setBasicAuth(connection, user);
            connection.setHeader("Content-Type", "application/json");
            connection.open();
            int responseStatus = connection.getStatusCode();
            InputStream inputStream = connection.getInputStream();
            Logging.info("Codice di stato (convertSlaveSubscriptionIntoMaster): " + responseStatus);
            if (responseStatus == HttpURLConnection.HTTP_OK) {
                // Leggiamo l'abbonamento
                Logging.verbose("postUserSubscription OK");
                JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
                try {
                    subscription = readSubscription(reader);
                } finally {
                    try {
                        reader.close();
                    } catch (Exception e) {
                    }
                }
            } else {
                WsException we = WsUtils.getInstance().readError(inputStream);
                we.setStatusCode(responseStatus);
                throw we;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null)
                connection.close();
        }
        return subscription;
    }

    /**
     * Scrive lo scontrino sullo stream specificato in formato JSON.
     * 
     * @param failedTransaction contiene i dati dell'abbonamento: codice dell'ordine e scontrino
     * @param writer stream su cui scrivere le informazioni
     */
    private void writeReceipt(FailedTransaction failedTransaction, JsonWriter writer) throws IOException {
        // Four keys taken from the failed transaction. The order id is sent under the name "code".
        // Null values become JSON nulls.
        writer.beginObject();
        writer.name("receipt").value(failedTransaction.getReceipt());
        writer.name("code").value(failedTransaction.getOrderId());
        writer.name("inAppItemCode").value(failedTransaction.getInAppItemCode());
        writer.name("developerPayload").value(failedTransaction.getDeveloperPayload());
        writer.endObject();
        writer.flush();
    }
    
    /**
     * Legge la lista di utenti.
     * 
     * @param pageNumber numero della pagina, di cui ottenere gli utenti
     * @param elementsPerPage elementi per pagina (l'ultima pagina pu&ograve; avere meno elementi di quanto indicato)
     * @param trainerCode codice trainer
     * @param currentUser utente che sta facendo la ricerca
     * @param searchText testo da ricercare nei nomi e cognomi; &egrave; la parola chiave
     * @return lista
     * @throws WsException
     */
    Page<User> getUserPublicList(long pageNumber, int elementsPerPage, int trainerCode, User currentUser, String searchText) throws WsException {
        Page<User> page = null;
        Connection connection = null;
        try {
            // page, elementsPerPage and trainer are always appended. The text filter is added only
            // when searchText is non-empty. For example, page 2 with 20 elements and trainer 5 and
            // no search text adds exactly those three parameters.
            Urls.Builder builder = Urls.Builder.from(Urls.USERS_PUBLIC_LIST)
                    .appendParam("page", pageNumber)
                    .appendParam("elementsPerPage", elementsPerPage)
                    .appendParam("trainer", trainerCode);
            if (!TextUtils.isEmpty(searchText))
                 builder.appendParam("text", searchText);
            String url = builder.build();
            connection = new Connection(url);
            WsUtils.getInstance().setBasicAuth(connection, currentUser);
            connection.open();
            int responseStatus = connection.getStatusCode();
            InputStream inputStream = connection.getInputStream();
            Logging.debug("Codice di stato (getUserPublicList): " + responseStatus);
            if (responseStatus == HttpURLConnection.HTTP_OK) {
                JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
                // Parsed with readUserPage. A non-200 status leaves page null, because the error
                // body is read and then discarded rather than thrown.
                page = readUserPage(reader);
            } else {
                // L'errore viene letto ma non rilanciato
                WsUtils.getInstance().readError(inputStream);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null)
                connection.close();
        }
        return page;
    }

    /**
     * Legge una pagina di utenti dal reader specificato.
     * 
     * @param reader reader
     * @return pagina di utenti
     * @throws IOException
     */
    private Page<User> readUserPage(JsonReader reader) throws IOException {
        // Same envelope keys as readTransactionPage, matched with a string switch. Unknown keys go
        // to default and are skipped.
        Page<User> page = new Page<>();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
            case "totalPages":
                page.setTotalPages(reader.nextLong());
                break;
            case "elementsPerPage":
                page.setElementsPerPage(reader.nextInt());
                break;
            case "totalElements":
                page.setTotalElements(reader.nextLong());
                break;
            case "currentPage":
                page.setCurrentPage(reader.nextLong());
                break;
            case "records":
                page.setRecords(readUsers(reader));
                break;
            default:
                reader.skipValue();
                break;
            }
        }
        reader.endObject();
        
        return page;
    }

    /**
     * Each record is parsed by readUser, so these users carry only what the response holds. The
     * password is never set, and the username comes from each record's email field.
     */
    private List<User> readUsers(JsonReader reader) throws IOException {
        List<User> users = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            User user = readUser(reader);
            users.add(user);
        }
        reader.endArray();
        return users;
    }
    
    /**
     * Scrive sul web service il token per le notifiche.
     * 
     * @param registrationId ID di registrazione
     * @param user utente di cui prendere le informazioni
     * @throws WsException
     */
    void postPushToken(String registrationId, User user) throws WsException {
        Connection connection = null;
        try {
            connection = new Connection(Urls.NOTIFICATION_REGISTER, Connection.Method.POST);
            WsUtils.getInstance().setBasicAuth(connection, user);
            connection.setHeader("Content-Type", "application/json");
            connection.open();
            OutputStream outputStream = connection.getOutputStream();
            // writer is declared outside the inner try so the finally block can close it. The null
            // check covers a failure while constructing it, in which case there is nothing to
            // close.
            JsonWriter writer = null;
            try {
                writer = new JsonWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                writePushToken(registrationId, user, writer);
            } finally {
                try {
                    if (writer != null)
                        writer.close();
                } catch (Exception e) {
                }
            }

            // Vediamo il risultato
            int responseStatus = connection.getStatusCode();
            InputStream inputStream = connection.getInputStream();
            Logging.debug("Codice di stato (postPushToken): " + responseStatus);
            // Success here is 204 only. Any other status, including 200, has its error body read
            // and discarded, and the method returns normally, while an IOException becomes
            // WsException(0).
            if (responseStatus != HttpURLConnection.HTTP_NO_CONTENT) {
                // L'errore viene letto ma non rilanciato
                WsUtils.getInstance().readError(inputStream);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new WsException(0);
        } finally {
            if (connection != null)
                connection.close();
        }
    }

    /**
     * Fixed platform value "ANDROID" plus the token. There is no flush here, and the text reaches
     * the stream when postPushToken closes the writer.
     */
    private void writePushToken(String registrationId, User user, JsonWriter writer) throws IOException {
        writer.beginObject();
        writer.name("platform").value("ANDROID");
        writer.name("token").value(registrationId);
        writer.endObject();
    }
    
}
