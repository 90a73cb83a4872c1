/*
 * Keeps a local SQLite record of purchase transactions in the FailedTransactions table, tracking
 * each one's state, type and whether its upload failed. One singleton built on the shared
 * DatabaseHelper handles inserts, updates and deletes keyed by _id, along with several lookups by
 * user, order id, SKU, payload or item id. Most list-returning lookups go through
 * getFailedTransactions, which runs a filtered query and maps each row with readTransaction. Every
 * method catches and prints its own exceptions, so failures appear only as a null, false or empty
 * result. The existing comments describe state 1 as consumed, and the lookups filter on that
 * value.
 */
package com.torritix.myetraining.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torritix.myetraining.entities.FailedTransaction;
import com.torritix.myetraining.entities.Subscription;
import com.torritix.myetraining.entities.User;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Helper to manage database actions for failed transactions
 */
public class FailedTransactionHelper {

    /**
     * Lazily created by getInstance, which is not synchronized.
     */
    private static FailedTransactionHelper instance;

    /**
     * The same DatabaseHelper singleton that the other db helpers use.
     */
    private final SQLiteOpenHelper innerHelper;

    /**
     * Uses the application context, so the singleton holds no short-lived context.
     */
    public static FailedTransactionHelper getInstance(Context context) {
        if (instance == null) {
            instance = new FailedTransactionHelper(context.getApplicationContext());
        }
        return instance;
    }

    private FailedTransactionHelper(Context context) {
        this.innerHelper = DatabaseHelper.getInstance(context);
    }

