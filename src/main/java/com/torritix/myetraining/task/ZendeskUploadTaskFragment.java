/*
 * Runs a two-stage help-desk submission in a retained fragment with no UI, off the UI thread.
 * First each attachment file is POSTed in turn to an uploads endpoint and the returned tokens are
 * collected. Then one JSON request carrying subject, message, tokens and optional requester is
 * POSTed to a requests endpoint. execute copies the form fields from a Bundle, clears the token
 * list, and starts UploadAttachmentsTask, or goes straight to the request stage when there are no
 * attachments. Each task holds the fragment weakly and hands its result back on the main thread
 * through onAttachmentsUploaded and onRequestUploaded, which report to Callbacks. The token list
 * is the state both stages share, and its own monitor guards it.
 */
package com.torritix.myetraining.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonWriter;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.network.ws.WsUtils;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.Logging;
import com.google.api.client.util.IOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ZendeskUploadTaskFragment extends Fragment implements Task {

    private static final KeyCreator KEY_CREATOR = KeyCreator.forClass(ZendeskUploadTaskFragment.class);
    public static final String TAG = KEY_CREATOR.tag("TAG");

    /**
     * Shared by both endpoints; it goes through WsUtils.external before each API path is appended.
     */
    private static final String BASE_URL = "https://helpdesk.example";

    /**
     * Set in onAttach and possibly never set, so every use is null-checked.
     */
    private Callbacks callbacks;
    private UploadAttachmentsTask attachmentsTask;
    private CreateRequestTask requestTask;
    /**
     * Written on the upload task's background thread and read by writeRequest on the request
     * task's thread; being final lets the same object serve as the lock.
     */
    private final List<String> uploadTokens = new ArrayList<>();

    /**
     * Snapshot taken in execute; writeRequest reads these later on a background thread.
     */
    private String email;
    private String name;
    private String surname;
    private String subject;
    private String message;

    /**
     * The arguments stay empty; all inputs arrive through execute instead.
     */
    public static ZendeskUploadTaskFragment newInstance() {
        Bundle args = new Bundle();
        ZendeskUploadTaskFragment fragment = new ZendeskUploadTaskFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining keeps the running tasks and collected tokens alive across activity recreation,
        // so the tasks' weak references still resolve.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Callbacks) {
            callbacks = (Callbacks) context;
        }
        // Checked after the activity, so a parent fragment that implements Callbacks takes
        // precedence over an activity that also does.
        if (getParentFragment() instanceof Callbacks) {
            callbacks = (Callbacks) getParentFragment();
        }
    }

    @Override
    public void execute(Bundle bundle) {
        // Stops any earlier run first so two upload sequences do not feed the same token list at
        // once.
        cancel();
        if (callbacks != null) {
            callbacks.onZendeskUploadStarted();
        }
        ArrayList<String> attachmentPaths = bundle.getStringArrayList(Arguments.ATTACHMENT_PATHS);
        email = bundle.getString(Arguments.EMAIL);
        name = bundle.getString(Arguments.NAME);
        surname = bundle.getString(Arguments.SURNAME);
        subject = bundle.getString(Arguments.SUBJECT);
        message = bundle.getString(Arguments.MESSAGE);

        // Tokens from an earlier run must not be attached to this run's request. The lock is the
        // one a cancelled upload task checks under before adding a token.
        synchronized (uploadTokens) {
            uploadTokens.clear();
        }

        // A null or empty list skips the upload stage; passing true starts the request directly
        // with no uploads array.
        if (attachmentPaths == null || attachmentPaths.isEmpty()) {
            onAttachmentsUploaded(true);
        } else {
            attachmentsTask = new UploadAttachmentsTask(this);
            attachmentsTask.execute(attachmentPaths.toArray(new String[0]));
        }
    }

    @Override
    public void cancel() {
        // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so after this neither
        // stage reports an end to Callbacks.
        if (attachmentsTask != null) {
            attachmentsTask.cancel(true);
        }
        if (requestTask != null) {
            requestTask.cancel(true);
        }
    }

    @Override
    public boolean isPending() {
        // A task stays pending until its status reaches FINISHED, which happens after
        // onPostExecute or onCancelled.
        return (attachmentsTask != null && attachmentsTask.getStatus() != AsyncTask.Status.FINISHED) ||
                (requestTask != null && requestTask.getStatus() != AsyncTask.Status.FINISHED);
    }

    /**
     * False means the upload stage produced no token at all; it ends the run with a null request
     * id and no request is sent.
     */
    private void onAttachmentsUploaded(boolean success) {
        if (!success) {
            if (callbacks != null) {
                callbacks.onZendeskuploadEnded(false, null);
            }
        } else {
            // The request task reads the fields and tokens collected so far, so it must start only
            // after the upload stage has finished.
            requestTask = new CreateRequestTask(this);
            requestTask.execute(new Void[0]);
        }
    }

    private void onRequestUploaded(boolean success, String requestId) {
        // requestId can be null even when success is true, if the response body had no request.id.
        if (callbacks != null) {
            callbacks.onZendeskuploadEnded(success, requestId);
        }
    }

    public interface Callbacks {
        void onZendeskUploadStarted();
        void onZendeskuploadEnded(boolean success, String requestId);
    }

    public static class Arguments {

        private Arguments() {
        }

        public static String ATTACHMENT_PATHS = KEY_CREATOR.argument("ATTACHMENT_PATHS");
        public static String EMAIL = KEY_CREATOR.argument("EMAIL");
        public static String NAME = KEY_CREATOR.argument("NAME");
        public static String SURNAME = KEY_CREATOR.argument("SURNAME");
        public static String SUBJECT = KEY_CREATOR.argument("SUBJECT");
        public static String MESSAGE = KEY_CREATOR.argument("MESSAGE");
    }

    /**
     * Sends the request and keeps the id parsed from the response for onPostExecute to pass back.
     */
    static class CreateRequestTask extends AsyncTask<Void, Void, Boolean> {

        private final WeakReference<ZendeskUploadTaskFragment> ref;

        private String requestId;

        public CreateRequestTask(ZendeskUploadTaskFragment fragment) {
            ref = new WeakReference<>(fragment);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            ZendeskUploadTaskFragment fragment = ref.get();
            // The fragment has been collected; onPostExecute will also find no fragment, so
            // nothing is reported.
            if (fragment == null) {
                return false;
            }
            boolean success = false;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(WsUtils.getInstance().external(BASE_URL) + "/api/v2/requests.json");
                Logging.debug("URL: " + url.toString());
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.addRequestProperty("Content-Type", "application/json");
                connection.connect();
                JsonWriter jsonWriter = null;
                try {
                    // Closing the writer in finally flushes the buffered JSON to the connection
                    // before getResponseCode reads the reply; a write error is only logged, and
                    // the status code still decides success.
                    jsonWriter = new JsonWriter(new BufferedWriter(new OutputStreamWriter(connection.getOutputStream())));
                    writeRequest(fragment, jsonWriter);
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (jsonWriter != null) {
                        try {
                            jsonWriter.close();
                        } catch (Exception ex) {
                            // ignore
                        }
                    }
                }
                int statusCode = connection.getResponseCode();
                Logging.debug("Got status " + statusCode + " from requests API");
                // Any 2xx counts as success: 201 gives true, while 302 or 422 give false, because
                // HTTP_MULT_CHOICE is 300.
                success = statusCode >= HttpURLConnection.HTTP_OK && statusCode < HttpURLConnection.HTTP_MULT_CHOICE;
                InputStream stream = null;
                JsonReader jsonReader = null;
                try {
                    try {
                        // For error statuses, HttpURLConnection throws from getInputStream, so the
                        // body is then read from getErrorStream instead.
                        stream = connection.getInputStream();
                    } catch (Exception ex) {
                        // ignore
                    }
                    if (stream == null) {
                        try {
                            stream = connection.getErrorStream();
                        } catch (Exception ex) {
                            // ignore
                        }
                    }
                    // Only request.id is taken and all other keys are skipped; the id is read as
                    // an int and turned into text, so 35436 becomes "35436". A parse failure is
                    // logged and leaves success as the status code set it.
                    jsonReader = new JsonReader(new InputStreamReader(stream));
                    jsonReader.beginObject();
                    while (jsonReader.hasNext()) {
                        String name = jsonReader.nextName();
                        if ("request".equals(name)) {
                            jsonReader.beginObject();
                            while (jsonReader.hasNext()) {
                                String name2 = jsonReader.nextName();
                                if ("id".equals(name2)) {
                                    requestId = "" + jsonReader.nextInt();
                                } else {
                                    jsonReader.skipValue();
                                }
                            }
                            jsonReader.endObject();
                        } else {
                            jsonReader.skipValue();
                        }
                    }
                    jsonReader.endObject();
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (jsonReader != null) {
                        try {
                            jsonReader.close();
                        } catch (Exception ex) {
                            // ignore
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (connection != null) {
                    try {
                        connection.disconnect();
                    } catch (Exception ex) {
                        // ignore
                    }
                }
            }
            return success;
        }

        /**
         * Writes
         * {"request":{"subject","comment":{"body","uploads":[...]},"requester":{"email","name"}}};
         * uploads appears only when tokens exist, and requester appears only with a non-empty
         * email.
         */
        private void writeRequest(ZendeskUploadTaskFragment fragment, JsonWriter writer) throws IOException {
            writer.beginObject();
            // request object
            writer.name("request").beginObject();
            // subject
            writer.name("subject").value(fragment.subject);
            // comment object
            writer.name("comment").beginObject();

            // body
            writer.name("body").value(fragment.message);

            if (!fragment.uploadTokens.isEmpty()) {
                writer.name("uploads").beginArray();
                for (String token : fragment.uploadTokens) {
                    writer.value(token);
                }
                writer.endArray();
            }
            // Closes the comment object, so requester becomes a sibling of comment inside request.
            writer.endObject();
            if (!TextUtils.isEmpty(fragment.email)) {
                writer.name("requester").beginObject();
                writer.name("email").value(fragment.email);
                if (!TextUtils.isEmpty(fragment.name) || !TextUtils.isEmpty(fragment.surname)) {
                    // Joined with one space, so "Ana" and "Silva" give "Ana Silva".
                    writer.name("name").value(fragment.name + " " + fragment.surname);
                }
                writer.endObject();
            }
            writer.endObject();
            writer.endObject();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            ZendeskUploadTaskFragment fragment = ref.get();
            if (fragment != null) {
                // A null Boolean is treated as failure.
                fragment.onRequestUploaded(success != null ? success : false, requestId);
            }
        }
    }

    /**
     * Uploads the given files one after another and stores each returned token in the fragment's
     * list; its result says whether at least one token arrived.
     */
    static class UploadAttachmentsTask extends AsyncTask<String, Void, Boolean> {

        private final WeakReference<ZendeskUploadTaskFragment> ref;

        public UploadAttachmentsTask(ZendeskUploadTaskFragment fragment) {
            ref = new WeakReference<>(fragment);
        }

        @Override
        protected Boolean doInBackground(String... attachmentPaths) {
            ZendeskUploadTaskFragment fragment = ref.get();
            if (fragment == null) {
                return false;
            }
            String[] paths = new String[attachmentPaths.length];
            for (int i = 0; i < attachmentPaths.length; i++) {
                paths[i] = attachmentPaths[i];
            }
            // Uploads run one file at a time, each step calling the next.
            uploadRec(paths, 0);

            // One token is enough: of three files, if only one upload returns a token, the result
            // is true and the request carries that single token.
            return !fragment.uploadTokens.isEmpty();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            ZendeskUploadTaskFragment fragment = ref.get();
            if (fragment != null) {
                // Fragment collected means no report at all; otherwise the result decides whether
                // the request stage starts.
                fragment.onAttachmentsUploaded(success != null ? success : false);
            }
        }

        /**
         * Handles paths[index] and then calls itself with index + 1 until index reaches
         * paths.length, so the stack depth grows with the number of files.
         */
        private void uploadRec(String[] paths, int index) {
            // Checked on every step, so the remaining files are skipped once the fragment has been
            // collected or the task cancelled.
            ZendeskUploadTaskFragment fragment = ref.get();
            if (fragment == null || isCancelled()) {
                return;
            }
            if (index >= 0 && index < paths.length) {
                String attachmentPath = paths[index];
                File file = new File(attachmentPath);

                HttpURLConnection connection = null;
                try {
                    // Only the last path segment is sent as the filename, so "/sdcard/log.txt" is
                    // sent as "log.txt".
                    URL url = new URL(WsUtils.getInstance().external(BASE_URL) + "/api/v2/uploads.json?filename=" + file.getName());
                    Logging.debug("URL: " + url.toString());
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    // The file's raw bytes form the body; the server's JSON reply carries the
                    // token.
                    connection.addRequestProperty("Content-Type", "application/binary");
                    connection.connect();
                    BufferedOutputStream stream = null;
                    try {
                        stream = new BufferedOutputStream(connection.getOutputStream());
                        // The true argument makes IOUtils.copy close the file input stream once
                        // copying ends.
                        IOUtils.copy(new BufferedInputStream(new FileInputStream(file)), stream, true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (Exception ex) {
                                // ignore
                            }
                        }
                    }
                    // The status is only logged; whether this file counts depends on a token being
                    // present in the reply.
                    int statusCode = connection.getResponseCode();
                    Logging.debug("Got status " + statusCode + " from uploads API");
                    InputStream stream2 = null;
                    JsonReader jsonReader = null;
                    String token = null;
                    try {
                        try {
                            stream2 = connection.getInputStream();
                        } catch (Exception ex) {
                            // ignore
                        }
                        if (stream2 == null) {
                            stream2 = connection.getErrorStream();
                        }
                        jsonReader = new JsonReader(new BufferedReader(new InputStreamReader(stream2)));
                        jsonReader.beginObject();
                        while (jsonReader.hasNext()) {
                            String name = jsonReader.nextName();
                            // Only upload.token is read; every other key at either level is
                            // skipped.
                            if ("upload".equals(name)) {
                                jsonReader.beginObject();
                                while (jsonReader.hasNext()) {
                                    String name2 = jsonReader.nextName();
                                    if ("token".equals(name2)) {
                                        token = jsonReader.nextString();
                                    } else {
                                        jsonReader.skipValue();
                                    }
                                }
                                jsonReader.endObject();
                            } else {
                                jsonReader.skipValue();
                            }
                        }
                        jsonReader.endObject();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        if (jsonReader != null) {
                            try {
                                jsonReader.close();
                            } catch (Exception ex) {
                                // ignore
                            }
                        }
                    }
                    // A missing or empty token means this file adds nothing, but the remaining
                    // files are still uploaded.
                    if (!TextUtils.isEmpty(token)) {
                        Logging.debug("Got upload token");
                        // A cancelled run's token would join the next run's request.
                        synchronized (fragment.uploadTokens) {
                            if (!isCancelled()) {
                                fragment.uploadTokens.add(token);
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (connection != null) {
                        try {
                            connection.disconnect();
                        } catch (Exception ex) {
                            // ignore
                        }
                    }
                    // continue with the next attachment
                    uploadRec(paths, index + 1);
                }
            }
        }
    }
}
