/*
 * Posts a single event to the web service as JSON. The event type chooses both the endpoint and
 * the serializer: SESSION_EVENT goes to SESSION_EVENTS through writeSessionEvent, anything else to
 * EVENTS through writeEvent. The status code is logged, any status outside 200 to 299 is turned
 * into a WsException read from the response, and an I/O error becomes WsException(0).
 */
package com.torritix.myetraining.network.ws;

import android.util.JsonWriter;

import com.torritix.myetraining.entities.Event;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.utils.Logging;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class EventManager {
	
	void postEvent(Event event, User user) throws WsException {
		Connection con = null;
		try {
			String url = Urls.EVENTS;
			// getType() must not be null, since equals is called on it; the same test is repeated
			// when choosing the writer, so the URL and the body format always match.
			if (event.getType().equals("SESSION_EVENT")) {
				url = Urls.SESSION_EVENTS;
			}
			con = new Connection(url, Connection.Method.POST);
			
			WsUtils utils = WsUtils.getInstance();
			utils.setBasicAuth(con, user);
			
			con.setHeader("Content-Type", "application/json");
			con.open();
			
			OutputStream os = con.getOutputStream();
			JsonWriter jsonWriter = new JsonWriter(new OutputStreamWriter(os, "UTF-8"));
			try {
                if (event.getType().equals("SESSION_EVENT")) {
                    writeSessionEvent(event, jsonWriter);
                } else {
                    writeEvent(event, jsonWriter);
                }
			} finally {
				try {
					jsonWriter.close();
				} catch (IOException ex) { }
			}
			
			int status = con.getStatusCode();
			Logging.debug("Codice di stato (postEvent): " + status);
			
			// Any 2xx status is success here, so 201 passes, whereas the Elite Gruppo calls accept
			// only 200 and 204.
			if (status < 200 || status >= 300) {
				InputStream is = con.getInputStream();
				WsException ex = utils.readError(is);
				ex.setStatusCode(status);
				throw ex;
			}
			
		} catch (IOException ex) {
			ex.printStackTrace();
			throw new WsException(0);
		} finally {
			if (con != null) {
				con.close();
			}
		}
	}
	
	private void writeEvent(Event event, JsonWriter jsonWriter) throws IOException {
		jsonWriter.beginObject();
		
		jsonWriter.name("type").value(event.getType());
		// Integer division drops the remainder, so a date of 1999 is sent as 1.
		jsonWriter.name("date").value(event.getDate() / 1000L);
		jsonWriter.name("localDate").value(event.getLocalDate());
		jsonWriter.name("userId").value(event.getUserWsId());
		jsonWriter.name("attributes").beginArray();
		if (event.getAttributes() != null) {
			for (Event.EventAttribute a : event.getAttributes()) {
				jsonWriter.beginObject();
				jsonWriter.name("key").value(a.getKey());
				jsonWriter.name("value").value(a.getValue());
				jsonWriter.endObject();
			}
		}
		jsonWriter.endArray();
		
		jsonWriter.name("metrics").beginArray();
		if (event.getMetrics() != null) {
			for (Event.EventMetric m : event.getMetrics()) {
				jsonWriter.beginObject();
				jsonWriter.name("key").value(m.getKey());
				jsonWriter.name("value").value(m.getValue());
				jsonWriter.endObject();
			}
		}
		jsonWriter.endArray();
		
		jsonWriter.endObject();
	}

    /**
     * Sends a flat object instead of key/value arrays: only the platform, osVersion and
     * applicationVersion attributes (written as platform, version and appVersion) and the seconds
     * metric are kept, every other entry is dropped, and type, date and userId are not sent. A
     * missing attribute or metric simply leaves its key out.
     */
    private void writeSessionEvent(Event event, JsonWriter jsonWriter) throws IOException {
        jsonWriter.beginObject();

        jsonWriter.name("localDate").value(event.getLocalDate());
        if (event.getAttributes() != null) {
            for (Event.EventAttribute a : event.getAttributes()) {
                // platform
                if ("platform".equals(a.getKey())) {
                    jsonWriter.name("platform").value(a.getValue());
                }
                // version
                if ("osVersion".equals(a.getKey())) {
                    jsonWriter.name("version").value(a.getValue());
                }
                // app version
                if ("applicationVersion".equals(a.getKey())) {
                    jsonWriter.name("appVersion").value(a.getValue());
                }
            }
        }
        if (event.getMetrics() != null) {
            for (Event.EventMetric m : event.getMetrics()) {
                // seconds
                if ("seconds".equals(m.getKey())) {
                    jsonWriter.name("seconds").value(m.getValue());
                }
            }
        }

        jsonWriter.endObject();
    }	
}
