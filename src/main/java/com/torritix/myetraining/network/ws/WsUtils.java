/*
 * A process-wide helper, reached through a lazily created single instance, for the web-service
 * layer. It builds query strings and form bodies with UTF-8 URL encoding, formats and parses dates
 * in two fixed UTC formats, makes HTTP Basic authorization headers, and turns a JSON error body
 * into a WsException. The two date formats are created once in the constructor and shared by every
 * caller of the format and parse methods. safeValue replaces non-finite doubles before they are
 * sent.
 */
package com.torritix.myetraining.network.ws;

import android.text.TextUtils;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Pair;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.entities.User;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class WsUtils
{
    private static WsUtils instance;

    private final DateFormat isoDateFormat;
    private final DateFormat plainDateFormat;

    /**
     * Creates the instance on the first call and returns that same object afterwards, so both date
     * formats are built only once.
     */
    public static WsUtils getInstance()
    {
        if (instance == null)
        {
            instance = new WsUtils();
        }

        return instance;
    }

    private WsUtils()
    {
        // The 'Z' is a quoted literal, not a zone pattern, and the UTC zone makes the output match
        // it. For example, the epoch formats as "1970-01-01T00:00:00.000Z".
        isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        isoDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // A date-only format in UTC, so the epoch formats as "19700101" whatever the device's time
        // zone.
        plainDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
        plainDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Drops every pair whose name or value is null or empty, then keeps the rest in list order,
     * unlike Urls.Builder. For example, base "/x" with [("a","1"), ("b","")] gives "/x?a=1", and
     * if no pair survives the base is returned unchanged.
     */
    public String appendParameters(final String base, final List<Pair<String, String>> params)
    {
        final List<Pair<String, String>> paramsCopy = new ArrayList<Pair<String, String>>();

        for (final Pair<String, String> param : params)
        {
            if (!(TextUtils.isEmpty(param.first) || TextUtils.isEmpty(param.second)))
            {
                paramsCopy.add(param);
            }
        }

        final StringBuilder buffer = new StringBuilder(base);

        try
        {
            if (!paramsCopy.isEmpty())
            {
                buffer.append("?");

                final Iterator<Pair<String, String>> it = paramsCopy.iterator();

                while (it.hasNext())
                {
                    final Pair<String, String> param = it.next();

                    final String name = param.first;
                    final String value = param.second;

                    final String encodedName = URLEncoder.encode(name, "UTF-8");
                    final String encodedValue = URLEncoder.encode(value, "UTF-8");

                    buffer.append(encodedName).append("=").append(encodedValue);

                    if (it.hasNext())
                    {
                        buffer.append("&");
                    }
                }
            }
        }
        catch (final IOException e)
        {
            // On an encoding failure, any half-built query is discarded and only the base is
            // returned.
            buffer.setLength(0);
            buffer.append(base);
        }

        return buffer.toString();
    }

    /**
     * Outside hosts named in the code are reached through the address in the system property
     * "myetraining.external.url" (default: the web service address, on this machine): for example
     * "https://host.example/a/b" gives that address followed by "/ext/host.example/a/b".
     */
    public String external(final String url)
    {
        final String base = System.getProperty("myetraining.external.url", Constants.Url.WS);
        final int hostStart = url.indexOf("://") + 3;
        return (base.endsWith("/") ? base.substring(0, base.length() - 1) : base) + "/ext/" + url.substring(hostStart);
    }

    /**
     * A null date gives null, so an optional field can be passed without checks.
     */
    public String formatDate(final Date date)
    {
        return (date == null ? null : isoDateFormat.format(date));
    }

    public String formatPlainDate(final Date date)
    {
        return (date == null ? null : plainDateFormat.format(date));
    }

    /**
     * Joins the values with ":" and Base64-encodes the result, so "u" and "p" give "Basic dTpw".
     * NO_WRAP keeps line breaks out of the header value.
     */
    public String getAuthorization(final String username, final String password)
    {
        final String credentials = username + ":" + password;
        return "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
    }

    /**
     * Builds an application/x-www-form-urlencoded style body with no leading "?" and no filtering
     * of empty values, for example [("a","b c"), ("d","")] gives "a=b+c&d=". If encoding fails,
     * the result is the empty string.
     */
    public String getFormData(final List<Pair<String, String>> params)
    {
        final StringBuilder buffer = new StringBuilder();
        final Iterator<Pair<String, String>> it = params.iterator();

        try
        {
            while (it.hasNext())
            {
                final Pair<String, String> param = it.next();

                final String encodedName = URLEncoder.encode(param.first, "UTF-8");
                final String encodedValue = URLEncoder.encode(param.second, "UTF-8");

                buffer.append(encodedName).append("=").append(encodedValue);

                if (it.hasNext())
                {
                    buffer.append("&");
                }
            }
        }
        catch (final IOException e)
        {
            buffer.setLength(0);
        }

        return buffer.toString();
    }

    /**
     * Any failure, including null or malformed input, is swallowed and gives null, so callers must
     * check for null instead of catching exceptions.
     */
    public Date parseDate(final String date)
    {
        Date parsedDate = null;

        try
        {
            parsedDate = isoDateFormat.parse(date);
        }
        catch (Throwable t)
        {
        }

        return parsedDate;
    }

    /**
     * Same contract as parseDate, for the "yyyyMMdd" form, for example "19700101" parses to the
     * epoch.
     */
    public Date parsePlainDate(final String date)
    {
        Date parsedDate = null;

        try
        {
            parsedDate = plainDateFormat.parse(date);
        }
        catch (Throwable t)
        {
        }

        return parsedDate;
    }

    /**
     * Expects a single JSON object. Unknown keys and non-string values are skipped, a missing
     * "code" leaves 0, and a missing "message" or "errors" leaves null. For example,
     * {"code":400,"errors":[{"field":"email"}]} gives code 400, a null message and one error with
     * only its field set. Malformed JSON raises an exception instead of returning.
     */
    public WsException readError(final InputStream in) throws IOException
    {
        JsonReader reader = null;

        try
        {
            reader = new JsonReader(new InputStreamReader(in, "UTF-8"));

            int code = 0;
            String message = null;
            List<WsException.WsError> errors = null;

            reader.beginObject();

            while (reader.hasNext())
            {
                final String name = reader.nextName();

                if ("code".equals(name))
                {
                    // A "code" that is not a JSON number makes nextInt throw, which ends the whole
                    // read.
                    code = reader.nextInt();
                }
                else if ("message".equals(name))
                {
                    // The peek check lets "message": null or a non-string value be skipped without
                    // an exception, leaving message null.
                    if (reader.peek() == JsonToken.STRING)
                    {
                        message = reader.nextString();
                    }
                    else
                    {
                        reader.skipValue();
                    }
                }
                else if ("errors".equals(name))
                {
                    if (reader.peek() == JsonToken.BEGIN_ARRAY)
                    {
                        // The list is created only when "errors" is an array, so an absent or
                        // non-array value leaves errors null, while [] gives an empty list.
                        errors = new ArrayList<WsException.WsError>();

                        reader.beginArray();

                        while (reader.hasNext())
                        {
                            final WsException.WsError error = new WsException.WsError();

                            reader.beginObject();

                            while (reader.hasNext())
                            {
                                final String errorName = reader.nextName();

                                if ("field".equals(errorName))
                                {
                                    if (reader.peek() == JsonToken.STRING)
                                    {
                                        error.setField(reader.nextString());
                                    }
                                    else
                                    {
                                        reader.skipValue();
                                    }
                                }
                                else if ("value".equals(errorName))
                                {
                                    if (reader.peek() == JsonToken.STRING)
                                    {
                                        error.setValue(reader.nextString());
                                    }
                                    else
                                    {
                                        reader.skipValue();
                                    }
                                }
                                else if ("message".equals(errorName))
                                {
                                    if (reader.peek() == JsonToken.STRING)
                                    {
                                        error.setMessage(reader.nextString());
                                    }
                                    else
                                    {
                                        reader.skipValue();
                                    }
                                }
                                else
                                {
                                    // Unknown keys inside an error object are consumed with
                                    // skipValue, so the reader stays aligned for the next name.
                                    reader.skipValue();
                                }
                            }

                            reader.endObject();

                            errors.add(error);
                        }

                        reader.endArray();
                    }
                    else
                    {
                        reader.skipValue();
                    }
                }
                else
                {
                    reader.skipValue();
                }
            }

            // Checks that the top-level object was fully read before the exception is built.
            reader.endObject();

            final WsException wsException = new WsException(code, message);
            wsException.setErrors(errors);

            return wsException;
        }
        finally
        {
            // Closing the reader also closes the InputStreamReader and, through it, the given
            // stream, so the caller must not reuse that stream.
            if (reader != null)
            {
                reader.close();
            }
        }
    }

    /**
     * Builds the header from the user's stored username and password through getAuthorization and
     * sets it on the connection as "Authorization".
     */
    public void setBasicAuth(final Connection connection, final User user)
    {
        final String authorization = getAuthorization(user.getUsername(), user.getPassword());
        connection.setHeader("Authorization", authorization);
    }

    /**
     * NaN and both infinities become 0.0, and every finite value is returned unchanged; for
     * example, 1.0 / 0 gives 0.0.
     */
    public double safeValue(final double value)
    {
        return (!(Double.isNaN(value) || Double.isInfinite(value)) ? value : 0.0);
    }
}
