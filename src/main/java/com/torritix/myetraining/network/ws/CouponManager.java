/*
 * Sends a coupon code to the server and turns the reply into a WsFacade.CouponActivated.
 * postConsumeCoupon sets the headers, opens the connection, writes the JSON body with
 * writeCouponCode, then reads the status code. On 200 it parses the reply with
 * readCouponActivated; on any other status it reads an error from the same stream and throws it.
 */
package com.torritix.myetraining.network.ws;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.utils.Logging;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * Classe che gestisce l'attivazione dei coupon.
 */
class CouponManager {
	WsFacade.CouponActivated postConsumeCoupon(String code, User user) throws WsException {
		WsFacade.CouponActivated couponActivated = null;
		Connection connection = null;
		try {
			connection = new Connection(Urls.CONSUME_COUPON, 2);
			// user must be non-null, because its username and password are read here to build the
			// Authorization header.
			connection.setHeader("Authorization", 
					WsUtils.getInstance().getAuthorization(user.getUsername(), user.getPassword()));
			connection.setHeader("Content-Type", "application/json");
			connection.open();
			
			// The body is written and the writer closed before the response stream and status are
			// read.
			OutputStream os = connection.getOutputStream();
			JsonWriter wtr = new JsonWriter(new OutputStreamWriter(os, "UTF-8"));
			try {
				writeCouponCode(code, wtr);
				wtr.flush();
			} finally {
				try {
					wtr.close();
				} catch (Exception ex) {
				}
			}
			
			InputStream is = connection.getInputStream();
			int statusCode = connection.getStatusCode();
			Logging.debug("Codice di stato (postConsumeCoupon): " + statusCode);
			if (statusCode == 200) {
				JsonReader rdr = new JsonReader(new InputStreamReader(is, "UTF-8"));
				try {
					couponActivated = readCouponActivated(rdr);
				} finally {
					try {
						rdr.close();
					} catch (Exception ex) {
					}
				}
			} else {
				WsException ex = WsUtils.getInstance().readError(is);
				ex.setStatusCode(statusCode);
				throw ex;
			}
		} catch (IOException e) {
			// The IOException is printed and not rethrown, so the caller gets null.
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.close();
			}
		}

		return couponActivated;
	}	

	private void writeCouponCode(String code, JsonWriter wtr) throws IOException {
		wtr.beginObject();
		// Produces a body of the form {"code": "<code>"}.
		wtr.name("code").value(code);
		wtr.endObject();
	}

	
	/**
	 * A field whose value is not a string is skipped and keeps its default, so null or mistyped
	 * values don't stop parsing.
	 */
	private WsFacade.CouponActivated readCouponActivated(JsonReader rdr) throws IOException {
		WsFacade.CouponActivated couponActivated = new WsFacade.CouponActivated();
		rdr.beginObject();
		while (rdr.hasNext()) {
			String name = rdr.nextName();
			if ("code".equals(name)) {
				if (rdr.peek() == JsonToken.STRING) {
					couponActivated.setCode(rdr.nextString());
				} else {
					rdr.skipValue();
				}
			} else if ("itemName".equals(name)) {
				if (rdr.peek() == JsonToken.STRING) {
					couponActivated.setItemName(rdr.nextString());
				} else {
					rdr.skipValue();
				}
			} else if ("termDate".equals(name)) {
				if (rdr.peek() == JsonToken.STRING) {
					String dateString = rdr.nextString();
					couponActivated.setTermDate(WsUtils.getInstance().parseDate(dateString));
				} else {
					rdr.skipValue();
				}
			} else if ("type".equals(name)) {
				// Unlike the other fields, type is read without checking its token, so the value
				// must be a number.
				couponActivated.setType(rdr.nextInt());
			} else {
				// Unknown fields are skipped, so extra fields from the server don't break parsing.
				rdr.skipValue();
			}
		}
		rdr.endObject();
		return couponActivated;
	}


}