    /**
     * Records a failed transaction in database.
     */
    public void createFailedTransaction(FailedTransaction failedTransaction, long userId) {
        try {
            SQLiteDatabase db = this.innerHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            // The date is stored as epoch milliseconds; a null date throws here, and the exception
            // is caught, so no row is written.
            values.put("date", failedTransaction.getDate().getTime());
            values.put("inAppItemCode", failedTransaction.getInAppItemCode());
            values.put("itemCode", failedTransaction.getItemCode());
            values.put("developerPayload", failedTransaction.getDeveloperPayload());
            values.put("orderId", failedTransaction.getOrderId());
            values.put("itemId", failedTransaction.getItemId());
            values.put("itemWsId", failedTransaction.getItemWsId());
            values.put("receipt", failedTransaction.getReceipt());
            values.put("state", failedTransaction.getState());
            values.put("type", failedTransaction.getType());
            // The boolean is stored as 1 or 0, and readTransaction reads any non-zero value back
            // as true.
            values.put("uploadFailed", failedTransaction.isUploadFailed() ? 1 : 0);
            // The owner comes from the userId parameter, not from the transaction object; every
            // per-user lookup below filters on this column.
            values.put("userId", userId);

            long id = db.insert("FailedTransactions", null, values);
            // insert returns -1 when no row is written, and that value becomes the transaction's
            // id.
            failedTransaction.setId(id);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rewrites every column except userId, which keeps the value set at creation; the row is
     * matched by the transaction's _id.
     */
    public void updateFailedTransaction(FailedTransaction failedTransaction) {
        try {
            SQLiteDatabase db = this.innerHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("date", failedTransaction.getDate().getTime());
            values.put("inAppItemCode", failedTransaction.getInAppItemCode());
            values.put("itemCode", failedTransaction.getItemCode());
            values.put("developerPayload", failedTransaction.getDeveloperPayload());
            values.put("orderId", failedTransaction.getOrderId());
            values.put("itemId", failedTransaction.getItemId());
            values.put("itemWsId", failedTransaction.getItemWsId());
            values.put("receipt", failedTransaction.getReceipt());
            values.put("state", failedTransaction.getState());
            values.put("type", failedTransaction.getType());
            values.put("uploadFailed", failedTransaction.isUploadFailed() ? 1 : 0);

            db.update("FailedTransactions", values,
                    "_id = ?",
                    new String[]{Long.toString(failedTransaction.getId())});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes the row whose _id equals the transaction's id; an id with no row deletes nothing.
     */
    public void deleteFailedTransaction(FailedTransaction failedTransaction) {
        try {
            SQLiteDatabase db = this.innerHelper.getWritableDatabase();
            db.delete("FailedTransactions",
                    "_id = ?",
                    new String[]{Long.toString(failedTransaction.getId())});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns true when the user has at least one row with type 1, whatever its state.
     */
    public boolean isSubscriptionConcernedByTransaction(long userId) {
        boolean result = false;
        try {
            SQLiteDatabase db = this.innerHelper.getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = db.rawQuery("SELECT COUNT(*) FROM FailedTransactions WHERE type = ? AND userId = ?",
                        new String[]{Integer.toString(1), Long.toString(userId)});
                // COUNT(*) yields exactly one row, so this loop runs once and the count decides
                // the result.
                while (cursor.moveToNext()) {
                    if (DatabaseHelper.readInt(cursor, 0) > 0) {
                        result = true;
                    } else {
                        result = false;
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Builds a Subscription from the user's type 1 transaction in state 0 or 1, or returns null
     * when there is none or the query fails.
     */
    public Subscription getSubscriptionFromFailedTransaction(User user) {
        FailedTransaction transaction = null;
        Subscription subscription = null;

        try {
            SQLiteDatabase db = this.innerHelper.getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = db.query("FailedTransactions", null,
                        "type = ? AND (state = ? OR state = ?) AND userId = ?",
                        new String[]{Integer.toString(1),
                                Integer.toString(0),
                                Integer.toString(1),
                                Long.toString(user.getId())}, null, null, null);
                // When several rows match, the last one the cursor returns is kept; the query
                // requests no ordering.
                while (cursor.moveToNext()) {
                    transaction = readTransaction(cursor);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (transaction != null) {
            subscription = new Subscription();
            // The order id becomes the subscription code, the user's username becomes its email,
            // and the linked email list starts empty.
            subscription.setCode(transaction.getOrderId());
            subscription.setEmail(user.getUsername());
            subscription.setLinkedEmails(new ArrayList<>());
            Calendar cal = Calendar.getInstance();
            cal.setTime(transaction.getDate());
            // The term date is one calendar year after the transaction date, at the same time of
            // day.
            cal.add(Calendar.YEAR, 1);
            subscription.setTermDate(cal.getTime());
        }

        return subscription;
    }

    /**
     * Matches on the itemCode column, whereas getBySku matches on inAppItemCode; it returns true
     * when the user has any row with that value.
     */
    public boolean isPurchaseConcernedByTransaction(String sku, long userId) {
        boolean result = false;
        try {
            SQLiteDatabase db = this.innerHelper.getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = db.rawQuery("SELECT COUNT(*) FROM FailedTransactions WHERE itemCode = ? AND userId = ?",
                        new String[]{sku, Long.toString(userId)});
                while (cursor.moveToNext()) {
                    if (DatabaseHelper.readInt(cursor, 0) > 0) {
                        result = true;
                    } else {
                        result = false;
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Gets the user's consumed transactions whose upload has not failed.
     */
    List<FailedTransaction> getConsumedNotFailedTransactions(long userId) {
        // State 1 and uploadFailed 0 select consumed transactions that are not flagged as failed
        // uploads; the method has package access only.
        String selection = "userId = ? AND state = ? AND uploadFailed = 0";

        String[] selectionArgs = new String[]{Long.toString(userId), Integer.toString(1)};
        return getFailedTransactions(selection, selectionArgs);
    }

    /**
     * Returns the payload stored for the order id, or null when no row matches; with several
     * matches, the last row the cursor returns wins.
     */
    public String getDeveloperPayload(String orderId) {
        String payload = null;
        try {
            SQLiteDatabase db = this.innerHelper.getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = db.query("FailedTransactions",
                        new String[]{"developerPayload"},
                        "orderId = ?", new String[]{orderId},
                        null, null, null);
                while (cursor.moveToNext()) {
                    payload = DatabaseHelper.readString(cursor, 0);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return payload;
    }


    /**
     * Gets the failed transaction with the given orderId.
     */
    public FailedTransaction getFailedTransaction(String orderId) {
        FailedTransaction transaction = null;
        try {
            SQLiteDatabase db = this.innerHelper.getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = db.query("FailedTransactions", null,
                        "orderId = ?", new String[]{orderId},
                        null, null, null);
                // As in getDeveloperPayload, the last matching row is kept, and null means no
                // match or an error.
                while (cursor.moveToNext()) {
                    transaction = readTransaction(cursor);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return transaction;
    }

    /**
     * Gets the failed transaction with the given sku and user id.
     * If the state is not null filter on that state.
     * If there is more than one result returns the most recent.
     */
    public FailedTransaction getBySku(String sku, Integer state, long userId) {
        FailedTransaction transaction = null;

        // The arguments must stay in the same order as the placeholders: userId, then sku, then
        // the optional state.
        List<String> argsList = new ArrayList<>();
        argsList.add(Long.toString(userId));
        argsList.add(sku);

        String where = "userId = ? AND inAppItemCode = ?";

        if (state != null) {
            where += " AND state = ?";
            argsList.add(Integer.toString(state));
        }

        // Converts the argument list to an array for getFailedTransactions.
        String[] args = argsList.toArray(new String[argsList.size()]);

        List<FailedTransaction> transactions = getFailedTransactions(where, args);
        if (!transactions.isEmpty()) {
            transaction = transactions.get(0);
        }

        // Starts from the first row and swaps in any later row with a strictly later date. For
        // example, rows dated t1, t3, t2 yield t3. If the first row's date is null, no swap
        // happens and the first row is returned.
        for (int i = 1; (i < transactions.size()); i++) {
            FailedTransaction fTransaction = transactions.get(i);
            if (fTransaction.getDate() != null && transaction != null && transaction.getDate() != null
                    && fTransaction.getDate().after(transaction.getDate())) {
                transaction = fTransaction;
            }
        }

        return transaction;
    }

    /**
     * Returns the first row the query yields for the payload, or null; the rows come in no
     * requested order.
     */
    public FailedTransaction getByPayload(String developerPayload) {
        FailedTransaction transaction = null;

        List<FailedTransaction> transactions = getFailedTransactions("developerPayload = ? ",
                new String[]{developerPayload});
        if (!transactions.isEmpty()) {
            transaction = transactions.get(0);
        }

        return transaction;
    }

    /**
     * Runs a query on FailedTransactions with the caller's selection and arguments and maps every
     * row through readTransaction. It returns an empty list, never null, when nothing matches or
     * the query throws.
     */
    private List<FailedTransaction> getFailedTransactions(String selection, String[] selectionArgs) {
        List<FailedTransaction> transactions = new ArrayList<>();
        try {
            SQLiteDatabase db = this.innerHelper.getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = db.query("FailedTransactions", null,
                        selection, selectionArgs, null, null, null);
                while (cursor.moveToNext()) {
                    transactions.add(readTransaction(cursor));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return transactions;
    }

    /**
     * Maps the cursor's current row by column name without moving the cursor.
     */
    private static FailedTransaction readTransaction(Cursor cursor) {
        FailedTransaction transaction = new FailedTransaction();
        transaction.setId(DatabaseHelper.readLong(cursor, cursor.getColumnIndex("_id")));
        // The stored milliseconds are turned back into a Date, so a row always yields a non-null
        // date object.
        long milliseconds = DatabaseHelper.readLong(cursor, cursor.getColumnIndex("date"));
        transaction.setDate(new Date(milliseconds));
        transaction.setInAppItemCode(DatabaseHelper.readString(cursor,
                cursor.getColumnIndex("inAppItemCode")));
        transaction.setItemCode(DatabaseHelper.readString(cursor, cursor.getColumnIndex("itemCode")));
        transaction.setDeveloperPayload(DatabaseHelper.readString(cursor,
                cursor.getColumnIndex("developerPayload")));
        transaction.setOrderId(DatabaseHelper.readString(cursor, cursor.getColumnIndex("orderId")));
        transaction.setItemId(DatabaseHelper.readLong(cursor, cursor.getColumnIndex("itemId")));
        transaction.setItemWsId(DatabaseHelper.readLong(cursor, cursor.getColumnIndex("itemWsId")));
        transaction.setReceipt(DatabaseHelper.readString(cursor, cursor.getColumnIndex("receipt")));
        transaction.setState(DatabaseHelper.readInt(cursor, cursor.getColumnIndex("state")));
        transaction.setType(DatabaseHelper.readInt(cursor, cursor.getColumnIndex("type")));
        transaction.setUploadFailed(DatabaseHelper.readInt(cursor,
                cursor.getColumnIndex("uploadFailed")) != 0);
        return transaction;
    }

    /**
     * Gets the list of the user's failed transactions not yet consumed.
     */
    public List<FailedTransaction> getFailedTransactionToConsume(long userId) {
        // In SQL, a NULL state never satisfies <>, so rows with no state are not returned here.
        String selection = "userId = ? AND state <> ?";
        String[] selectionArgs = new String[]{Long.toString(userId), Integer.toString(1)};
        return getFailedTransactions(selection, selectionArgs);
    }

    /**
     * Gets the list of the user's consumed failed transactions waiting to be sent.
     */
    public List<FailedTransaction> getFailedTransactionToSend(long userId) {
        String selection = "userId = ? AND state = ?";
        String[] selectionArgs = new String[]{Long.toString(userId), Integer.toString(1)};
        return getFailedTransactions(selection, selectionArgs);
    }

    /**
     * Verifies if the video with the given itemWsId is concerned by a failed transaction.
     */
    public boolean isVideoConcernedByFailedTransactions(long itemWsId) {
        boolean result = false;

        try {
            SQLiteDatabase db = this.innerHelper.getReadableDatabase();
            Cursor cursor = null;
            try {
                // Only the _id column is fetched, because only the row count matters here.
                cursor = db.query("FailedTransactions",
                        new String[]{"_id"},
                        "itemWsId = ?", new String[]{Long.toString(itemWsId)},
                        null, null, null);
                while (cursor.moveToNext()) {
                    // The loop body runs only when at least one row exists, and then the count is
                    // non-zero, so the result is true exactly when some row has this itemWsId.
                    result = cursor.getCount() != 0;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }
}
