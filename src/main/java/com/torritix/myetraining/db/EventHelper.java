/*
 * Stores events in SQLite and reads them back, each event as one row in the Events table plus
 * child rows in EventAttributes and EventMetrics linked by eventId. createEvent and updateEvent
 * write the parent row first and then the child rows, so each child row carries the event's _id.
 * getNextToUpload reads the row with the highest date, then loads its attributes and metrics with
 * separate queries. All methods share one singleton that reuses the DatabaseHelper connection, and
 * each one catches and prints any exception instead of throwing it.
 */
package com.torritix.myetraining.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torritix.myetraining.entities.Event;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper for all events saved in Sqlite.
 */
public class EventHelper {

    /**
     * Lazily created by getInstance, which is not synchronized.
     */
    private static EventHelper instance;

    /**
     * The shared DatabaseHelper instance; every read and write in this class goes through it.
     */
    private final SQLiteOpenHelper innerHelper;

    private EventHelper(Context context) {
        this.innerHelper = DatabaseHelper.getInstance(context);
    }
    /**
     * Uses the application context, so the singleton keeps no reference to the caller's activity
     * or service context.
     */
    public static EventHelper getInstance(Context context) {
        if (instance == null) {
            instance = new EventHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Writes the event row, then one EventAttributes row per attribute and one EventMetrics row
     * per metric. There is no enclosing transaction, so if an exception occurs partway, the rows
     * already inserted stay and the caller gets no signal.
     */
    public void createEvent(Event event) {
        try {
            SQLiteDatabase db = this.innerHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("objectId", event.getObjectId());
            values.put("type", event.getType());
            values.put("date", event.getDate());
            values.put("localDate", event.getLocalDate());
            values.put("userId", event.getUserId());
            values.put("userWsId", event.getUserWsId());
            // SQLiteDatabase.insert returns the new row id, or -1 if the row could not be
            // inserted.
            long id = db.insert("Events", null, values);

            // The id is stored on the event before the child rows are written, because each child
            // row takes event.getId() as its eventId.
            event.setId(id);

            // A null list is skipped; an empty list inserts nothing.
            if (event.getAttributes() != null) {
                for (Event.EventAttribute attribute : event.getAttributes()) {
                    values = new ContentValues();
                    values.put("key", attribute.getKey());
                    values.put("value", attribute.getValue());
                    values.put("eventId", event.getId());
                    db.insert("EventAttributes", null, values);
                }
            }

            if (event.getMetrics() != null) {
                for (Event.EventMetric metric : event.getMetrics()) {
                    values = new ContentValues();
                    values.put("key", metric.getKey());
                    values.put("value", metric.getValue());
                    values.put("eventId", event.getId());
                    db.insert("EventMetrics", null, values);
                }
            }

        } catch (Exception ex) {
            // Errors are only printed; the event keeps whatever id was set before the failure.
            ex.printStackTrace();
        }
    }

    /**
     * Rewrites the parent row's objectId, type, date and localDate, leaving userId and userWsId as
     * first written. Child rows are replaced rather than merged: all existing ones are deleted and
     * the current lists are inserted again.
     */
    public void updateEvent(Event event) {
        try {
            SQLiteDatabase db = this.innerHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("objectId", event.getObjectId());
            values.put("type", event.getType());
            values.put("date", event.getDate());
            values.put("localDate", event.getLocalDate());

            // Matches on event.getId(), so the event must have come from createEvent or
            // getNextToUpload; an id with no row updates nothing.
            db.update("Events", values, "_id = ?",
                    new String[]{Long.toString(event.getId())});

            // Deleting first means attributes removed from the list disappear from the table; with
            // a null list, the event ends up with no attributes.
            db.delete("EventAttributes",
                    "eventId = ?", new String[]{Long.toString(event.getId())});
            if (event.getAttributes() != null) {
                for (Event.EventAttribute attribute : event.getAttributes()) {
                    values = new ContentValues();
                    values.put("key", attribute.getKey());
                    values.put("value", attribute.getValue());
                    values.put("eventId", event.getId());
                    db.insert("EventAttributes", null, values);
                }
            }

            // The same delete-then-insert step as for attributes, applied to metrics.
            db.delete("EventMetrics",
                    "eventId = ?", new String[]{Long.toString(event.getId())});
            if (event.getMetrics() != null) {
                for (Event.EventMetric metric : event.getMetrics()) {
                    values = new ContentValues();
                    values.put("key", metric.getKey());
                    values.put("value", metric.getValue());
                    values.put("eventId", event.getId());
                    db.insert("EventMetrics", null, values);
                }
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes only the Events row with this _id; this method does not touch EventAttributes or
     * EventMetrics.
     */
    public void delete(Event event) {
        try {
            SQLiteDatabase db = this.innerHelper.getWritableDatabase();
            db.delete("Events", "_id = ?",
                    new String[]{Long.toString(event.getId())});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Gets the most recent event saved locally, with its attributes and metrics.
     */
    public Event getNextToUpload() {
        Event event = null;
        try {
            SQLiteDatabase db = this.innerHelper.getReadableDatabase();
            Cursor cursor = null;
            try {
                // Orders by date descending, so moveToFirst lands on the row with the largest
                // date; rows with equal dates come back in no set order.
                cursor = db.query("Events", null, null, null, null, null,
                        "date DESC");
                // False on an empty table, so null is returned.
                if (cursor.moveToFirst()) {
                    event = getEvent(cursor);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Attributes and metrics are loaded after the cursor is closed, through their own queries
        // keyed by the event's _id.
        if (event != null) {
            long id = event.getId();
            event.setAttributes(getAttributes(id));
            event.setMetrics(getMetrics(id));
        }

        return event;
    }

    /**
     * Maps the cursor's current row to an Event by column name; it does not move the cursor.
     */
    private static Event getEvent(Cursor cursor) {
        Event event = new Event();
        event.setId(DatabaseHelper.readLong(cursor, cursor.getColumnIndex("_id")));
        event.setObjectId(DatabaseHelper.readString(cursor, cursor.getColumnIndex("objectId")));
        event.setType(DatabaseHelper.readString(cursor, cursor.getColumnIndex("type")));
        event.setDate(DatabaseHelper.readLong(cursor, cursor.getColumnIndex("date")));
        event.setLocalDate(DatabaseHelper.readString(cursor, cursor.getColumnIndex("localDate")));
        event.setUserId(DatabaseHelper.readLong(cursor, cursor.getColumnIndex("userId")));
        event.setUserWsId(DatabaseHelper.readLong(cursor, cursor.getColumnIndex("userWsId")));
        return event;
    }

    /**
     * Returns every attribute row for the given eventId, or an empty list when there are none or
     * the query fails, never null.
     */
    private List<Event.EventAttribute> getAttributes(long eventId) {
        List<Event.EventAttribute> attributes = new ArrayList<>();
        try {
            SQLiteDatabase db = this.innerHelper.getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = db.query("EventAttributes", null,
                        "eventId = ?",
                        new String[]{Long.toString(eventId)},
                        null, null, null);
                while (cursor.moveToNext()) {
                    attributes.add(getAttribute(cursor));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return attributes;
    }

    /**
     * The attribute value is read as a string, unlike metric values.
     */
    private static Event.EventAttribute getAttribute(Cursor cursor) {
        Event.EventAttribute attribute = new Event.EventAttribute();
        attribute.setKey(DatabaseHelper.readString(cursor, cursor.getColumnIndex("key")));
        attribute.setValue(DatabaseHelper.readString(cursor,
                cursor.getColumnIndex("value")));
        return attribute;
    }

    /**
     * Same pattern as getAttributes for the EventMetrics table; an empty list means no rows or an
     * error.
     */
    private List<Event.EventMetric> getMetrics(long eventId) {
        List<Event.EventMetric> metrics = new ArrayList<>();
        try {
            SQLiteDatabase db = this.innerHelper.getReadableDatabase();
            Cursor cursor =  null;
            try {
                cursor = db.query("EventMetrics", null,
                        "eventId = ?",
                        new String[]{Long.toString(eventId)}, null, null, null);
                while (cursor.moveToNext()) {
                    metrics.add(getMetric(cursor));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return metrics;
    }

    private static Event.EventMetric getMetric(Cursor cursor) {
        Event.EventMetric metric = new Event.EventMetric();
        metric.setKey(DatabaseHelper.readString(cursor, cursor.getColumnIndex("key")));
        // Metric values are read back as doubles.
        metric.setValue(DatabaseHelper.readDouble(cursor, cursor.getColumnIndex("value")));
        return metric;
    }
}
