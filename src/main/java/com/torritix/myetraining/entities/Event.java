/*
 * Collects one user event with its key/value lists and builds it through Builder. Builder fills
 * one Event in place: withType, withAttribute and withMetric each change that event and return the
 * builder for chaining. build stamps both date fields from a single Date before returning the
 * event.
 */
package com.torritix.myetraining.entities;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Something the user did, kept until it is sent to the web service: a type, the moment it
 * happened, text attributes and numeric metrics.
 */
public class Event {

	private long id;
	private String objectId;
	private String type;
	private long date;
	private String localDate;
	private long userId;
	private long userWsId;
	/**
	 * Starts empty so the builder can add to it directly. setAttributes and setMetrics store the
	 * given list itself rather than a copy, so later additions go into the caller's list.
	 */
	private List<EventAttribute> attributes = new ArrayList<EventAttribute>();
	private List<EventMetric> metrics = new ArrayList<EventMetric>();

	public Event() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Epoch milliseconds.
	 */
	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	/**
	 * The same moment written in the device's own time zone, without zone.
	 */
	public String getLocalDate() {
		return localDate;
	}

	public void setLocalDate(String localDate) {
		this.localDate = localDate;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public long getUserWsId() {
		return userWsId;
	}

	public void setUserWsId(long userWsId) {
		this.userWsId = userWsId;
	}

	public List<EventAttribute> getAttributes() {
		return attributes;
	}

	public void setAttributes(List<EventAttribute> attributes) {
		this.attributes = attributes;
	}

	public List<EventMetric> getMetrics() {
		return metrics;
	}

	public void setMetrics(List<EventMetric> metrics) {
		this.metrics = metrics;
	}

	public static class EventAttribute {
		private String key;
		private String value;

		public EventAttribute() {
		}

		public EventAttribute(String key, String value) {
			this.key = key;
			this.value = value;
		}

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}
	}

	public static class EventMetric {
		private String key;
		private double value;

		public EventMetric() {
		}

		public EventMetric(String key, double value) {
			this.key = key;
			this.value = value;
		}

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public double getValue() {
			return value;
		}

		public void setValue(double value) {
			this.value = value;
		}
	}

	/**
	 * Makes an event dated now.
	 */
	public static class Builder {
		/**
		 * Each builder owns one event, and build returns that same instance. Calling build twice
		 * returns the same object with its dates reset, and with-calls made after build change the
		 * event already returned.
		 */
		private final Event event = new Event();

		private Builder() {
		}

		public static Builder builder() {
			return new Builder();
		}

		public Builder withType(String type) {
			event.setType(type);
			return this;
		}

		/**
		 * Keys are not checked for duplicates: adding the same key twice keeps both entries, in
		 * order.
		 */
		public Builder withAttribute(String key, String value) {
			event.getAttributes().add(new EventAttribute(key, value));
			return this;
		}

		public Builder withMetric(String key, double value) {
			event.getMetrics().add(new EventMetric(key, value));
			return this;
		}

		public Event build() {
			// One Date feeds both fields, so the epoch value and the local text describe the same
			// instant, down to the second.
			Date now = new Date();
			event.setDate(now.getTime());
			// Builds a new formatter on each call, in the device's default time zone; Locale.US
			// keeps the digits ASCII whatever the device language. A local time of 2:05:09 pm
			// prints as 14:05:09 after the T, with no milliseconds or zone.
			event.setLocalDate(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(now));
			return event;
		}
	}
}
