/*
 * Wraps one HttpURLConnection for a single web-service call. The constructor sets the URL, method,
 * timeouts and a fixed RV-Source header; callers then add any headers, call open, read the status
 * and body, and close. Reading the body picks the normal or error stream from the response code,
 * so callers handle one stream either way.
 */
package com.torritix.myetraining.network.ws;

import com.torritix.myetraining.utils.Logging;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class Connection implements Closeable {

	/**
	 * Integer codes for the constructor's method argument; any other value is treated as GET.
	 */
	static class Method {
		
		static final int DELETE = 0;
		static final int GET = 1;
		static final int POST = 2;
		static final int PUT = 3;
		
		private Method() {}
	}
	
	/**
	 * Milliseconds for both connect and read, so 600000 means ten minutes each.
	 */
	private static final int CONNECTION_TIMEOUT = 600000;
	
	private final HttpURLConnection connection;
	
	Connection(String url) throws IOException {
		this(url, Method.GET);
	}
	
	Connection(String url, int method) throws IOException {
		URL urlObject = null;
		HttpURLConnection connection = null;
		try {
			urlObject = new URL(url);
			connection = (HttpURLConnection) urlObject.openConnection();
			connection.setConnectTimeout(CONNECTION_TIMEOUT);
			connection.setReadTimeout(CONNECTION_TIMEOUT);
			
			
			// Only used in the log line; the PUT case keeps this starting value, the other cases
			// overwrite it.
			String msg = "PUT";
			switch (method) {
			case Method.DELETE:
				connection.setRequestMethod("DELETE");
				msg = "DELETE";
				break;
			case Method.POST:
				connection.setRequestMethod("POST");
				// Output is enabled only for POST and PUT, and getOutputStream refuses any
				// connection without it.
				connection.setDoOutput(true);
				msg = "POST";
				break;
			case Method.PUT:
				connection.setRequestMethod("PUT");
				connection.setDoOutput(true);
				break;
			case Method.GET:
			default:
				msg = "GET";
			}
			connection.setDoInput(true);
			connection.addRequestProperty("RV-Source", "ANDROID");
			Logging.verbose(msg + " " + url);
		} finally {
			this.connection = connection;
		}
	}
	
	@Override
	public void close() {
		if (connection != null)
			connection.disconnect();
	}

	InputStream getInputStream() throws IOException {
		InputStream inputStream;
		
		// A non-200 body is only on the error stream, so this switch lets callers read error
		// details like a normal body.
		if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
			inputStream = connection.getInputStream();
		} else {
			inputStream = connection.getErrorStream();
		}

		return new BufferedInputStream(inputStream);
	}

	OutputStream getOutputStream() throws IOException {
		if(!connection.getDoOutput())
			throw new IOException("Impossibile scrivere su questa connessione!");
		return new BufferedOutputStream(connection.getOutputStream());
	}
	
	int getStatusCode() throws IOException {
		return connection.getResponseCode();
	}

	void open() throws IOException {
		if(connection != null) connection.connect();
	}

	/**
	 * Request properties must be set before open; a late call throws inside HttpURLConnection, is
	 * only printed here, and the header is not sent.
	 */
	void setHeader(String name, String value) {
		try {
			connection.setRequestProperty(name, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	String getResponseHeader(String name) {
		return connection.getHeaderField(name);
	}
}
