/*
 * Wraps the purchases web service. getPurchasesList builds a paged, optionally filtered GET URL,
 * sends it with the user's Authorization header, and parses the JSON reply through
 * readPurchasePage, which calls readPurchaseOrder for each record, which calls
 * readPurchaseOrderRow for each row. postPurchase sends one FailedTransaction as a JSON object
 * built by writeReceipt and only checks the status of the reply. In both calls a non-200 status
 * becomes a thrown WsException built from the response body. An IOException is printed and
 * swallowed, so getPurchasesList then returns null and postPurchase returns normally.
 */
package com.torritix.myetraining.network.ws;

import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;
import android.util.Pair;

import com.torritix.myetraining.entities.FailedTransaction;
import com.torritix.myetraining.entities.Page;
import com.torritix.myetraining.entities.PurchaseOrder;
import com.torritix.myetraining.entities.PurchaseOrderRow;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.utils.Logging;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

class PurchaseManager {

    /**
     * Returns the requested page of purchase orders, or null if an IOException occurs anywhere
     * between building the URL and parsing. For example, itemsPerPage 20, currentPage 3 and an
     * empty itemCode give the parameters page=3 and elementsPerPage=20 with no itemCode; the two
     * ints are passed through Long.toString, which prints the same digits.
     */
    Page<PurchaseOrder> getPurchasesList(int itemsPerPage,
                                         int currentPage,
                                         String itemCode,
                                         User user) throws WsException {

        // Stays null unless parsing finishes, so a swallowed IOException yields null rather than a
        // partial page.
        Page<PurchaseOrder> result = null;
        Connection conn = null;
        try {
            List<Pair<String, String>> parameters = new ArrayList<>();
            parameters.add(new Pair<>("page", Long.toString(currentPage)));
            parameters.add(new Pair<>("elementsPerPage", Long.toString(itemsPerPage)));
            // A null or empty itemCode sends no filter at all, rather than an empty itemCode
            // parameter.
            if (!TextUtils.isEmpty(itemCode))
                parameters.add(new Pair<>("itemCode", itemCode));
            String url = WsUtils.getInstance().appendParameters(Urls.PURCHASES, parameters);
            conn = new Connection(url);
            String username = user.getUsername();
            String password = user.getPassword();
            String authorization = WsUtils.getInstance().getAuthorization(username, password);
            // Headers are set before open(), and the status is read only after open().
            conn.setHeader("Authorization", authorization);
            conn.open();
            int statusCode = conn.getStatusCode();
            // Any status other than 200 is an error: readError turns the response body into a
            // WsException, the status code is attached, and it is thrown to the caller.
            if (statusCode != HttpURLConnection.HTTP_OK) {
                InputStream errorStream = conn.getInputStream();
                WsException exc = WsUtils.getInstance().readError(errorStream);
                exc.setStatusCode(statusCode);
                throw exc;
            }

            InputStream in = conn.getInputStream();
            JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
            result = readPurchasePage(reader);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null)
                conn.close();
        }

