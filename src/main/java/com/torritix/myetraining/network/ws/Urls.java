/*
 * Builds the absolute web-service endpoint addresses once, when the class is initialised, by
 * joining Constants.Url.WS, a "/V<n>" version prefix and a resource path, and offers a small
 * builder for adding a query string. Every constant is a plain String, so any constant containing
 * %d or %s is a template that callers must pass through String.format before sending a request.
 * Builder is used in a fixed order: from(base) first, then any number of appendParam calls, then
 * build(). Builder keeps its parameters in a HashMap, so the order of parameters in the query
 * string does not follow the order of the appendParam calls.
 */
package com.torritix.myetraining.network.ws;

import android.text.TextUtils;

import com.torritix.myetraining.Constants;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class Urls
{
    /**
     * Holds only the version prefix and has no shared state, since each constant below makes its
     * own instance through createVersion.
     */
    private static class WsVersion
    {
        private String versionPrefix;

        private String withPath(final String path)
        {
            return create(versionPrefix, path);
        }

        private static String create(final String versionPrefix, final String path)
        {
            // No separator is inserted between the three parts, so every path must start with "/".
            // For example, version 3 with "/user/image" gives WS + "/V3/user/image", and a WS
            // value ending in "/" would produce "//V3".
            return String.format("%s%s%s", Constants.Url.WS, versionPrefix, path);
        }
    }

    /**
     * The number becomes the prefix text directly: createVersion(8) gives "/V8", and
     * createVersion(3).withPath("/badge/list") gives WS + "/V3/badge/list".
     */
    private static WsVersion createVersion(final int version)
    {
        WsVersion wsVersion = new WsVersion();
        wsVersion.versionPrefix = "/V" + version;

        return wsVersion;
    }

    // @formatter:off

    public static final String STAT_ROWS = createVersion(2).withPath("/myetraining/statrow");
    public static final String STATS = createVersion(2).withPath("/myetraining/stat");

    /**
     * The %d must be filled before use, for example String.format(RATE_VIDEO, 12) gives WS +
     * "/V2/rate/12". Used unformatted, the literal "%d" would be sent in the path.
     */
    public static final String RATE_VIDEO = createVersion(2).withPath("/rate/%d");

    public static final String COMMENT_VIDEO = createVersion(2).withPath("/comment/%d");
    public static final String COMMENT_LIST = createVersion(2).withPath("/commentslist/%d");

    public static final String COUNTRY_LIST = createVersion(3).withPath("/country/list");
    /**
     * This template takes a String argument through %s, not an integer, so passing a number still
     * works but is formatted with its toString.
     */
    public static final String PROVINCE_LIST = createVersion(3).withPath("/country/%s/states");

    public static final String MY_IMAGE = createVersion(3).withPath("/user/image");
    public static final String USER_IMAGE = createVersion(3).withPath("/user/image/%d");

    public static final String RECOVER_PASSWORD = createVersion(3).withPath("/user/recover");
    public static final String CHANGE_PASSWORD = createVersion(3).withPath("/user/login");

    public static final String SUBSCRIPTION = createVersion(3).withPath("/user/subscription");
    public static final String SUBSCRIPTION_LIST = createVersion(3).withPath("/user/subscription/list");
    public static final String SUBSCRIPTION_LINK = createVersion(3).withPath("/user/subscription/link");
    public static final String SUBSCRIPTION_UNLINK = createVersion(3).withPath("/user/subscription/unlink");
    public static final String SUBSCRIPTION_UNLINK_ME = createVersion(3).withPath("/user/subscription/unlink/me");

    public static final String PACKAGE_CONTENT = createVersion(3).withPath("/package/%d/content");
    public static final String PACKAGE_LIST = createVersion(3).withPath("/package/list");
    public static final String PURCHASE_PACKAGE = createVersion(3).withPath("/package/%d/purchase");
    public static final String PURCHASE_VIDEO = createVersion(3).withPath("/video/%d/purchase");
    public static final String PURCHASED_VIDEOS = createVersion(3).withPath("/video/list/purchased");

    /**
     * These three constants, REGISTER, LOGIN and UPDATE_USER, hold the same string. Comparing them
     * cannot tell the operations apart, so any difference between them has to come from how the
     * request is made, not from the URL.
     */
    public static final String REGISTER = createVersion(3).withPath("/user");
    public static final String LOGIN = createVersion(3).withPath("/user");
    public static final String UPDATE_USER = createVersion(3).withPath("/user");

    public static final String USER_PROBLEMS = createVersion(3).withPath("/user/problems");
    public static final String USER_CLEAR_PROBLEMS = createVersion(3).withPath("/user/problems/clear");

    public static final String VIDEO_DETAILS = createVersion(3).withPath("/video/%d");
    /**
     * The trailing "/1" is part of the fixed path and is not a placeholder, so only the video id
     * is formatted in.
     */
    public static final String VIDEO_DOWNLOAD = createVersion(3).withPath("/video/%d/download/1");
    public static final String VIDEO_DATA = createVersion(3).withPath("/video/%d/data");
    public static final String VIDEO_RESOLUTIONS = createVersion(3).withPath("/video/%d/resolutions");

    public static final String TRANSACTION_LIST = createVersion(3).withPath("/user/transactions/list");

    public static final String BADGE_LIST = createVersion(3).withPath("/badge/list");
    public static final String WON_BADGE_LIST = createVersion(3).withPath("/badge/won-list");
    public static final String WIN_BADGE = createVersion(3).withPath("/badge/%d/win");

    public static final String MAP_TIMESTAMP = createVersion(3).withPath("/mapraces/timestamp");
    public static final String MAPS = createVersion(3).withPath("/mapraces");
    /**
     * Takes a String identifier through %s, for example String.format(MAP, "abc") gives WS +
     * "/V3/mapraces/abc".
     */
    public static final String MAP = createVersion(3).withPath("/mapraces/%s");

    public static final String COUPONS_ENABLED = createVersion(3).withPath("/settings/couponsEnabled");

    public static final String USERS_PUBLIC_LIST = createVersion(3).withPath("/user/public-list");
    public static final String CHALLENGE_LAUNCH = createVersion(3).withPath("/challenge/launch");
    public static final String CHALLENGE_STATS = createVersion(3).withPath("/challenge/stats");
    public static final String CHALLENGE_LAUNCHED = createVersion(3).withPath("/challenge/launched");
    public static final String CHALLENGE_RECEIVED = createVersion(3).withPath("/challenge/received");
    public static final String REJECT_CHALLENGE = createVersion(3).withPath("/challenge/%d/refuse");
    public static final String ACCEPT_CHALLENGE = createVersion(3).withPath("/challenge/%d/accept");
    public static final String CHALLENGE_RESULT = createVersion(3).withPath("/challenge/result");
    public static final String CHALLENGE_RANKING = createVersion(3).withPath("/challenge/ranking");

    public static final String NOTIFICATION_REGISTER = createVersion(3).withPath("/notification/register");

    public static final String PROTECT_VIDEO = createVersion(3).withPath("/video/%d/protect");

    // v4

    public static final String PURCHASES = createVersion(4).withPath("/purchases");

    public static final String CONSUME_COUPON = createVersion(4).withPath("/coupons/consume");

    public static final String QR_CODE = createVersion(4).withPath("/user/qr-code");
    public static final String ENABLE_ELITE_GRUPPO = createVersion(4).withPath("/users/enable-elite-gruppo");
    public static final String DISABLE_ELITE_GRUPPO = createVersion(4).withPath("/users/disable-elite-gruppo");

    public static final String TEACHER_LIST = createVersion(4).withPath("/teachers");

    public static final String ENABLE_TEACHERS = createVersion(4).withPath("/users/enable-teachers");

    // v5

    public static final String VIDEO_LIST = createVersion(5).withPath("/videos");

    public static final String LAST_EXPIRED_SUBSCRIPTION = createVersion(5).withPath("/users/me/subscription/last-expired");

    public static final String ACCEPT_CONTRACTS = createVersion(5).withPath("/users/me/accept-contracts");

    public static final String CHECK_EMAIL = createVersion(5).withPath("/users/check");

    public static final String CONVERT_SUBSCRIPTION = createVersion(5).withPath("/users/me/subscription/convert");

    public static final String TRAINERS = createVersion(5).withPath("/trainers");

    // v7

    public static final String ACCEPT_CONTRACTS_V2 = createVersion(7).withPath("/users/me/contracts/%s");
    public static final String CONTRACTS = createVersion(7).withPath("/contracts");
    public static final String USER_CONTRACTS = createVersion(7).withPath("/users/me/contracts");

    public static final String ACCEPT_NEWSLETTER = createVersion(7).withPath("/users/me/accept-newsletter");
    public static final String REVOKE_NEWSLETTER = createVersion(7).withPath("/users/me/revoke-newsletter");

    // v8

    public static final String PROGRAM_TIMESTAMP = createVersion(8).withPath("/programs/timestamp");
    public static final String PROGRAMS = createVersion(8).withPath("/programs");
    /**
     * Formatted with a String id, the same way as MAP and HISTORY.
     */
    public static final String PROGRAM = createVersion(8).withPath("/programs/%s");
    public static final String USER_SETTINGS = createVersion(8).withPath("/users/me/settings");

    public static final String HISTORY = createVersion(8).withPath("/histories/%s");
    public static final String HISTORY_LIST = createVersion(8).withPath("/histories");
    /**
     * UPLOAD_HISTORY equals HISTORY_LIST character for character, so only the caller's request
     * distinguishes the two.
     */
    public static final String UPLOAD_HISTORY = createVersion(8).withPath("/histories");
    public static final String HISTORY_REFERENCES = createVersion(8).withPath("/histories/%s/references");
    /**
     * Needs two arguments in this order, a String and then an integer, for example
     * String.format(PEDALING_SAMPLE, "h1", 4) gives WS + "/V8/histories/h1/pedalingSamples/4".
     */
    public static final String PEDALING_SAMPLE = createVersion(8).withPath("/histories/%s/pedalingSamples/%d");
    public static final String HISTORY_STATS = createVersion(8).withPath("/histories/stats");
    public static final String HISTORY_GENERAL_STATS = createVersion(8).withPath("/histories/general-stats");

    public static final String EVENTS = createVersion(8).withPath("/events");
    public static final String SESSION_EVENTS = createVersion(8).withPath("/events/session");

    public static final String DELETE_ACCOUNT = createVersion(8).withPath("/users/me");

    public static final String HAS_ALREADY_VOTED = createVersion(8).withPath("/videos/%d/has-already-voted");

    // @formatter:on

    private Urls()
    {
    }

    /**
     * Fluent query-string builder. Each appendParam returns the same instance, so calls chain, and
     * build() can be called again after more parameters are added.
     */
    static class Builder
    {
        private final String base;
        /**
         * Because the keys are unique, appending the same name twice keeps only the last value.
         * HashMap iteration order is unspecified, so "a=1&b=2" may come out as "b=2&a=1".
         */
        private final Map<String, String> params = new HashMap<String, String>();

        private Builder(final String base)
        {
            this.base = base;
        }

        /**
         * A null or empty name or value is silently dropped, so optional text values can be passed
         * without checks. For example, appendParam("q", "") adds nothing and leaves the URL
         * unchanged.
         */
        public Builder appendParam(final String name, final String value)
        {
            if (!(TextUtils.isEmpty(name) || TextUtils.isEmpty(value)))
            {
                params.put(name, value);
            }

            return this;
        }

        /**
         * The numeric and boolean overloads check only the name, so zero is kept:
         * appendParam("page", 0) adds "page=0".
         */
        public Builder appendParam(final String name, final int value)
        {
            if (!TextUtils.isEmpty(name))
            {
                params.put(name, Integer.toString(value));
            }

            return this;
        }

        /**
         * Works like the int overload and keeps the full 64-bit value, for example a timestamp of
         * 1500000000000 is written as those digits.
         */
        public Builder appendParam(final String name, final long value)
        {
            if (!TextUtils.isEmpty(name))
            {
                params.put(name, Long.toString(value));
            }

            return this;
        }

        /**
         * The value is written as the text "true" or "false".
         */
        public Builder appendParam(final String name, final boolean value)
        {
            if (!TextUtils.isEmpty(name))
            {
                params.put(name, Boolean.toString(value));
            }

            return this;
        }

        /**
         * Returns base unchanged when nothing was added. Otherwise it appends "?" followed by
         * URL-encoded name=value pairs joined by "&", using form encoding, so a space becomes "+".
         * For example, base "…/videos" with q="a b" gives "…/videos?q=a+b".
         */
        public String build()
        {
            if (params.isEmpty())
            {
                return base;
            }

            final StringBuilder buffer = new StringBuilder(base).append("?");
            final Iterator<String> it = params.keySet().iterator();

            while (it.hasNext())
            {
                final String name = it.next();
                final String value = params.get(name);

                try
                {
                    final String encodedName = URLEncoder.encode(name, "UTF-8");
                    final String encodedValue = URLEncoder.encode(value, "UTF-8");

                    buffer.append(encodedName).append("=").append(encodedValue);

                    // The separator is written only when another key follows, so the result never
                    // ends in "&".
                    if (it.hasNext())
                    {
                        buffer.append("&");
                    }
                }
                catch (final IOException e)
                {
                    // If the last entry cannot be encoded, the character trimmed is the "&"
                    // written after the previous entry, or the "?" when that entry was the only
                    // one. A failing entry in the middle leaves nothing behind, because its pair
                    // is never written.
                    if ((!it.hasNext()) && (buffer.length() > 0))
                    {
                        buffer.setLength(buffer.length() - 1);
                    }
                }
            }

            return buffer.toString();
        }

        /**
         * The only way to get a Builder, because the constructor is private. The base is typically
         * one of the constants above, already formatted.
         */
        static Builder from(final String base)
        {
            return new Builder(base);
        }
    }
}
