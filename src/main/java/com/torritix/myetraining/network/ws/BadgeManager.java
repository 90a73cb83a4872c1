/*
 * Fetches badge data from the web service over authenticated HTTP, turns the JSON replies into
 * Badge objects or badge id lists, and reports a badge as won. Each of the three network methods
 * runs the same steps on a Connection: build it for a URL, add basic auth from the User, open it,
 * check the status, then either use the reply or throw a WsException built from the reply body.
 * The finally block disconnects on every exit.
 */
package com.torritix.myetraining.network.ws;

import android.util.JsonReader;

import com.torritix.myetraining.entities.Badge;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.utils.Logging;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

class BadgeManager {

	BadgeManager() {}

	/**
	 * An IOException is thrown as WsException with code 0. A non-200 response is thrown as
	 * WsException carrying the status code.
	 */
	List<Badge> getBadges(User user) throws WsException {
		
		Connection connection = null;
		List<Badge> badges = null;
		try {
			connection = new Connection(Urls.BADGE_LIST);
			WsUtils.getInstance().setBasicAuth(connection, user);
			connection.open();
			
			int statusCode = connection.getStatusCode();
			// Any status but 200 is an error: the body, which Connection serves from the error
			// stream for such codes, becomes a WsException tagged with the HTTP status.
			if(statusCode != HttpURLConnection.HTTP_OK) {
				WsException wse = WsUtils.getInstance().readError(connection.
						getInputStream());
				wse.setStatusCode(statusCode);
				throw wse;
			}
			
			JsonReader reader = new JsonReader(
					new InputStreamReader(connection.getInputStream(), "UTF-8"));
			
			badges = readBadges(reader);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			// Code 0 marks an I/O or JSON read failure rather than an HTTP status, since real
			// statuses are never 0.
			throw new WsException(0);
		} finally {
			if (connection != null)
				connection.close();
		}
		return badges;
	}

	/**
	 * Expects a top-level JSON array of badge objects; an empty array yields an empty list, not
	 * null.
	 */
	private List<Badge> readBadges(JsonReader reader) throws IOException {
		List<Badge> badges = new ArrayList<Badge>();
		
		reader.beginArray();
		while (reader.hasNext()) {
			badges.add(readBadge(reader));
		}
		reader.endArray();
		
		return badges;
	}

	/**
	 * Unknown keys are skipped with skipValue so extra server fields don't break parsing, and
	 * absent keys leave the field as the Badge constructor set it; the server's id key maps to
	 * wsId.
	 */
	private Badge readBadge(JsonReader reader) throws IOException {
		Badge badge = new Badge();
		
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if ("description".equals(name)) {
				badge.setDescription(reader.nextString());
			} else if (name.equals("iconUrl")) {
				badge.setIconUrl(reader.nextString());
			} else if (name.equals("name")) {
				badge.setName(reader.nextString());
			} else if (name.equals("threshold")) {
				badge.setThreshold(reader.nextInt());
			} else if (name.equals("type")) {
				badge.setType(reader.nextInt());
			} else if (name.equals("id")) {
				badge.setWsId(reader.nextLong());
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		
		return badge;
	}
	
	/**
	 * Same contract as getBadges: WsException with code 0 on IOException, WsException on a non-200
	 * status.
	 */
	List<Long> getWonBadgesIds(User user) throws WsException {
		
		Connection connection = null;
		List<Long> wonBadgesIds = null;
		try {
			connection = new Connection(Urls.WON_BADGE_LIST);
			WsUtils.getInstance().setBasicAuth(connection, user);
			connection.open();
			
			int statusCode = connection.getStatusCode();
			Logging.verbose("Ottenuto codice di stato (getWonBadgesIds): " + statusCode);
			// One stream serves both outcomes, because Connection returns the error stream for
			// non-200 codes and the normal body for 200.
			InputStream errorStream = connection.getInputStream();
			if (statusCode != HttpURLConnection.HTTP_OK) {
				WsException wse = WsUtils.getInstance().readError(errorStream);
				wse.setStatusCode(statusCode);
				throw wse;
			}
			
			
			JsonReader reader = new JsonReader(
					new InputStreamReader(errorStream, "UTF-8"));

			// The inner finally closes the reader even when parsing fails, and swallows any
			// exception from close so it cannot hide the parse result or the original IOException.
			try {
				wonBadgesIds = readWonBadgesIds(reader);
			} finally {
				try {
					reader.close();
				} catch (Exception ignore) {}
			}
			
			
		} catch (IOException ioe) {
			ioe.printStackTrace();
			throw new WsException(0);
		} finally {
			if (connection != null)
				connection.close();
		}
		return wonBadgesIds;
	}

	/**
	 * Keeps only each object's badgeId. It is read as a string, which JsonReader also allows for a
	 * JSON number, then parsed, so "42" or 42 gives 42L, while "x" is dropped silently instead of
	 * failing the whole list.
	 */
	private List<Long> readWonBadgesIds(JsonReader reader) throws IOException {
		List<Long> wonBadgesIds = new ArrayList<Long>();
		
		reader.beginArray();
		while (reader.hasNext()) {
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if ("badgeId".equals(name)) {
					String tmp = reader.nextString();
					try {
						wonBadgesIds.add(Long.valueOf(tmp));
					} catch (NumberFormatException ignore) {}
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
		}
		reader.endArray();
		
		return wonBadgesIds;
	}
	
	void postWinBadge(long badgeId, User user) throws WsException {

		String path = String.format(Urls.WIN_BADGE, Long.valueOf(badgeId));
		
		Connection connection = null;
		try {
			connection = new Connection(path, Connection.Method.POST);
			WsUtils.getInstance().setBasicAuth(connection, user);
			connection.open();
			
			int statusCode = connection.getStatusCode();
			Logging.debug("Codice di stato (postWinBadge): " + statusCode);
			InputStream errorStream = connection.getInputStream();
			// 204 and 409 both count as success and return without reading the body; any other
			// status, even 200, becomes a WsException.
			if(statusCode == HttpURLConnection.HTTP_NO_CONTENT
					|| statusCode == HttpURLConnection.HTTP_CONFLICT) {
				return;
			}
			
			WsException wse = WsUtils.getInstance().readError(errorStream);
			wse.setStatusCode(statusCode);
			throw wse;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			throw new WsException(0);
		} finally {
			if (connection != null)
				connection.close();
		}
	}
}