        return result;
    }

    /**
     * Sends the stored receipt data of one transaction to the purchases endpoint with source=AND
     * in the query string, and returns nothing on success.
     */
    void postPurchase(FailedTransaction transaction, User user) throws WsException {
        Connection conn = null;
        try {
            List<Pair<String, String>> parameters = new ArrayList<>();
            parameters.add(new Pair<>("source", "AND"));
            String url = WsUtils.getInstance().appendParameters(Urls.PURCHASES, parameters);
            conn = new Connection(url, 2);
            String authorization =
                    WsUtils.getInstance().getAuthorization(user.getUsername(), user.getPassword());
            conn.setHeader("Content-Type", "application/json");
            conn.setHeader("Authorization", authorization);
            conn.open();

            // The JSON body is written only after open(), and the writer is closed before the
            // status is read, so the whole body has been handed to the connection first.
            OutputStream out = conn.getOutputStream();
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
            try {
                writeReceipt(transaction, writer);
            } finally {
                try {
                    // A failure while closing the writer is ignored, so an error here cannot hide
                    // an exception thrown by writeReceipt.
                    writer.close();
                } catch (IOException e) {}
            }

            int statusCode = conn.getStatusCode();
            // The input stream is fetched before the status check because the same stream feeds
            // readError when the status is not 200.
            InputStream in = conn.getInputStream();
            Logging.info("Codice di stato (postPurchase): " + statusCode);
            if (statusCode != HttpURLConnection.HTTP_OK) {
                WsException exception = WsUtils.getInstance().readError(in);
                exception.setStatusCode(statusCode);
                throw exception;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null)
                conn.close();
        }
    }

    /**
     * Reads one page object field by field in any order; unknown keys are skipped with skipValue,
     * so extra server fields do no harm. Fields absent from the JSON keep whatever default a new
     * Page has.
     */
    Page<PurchaseOrder> readPurchasePage(JsonReader reader) throws IOException {
        Page<PurchaseOrder> page = new Page<>();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("currentPage".equals(name)) {
                page.setCurrentPage(reader.nextLong());
            } else if (name.equals("elementsPerPage")) {
                page.setElementsPerPage(reader.nextInt());
            } else if (name.equals("records")) {
                // A JSON null for records is consumed and the loop continues, so setRecords is
                // never called. For {"currentPage":2,"records":null} the page has currentPage 2
                // and no records set.
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    continue;
                }
                List<PurchaseOrder> list = new ArrayList<>();
                reader.beginArray();
                while (reader.hasNext()) {
                    PurchaseOrder order = readPurchaseOrder(reader);
                    list.add(order);
                }
                reader.endArray();
                page.setRecords(list);
            } else if (name.equals("totalElements")) {
                page.setTotalElements(reader.nextLong());
            } else if (name.equals("totalPages")) {
                page.setTotalPages(reader.nextLong());
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return page;
    }

    /**
     * Parses one order object; the reader must be positioned at its opening brace, and it is left
     * just after the closing brace so the caller's array loop can go on.
     */
    public PurchaseOrder readPurchaseOrder(JsonReader reader) throws IOException {
        PurchaseOrder p = new PurchaseOrder();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("id".equals(name)) {
                p.setId(reader.nextLong());
            } else if ("date".equals(name)) {
                // A null date is consumed and null is passed to parseDate, so the date setter is
                // always called once the key is present.
                String value = null;
                if (reader.peek() == JsonToken.NULL)
                    reader.nextNull();
                else
                    value = reader.nextString();
                p.setDate(WsUtils.getInstance().parseDate(value));
            } else if ("userId".equals(name)) {
                p.setUserId(reader.nextLong());
            } else if ("rows".equals(name)) {
                // A null rows value leaves the rows unset, in the same way as null records in
                // readPurchasePage.
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    continue;
                }
                List<PurchaseOrderRow> list = new ArrayList<>();
                reader.beginArray();
                while (reader.hasNext()) {
                    PurchaseOrderRow row = readPurchaseOrderRow(reader);
                    list.add(row);
                }
                reader.endArray();
                p.setRows(list);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return p;
    }

    /**
     * Parses one order row. String fields accept JSON null, which is consumed and leaves that
     * field unset; the numeric fields (id, itemId, price, quantity, licenseCounter) have no null
     * check, so JsonReader raises an exception if one of them holds null or a non-number.
     */
    PurchaseOrderRow readPurchaseOrderRow(JsonReader reader) throws IOException {
        PurchaseOrderRow row = new PurchaseOrderRow();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("id".equals(name)) {
                row.setId(reader.nextLong());
            } else if ("itemCode".equals(name)) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    continue;
                }
                row.setItemCode(reader.nextString());
            } else if ("itemType".equals(name)) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    continue;
                }
                row.setItemType(reader.nextString());
            } else if ("itemId".equals(name)) {
                row.setItemId(reader.nextLong());
            } else if ("price".equals(name)) {
                row.setPrice(reader.nextDouble());
            } else if ("quantity".equals(name)) {
                row.setQuantity(reader.nextDouble());
            } else if ("softwareVersion".equals(name)) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    continue;
                }
                row.setSoftwareVersion(reader.nextString());
            } else if ("trainerUnitType".equals(name)) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    continue;
                }
                row.setTrainerUnitType(reader.nextString());
            } else if ("trainerSerialNumber".equals(name)) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    continue;
                }
                row.setTrainerSerialNumber(reader.nextString());
            } else if ("computerFootprint".equals(name)) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    continue;
                }
                row.setComputerFootprint(reader.nextString());
            } else if ("licenseCounter".equals(name)) {
                row.setLicenseCounter(reader.nextInt());
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return row;
    }

    /**
     * JSON key names of the purchase body; the order ID goes out under the key "code".
     */
    private static final class FailedTransactionKeys {
        static final String RECEIPT = "receipt";
        static final String ORDER_ID = "code";
        static final String INAPP_ITEM_CODE = "inAppItemCode";
        static final String ITEM_CODE = "itemCode";
        static final String DEVELOPER_PAYLOAD = "developerPayload";
    }

    /**
     * Writes one flat object with exactly five keys in a fixed order; each getter's value goes
     * through JsonWriter.value.
     */
    private void writeReceipt(FailedTransaction transaction, JsonWriter writer) throws IOException {
        writer.beginObject();
        writer.name(FailedTransactionKeys.RECEIPT)
                .value(transaction.getReceipt());
        writer.name(FailedTransactionKeys.ORDER_ID)
                .value(transaction.getOrderId());
        writer.name(FailedTransactionKeys.INAPP_ITEM_CODE)
                .value(transaction.getInAppItemCode());
        writer.name(FailedTransactionKeys.ITEM_CODE)
                .value(transaction.getItemCode());
        writer.name(FailedTransactionKeys.DEVELOPER_PAYLOAD)
                .value(transaction.getDeveloperPayload());
        writer.endObject();
        // Flushing pushes the buffered text to the connection's output stream before the caller
        // closes the writer and reads the status.
        writer.flush();
    }
}
