// Stand-in for the app's web service (and the outside hosts it reads: help desk, changelog, users-api, trainer pictures), a JDK HTTP server on 127.0.0.1.
package com.torritix.myetraining.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Serves the endpoints of the app's Urls under "/V&lt;n&gt;/...", the outside hosts under
 * "/ext/&lt;host&gt;/..." and a test-only "/admin/..." set. Users, uploads and purchases live in memory;
 * videos, packages, contracts, trainers, teachers, countries and provinces are read from JSON files
 * in the data folder at each request, so a run can change them.
 * Start: {@code java WsStubServer 8089 stubs/server-data} or {@link #start(int, File)}.
 */
public final class WsStubServer
{
    private static WsStubServer instance;

    private final HttpServer server;
    private final File dataDir;

    /** Everything a user owns. */
    static final class Account
    {
        long id;
        String password;
        Map<String, Object> data = new LinkedHashMap<>();
        byte[] image;
        Map<String, Object> settings;
        boolean problems;
        boolean newsletter;
        boolean eliteGruppo;
        String eliteGruppoDate;
        Map<String, Object> enabledTeachers;
        Map<String, Object> subscription;
        Map<String, Object> lastExpiredSubscription;
        Map<String, Object> slaveOf;
        List<String> linkedEmails = new ArrayList<>();
        Map<String, Map<String, Object>> acceptedContracts = new LinkedHashMap<>();
        Map<String, Map<String, Object>> programs = new LinkedHashMap<>();
        Map<String, Map<String, Object>> maps = new LinkedHashMap<>();
        Map<String, Map<String, Object>> histories = new LinkedHashMap<>();
        Set<Long> wonBadges = new HashSet<>();
        Set<Long> purchasedVideos = new HashSet<>();
        Set<Long> purchasedPackages = new HashSet<>();
        List<Map<String, Object>> transactions = new ArrayList<>();
        List<Map<String, Object>> purchases = new ArrayList<>();
        List<Map<String, Object>> events = new ArrayList<>();
        List<Map<String, String>> statistics = new ArrayList<>();
        List<Map<String, String>> statisticRows = new ArrayList<>();
        List<String> pushTokens = new ArrayList<>();
    }

    private final Map<Long, Account> accounts = new LinkedHashMap<>();
    private final List<Map<String, Object>> challenges = new ArrayList<>();
    private final Map<Long, List<Map<String, Object>>> comments = new HashMap<>();
    private final Map<Long, Set<Long>> protectedVideos = new HashMap<>();
    /** Purchase receipts a test declared paid, by receipt text. */
    private final Set<String> paidReceipts = new HashSet<>();
    /** Coupons a test created, by code. */
    private final Map<String, Map<String, Object>> coupons = new LinkedHashMap<>();
    private final Map<String, byte[]> helpdeskUploads = new LinkedHashMap<>();
    private final List<Map<String, Object>> helpdeskRequests = new ArrayList<>();
    private long nextId = 1;

    private WsStubServer(int port, File dataDir) throws IOException
    {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * The running server is also kept in the system properties, which every class loader shares,
     * so a start from another Robolectric sandbox first stops it and the port is free again.
     */
    private static final String RUNNING = WsStubServer.class.getName() + ".running";

    public static synchronized WsStubServer start(int port, File dataDir) throws IOException
    {
        stop();
        instance = new WsStubServer(port, dataDir);
        System.getProperties().put(RUNNING, instance.server);
        return instance;
    }

    public static synchronized void stop()
    {
        Object running = System.getProperties().remove(RUNNING);
        if (running instanceof HttpServer)
        {
            ((HttpServer) running).stop(0);
        }
        instance = null;
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File dir = new File(args.length > 1 ? args[1] : "stubs/server-data");
        start(port, dir);
        System.out.println("stub web service on http://127.0.0.1:" + port + "/ data " + dir.getAbsolutePath());
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    // ------------------------------------------------------------------ plumbing

    private static final class Reply extends RuntimeException
    {
        final int status;
        final Object body;

        Reply(int status, Object body)
        {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    private static Reply error(int status, int code, String message)
    {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        m.put("message", message);
        return new Reply(status, m);
    }

    private static final class Req
    {
        String method;
        String path;
        Map<String, String> query = new HashMap<>();
        byte[] body;
        HttpExchange ex;

        String text()
        {
            return new String(body, StandardCharsets.UTF_8);
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> json()
        {
            try
            {
                return (Map<String, Object>) Json.parse(text());
            }
            catch (RuntimeException e)
            {
                throw error(400, 1, "Malformed JSON");
            }
        }

        Map<String, String> form()
        {
            return parseQuery(text());
        }

        String q(String name)
        {
            return query.get(name);
        }
    }

    private static Map<String, String> parseQuery(String raw)
    {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty())
        {
            return m;
        }
        for (String pair : raw.split("&"))
        {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private void handle(HttpExchange ex) throws IOException
    {
        Req r = new Req();
        r.ex = ex;
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getRawPath();
        r.query = parseQuery(ex.getRequestURI().getRawQuery());
        try (InputStream in = ex.getRequestBody())
        {
            r.body = in.readAllBytes();
        }
        int status;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try
        {
            Object result;
            synchronized (this)
            {
                result = route(r);
            }
            if (result instanceof byte[])
            {
                status = 200;
                out = (byte[]) result;
                String guessed = java.net.URLConnection.guessContentTypeFromName(r.path);
                type = guessed != null ? guessed : "application/octet-stream";
            }
            else if (result instanceof Reply)
            {
                throw (Reply) result;
            }
            else
            {
                status = 200;
                out = Json.write(result).getBytes(StandardCharsets.UTF_8);
            }
        }
        catch (Reply reply)
        {
            status = reply.status;
            out = reply.body == null ? new byte[0] : Json.write(reply.body).getBytes(StandardCharsets.UTF_8);
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
            status = 500;
            out = Json.write(errorBody(0, String.valueOf(e))).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        if (status == 204)
        {
            ex.sendResponseHeaders(204, -1);
        }
        else
        {
            ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            if (out.length > 0)
            {
                try (OutputStream os = ex.getResponseBody())
                {
                    os.write(out);
                }
            }
        }
        ex.close();
    }

    private static Map<String, Object> errorBody(int code, String message)
    {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        m.put("message", message);
        return m;
    }

    private static final Reply NO_CONTENT = new Reply(204, null);

    private static Map<String, Object> ok()
    {
        return new LinkedHashMap<>();
    }

    // ------------------------------------------------------------------ helpers

    private static final ThreadLocal<SimpleDateFormat> ISO = ThreadLocal.withInitial(() -> {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    });

    static String iso(Date d)
    {
        return ISO.get().format(d);
    }

    static long parseIso(Object o)
    {
        if (!(o instanceof String))
        {
            return 0;
        }
        try
        {
            return ISO.get().parse((String) o).getTime();
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    private static long num(Object o, long def)
    {
        if (o instanceof Number)
        {
            return ((Number) o).longValue();
        }
        if (o instanceof String)
        {
            try
            {
                return Long.parseLong((String) o);
            }
            catch (NumberFormatException e)
            {
                return def;
            }
        }
        return def;
    }

    private static double dbl(Object o)
    {
        return o instanceof Number ? ((Number) o).doubleValue() : 0;
    }

    private static long qlong(Req r, String name, long def)
    {
        return num(r.q(name), def);
    }

    private Account findByEmail(String email)
    {
        for (Account a : accounts.values())
        {
            if (email != null && email.equalsIgnoreCase((String) a.data.get("email")))
            {
                return a;
            }
        }
        return null;
    }

    /** Checks HTTP Basic credentials as WsUtils builds them. */
    private Account auth(Req r)
    {
        String header = r.ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic "))
        {
            throw error(401, 14, "Missing credentials");
        }
        String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = decoded.indexOf(':');
        String email = colon < 0 ? decoded : decoded.substring(0, colon);
        String password = colon < 0 ? "" : decoded.substring(colon + 1);
        Account a = findByEmail(email);
        if (a == null || !a.password.equals(password))
        {
            throw error(401, 14, "Wrong credentials");
        }
        return a;
    }

    private static Map<String, Object> page(List<?> all, long page, long perPage)
    {
        long size = perPage <= 0 ? Math.max(all.size(), 1) : perPage;
        int from = (int) Math.min(all.size(), Math.max(page, 0) * size);
        int to = (int) Math.min(all.size(), from + size);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("currentPage", page);
        m.put("elementsPerPage", size);
        m.put("totalElements", all.size());
        m.put("totalPages", (all.size() + size - 1) / size);
        m.put("records", new ArrayList<>(all.subList(from, to)));
        return m;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> dataList(String name)
    {
        File f = new File(dataDir, name);
        if (!f.exists())
        {
            return new ArrayList<>();
        }
        try
        {
            Object o = Json.parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            return (List<Map<String, Object>>) o;
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> dataMap(String name)
    {
        File f = new File(dataDir, name);
        try
        {
            return f.exists() ? (Map<String, Object>) Json.parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8))
                    : new LinkedHashMap<>();
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    private Map<String, Object> dataItem(String name, long id)
    {
        for (Map<String, Object> m : dataList(name))
        {
            if (num(m.get("id"), -1) == id)
            {
                return new LinkedHashMap<>(m);
            }
        }
        throw error(404, 10, "Not found");
    }

    private Map<String, Object> publicUser(Account a)
    {
        Map<String, Object> m = new LinkedHashMap<>(a.data);
        m.remove("password");
        m.put("id", a.id);
        return m;
    }

    private static byte[] png(int rgb)
    {
        try
        {
            BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 8; x++)
            {
                for (int y = 0; y < 8; y++)
                {
                    image.setRGB(x, y, ((x + y) % 2 == 0) ? rgb : 0xFFFFFF);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    /** Multipart body: returns the bytes of the first part. */
    private static byte[] firstPart(byte[] body)
    {
        String latin = new String(body, StandardCharsets.ISO_8859_1);
        int headerEnd = latin.indexOf("\r\n\r\n");
        int lineEnd = latin.indexOf("\r\n");
        if (headerEnd < 0 || lineEnd < 0)
        {
            return body;
        }
        String boundary = latin.substring(0, lineEnd);
        int end = latin.indexOf("\r\n" + boundary, headerEnd + 4);
        if (end < 0)
        {
            end = body.length;
        }
        byte[] part = new byte[end - headerEnd - 4];
        System.arraycopy(body, headerEnd + 4, part, 0, part.length);
        return part;
    }

    // ------------------------------------------------------------------ routing

    private Object route(Req r)
    {
        String p = r.path;
        String m = r.method;
        Matcher mt;
        if (p.startsWith("/ext/"))
        {
            return external(r);
        }
        if (p.startsWith("/admin/"))
        {
            return admin(r);
        }
        if (p.startsWith("/files/"))
        {
            return file(p.substring("/files/".length()));
        }
        // ---- users
        if (p.equals("/V3/user"))
        {
            switch (m)
            {
                case "GET": return publicUser(auth(r));
                case "PUT": return register(r);
                case "POST": return updateUser(r);
            }
        }
        if (p.equals("/V3/user/login") && m.equals("POST"))
        {
            Account a = auth(r);
            Object password = r.json().get("password");
            if (!(password instanceof String) || ((String) password).isEmpty())
            {
                throw error(400, 1, "Password required");
            }
            a.password = (String) password;
            return ok();
        }
        if (p.equals("/V3/user/recover") && m.equals("POST"))
        {
            Account a = findByEmail(r.q("email"));
            if (a == null)
            {
                throw error(404, 10, "Unknown email");
            }
            // The recovered password is what a mail would carry: kept readable for tests at /admin/users.
            a.password = UUID.randomUUID().toString().substring(0, 8);
            return ok();
        }
        if (p.equals("/V3/user/problems") && m.equals("GET"))
        {
            Map<String, Object> res = ok();
            res.put("problems", auth(r).problems);
            return res;
        }
        if (p.equals("/V3/user/problems/clear") && m.equals("POST"))
        {
            auth(r).problems = false;
            return ok();
        }
        if (p.equals("/V3/user/image"))
        {
            Account a = auth(r);
            if (m.equals("POST"))
            {
                a.image = firstPart(r.body);
                return NO_CONTENT;
            }
            if (a.image == null)
            {
                throw error(404, 10, "No image");
            }
            return a.image;
        }
        if ((mt = match("/V3/user/image/(\\d+)", p)) != null)
        {
            Account a = accounts.get(Long.parseLong(mt.group(1)));
            if (a == null || a.image == null)
            {
                throw error(404, 10, "No image");
            }
            return a.image;
        }
        if (p.equals("/V4/user/qr-code"))
        {
            return png(0x100000 + (int) (auth(r).id * 7919 % 0xEFFFFF));
        }
        if (p.equals("/V8/users/me/settings"))
        {
            Account a = auth(r);
            if (m.equals("PUT"))
            {
                a.settings = r.json();
                return ok();
            }
            // The group service shows in the settings as the date it was enabled.
            Map<String, Object> res = a.settings == null ? null : new LinkedHashMap<>(a.settings);
            if (a.eliteGruppo)
            {
                res = res == null ? new LinkedHashMap<>() : res;
                res.put("eliteStudioEnableDate", a.eliteGruppoDate);
            }
            if (res == null)
            {
                throw error(404, 10, "No settings");
            }
            return res;
        }
        if (p.equals("/V5/users/me/accept-contracts") && m.equals("POST"))
        {
            Account a = auth(r);
            a.settings = r.json();
            a.data.put("contractsAcceptDate", iso(new Date()));
            return ok();
        }
        if (p.equals("/V5/users/check"))
        {
            if (findByEmail(r.q("email")) == null)
            {
                throw error(404, 10, "Unknown email");
            }
            return ok();
        }
        if (p.equals("/V8/users/me") && m.equals("DELETE"))
        {
            Account a = auth(r);
            accounts.remove(a.id);
            challenges.removeIf(c -> ownerId(c, "user") == a.id || ownerId(c, "challenger") == a.id);
            return ok();
        }
        if (p.equals("/V3/user/public-list"))
        {
            Account me = auth(r);
            String text = r.q("text");
            List<Map<String, Object>> list = new ArrayList<>();
            for (Account a : accounts.values())
            {
                String name = a.data.get("firstName") + " " + a.data.get("lastName") + " " + a.data.get("email");
                if (a != me && (text == null || name.toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT))))
                {
                    list.add(publicUser(a));
                }
            }
            return page(list, qlong(r, "page", 0), qlong(r, "elementsPerPage", 20));
        }
        if (p.equals("/V3/notification/register") && m.equals("POST"))
        {
            Account a = auth(r);
            Object token = r.json().get("token");
            if (token != null)
            {
                a.pushTokens.add(token.toString());
            }
            return NO_CONTENT;
        }
        // ---- subscriptions, purchases, coupons
        Object billing = billing(r);
        if (billing != null)
        {
            return billing;
        }
        // ---- contracts
        if (p.equals("/V7/contracts"))
        {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> c : dataList("contracts.json"))
            {
                Map<String, Object> copy = new LinkedHashMap<>(c);
                copy.put("url", served(c.get("url")));
                list.add(copy);
            }
            return page(list, 0, 0);
        }
        if (p.equals("/V7/users/me/contracts"))
        {
            // Each accepted contract with the version the contract has now, so newer terms show.
            List<Map<String, Object>> list = new ArrayList<>();
            List<Map<String, Object>> current = dataList("contracts.json");
            for (Map<String, Object> accepted : auth(r).acceptedContracts.values())
            {
                Map<String, Object> copy = new LinkedHashMap<>(accepted);
                for (Map<String, Object> c : current)
                {
                    if (String.valueOf(c.get("id")).equals(String.valueOf(accepted.get("id"))))
                    {
                        copy.put("version", c.get("version"));
                    }
                }
                copy.put("url", served(copy.get("url")));
                list.add(copy);
            }
            return page(list, 0, 0);
        }
        if ((mt = match("/V7/users/me/contracts/([^/]+)", p)) != null && m.equals("POST"))
        {
            Account a = auth(r);
            String id = mt.group(1);
            for (Map<String, Object> c : dataList("contracts.json"))
            {
                if (id.equals(String.valueOf(c.get("id"))))
                {
                    Map<String, Object> accepted = new LinkedHashMap<>(c);
                    accepted.put("acceptedVersion", c.get("version"));
                    accepted.put("acceptDate", iso(new Date()));
                    a.acceptedContracts.put(id, accepted);
                    return ok();
                }
            }
            throw error(404, 10, "Unknown contract");
        }
        if (p.equals("/V7/users/me/accept-newsletter") && m.equals("POST"))
        {
            auth(r).newsletter = true;
            return ok();
        }
        if (p.equals("/V7/users/me/revoke-newsletter") && m.equals("POST"))
        {
            auth(r).newsletter = false;
            return ok();
        }
        // ---- trainers, teachers, countries
        if (p.equals("/V5/trainers"))
        {
            List<Map<String, Object>> list = dataList("trainers.json");
            return page(list, qlong(r, "page", 0), qlong(r, "elementsPerPage", 0));
        }
        if (p.equals("/V4/teachers"))
        {
            Account a = auth(r);
            List<Map<String, Object>> list = new ArrayList<>();
            String text = r.q("text");
            for (Map<String, Object> t : dataList("teachers.json"))
            {
                String name = t.get("firstName") + " " + t.get("lastName");
                if (text == null || name.toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT)))
                {
                    Map<String, Object> copy = new LinkedHashMap<>(t);
                    copy.put("enabled", teacherEnabled(a, num(t.get("id"), -1)));
                    list.add(copy);
                }
            }
            return page(list, qlong(r, "page", 0), qlong(r, "elementsPerPage", 0));
        }
        if (p.equals("/V4/users/enable-teachers") && m.equals("POST"))
        {
            auth(r).enabledTeachers = r.json();
            return NO_CONTENT;
        }
        if (p.equals("/V4/users/enable-elite-gruppo") && m.equals("POST"))
        {
            Account a = auth(r);
            a.eliteGruppo = true;
            a.eliteGruppoDate = iso(new Date());
            return NO_CONTENT;
        }
        if (p.equals("/V4/users/disable-elite-gruppo") && m.equals("POST"))
        {
            auth(r).eliteGruppo = false;
            return NO_CONTENT;
        }
        if (p.equals("/V3/country/list"))
        {
            return dataList("countries.json");
        }
        if ((mt = match("/V3/country/([^/]+)/states", p)) != null)
        {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> s : dataList("provinces.json"))
            {
                if (mt.group(1).equalsIgnoreCase(String.valueOf(s.get("countryCode"))))
                {
                    list.add(s);
                }
            }
            return list;
        }
        if (p.equals("/V3/settings/couponsEnabled"))
        {
            auth(r);
            Map<String, Object> res = ok();
            Object enabled = dataMap("settings.json").get("couponsEnabled");
            res.put("couponsEnabled", Boolean.TRUE.equals(enabled));
            return res;
        }
        // ---- programs, maps, histories
        if (p.equals("/V8/programs/timestamp"))
        {
            return timestamp(auth(r).programs);
        }
        if (p.equals("/V3/mapraces/timestamp"))
        {
            return timestamp(auth(r).maps);
        }
        if (p.equals("/V8/programs") || p.equals("/V3/mapraces"))
        {
            Account a = auth(r);
            Map<String, Map<String, Object>> store = p.startsWith("/V8") ? a.programs : a.maps;
            if (m.equals("POST"))
            {
                return save(store, null, r.json(), a);
            }
            long from = qlong(r, "from", 0);
            long to = qlong(r, "to", Long.MAX_VALUE);
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> item : store.values())
            {
                long t = parseIso(item.get("modifyDate"));
                if (t >= from && t <= to)
                {
                    list.add(item);
                }
            }
            return page(list, 0, 0);
        }
        if ((mt = match("/V8/programs/([^/]+)", p)) != null || (mt = match("/V3/mapraces/([^/]+)", p)) != null)
        {
            Account a = auth(r);
            Map<String, Map<String, Object>> store = p.startsWith("/V8") ? a.programs : a.maps;
            Map<String, Object> item = store.get(mt.group(1));
            if (item == null || Boolean.TRUE.equals(item.get("deleted")))
            {
                throw error(404, 10, "Not found");
            }
            switch (m)
            {
                case "GET": return item;
                case "PUT": return save(store, mt.group(1), r.json(), a);
                case "DELETE":
                    item.put("deleted", true);
                    item.put("modifyDate", iso(new Date()));
                    return NO_CONTENT;
            }
        }
        Object history = histories(r);
        if (history != null)
        {
            return history;
        }
        // ---- events, statistics, badges
        if ((p.equals("/V8/events") || p.equals("/V8/events/session")) && m.equals("POST"))
        {
            Account a = auth(r);
            Map<String, Object> event = r.json();
            event.put("session", p.endsWith("session"));
            a.events.add(event);
            return NO_CONTENT;
        }
        if (p.equals("/V2/myetraining/stat") && m.equals("POST"))
        {
            auth(r).statistics.add(r.form());
            return NO_CONTENT;
        }
        if (p.equals("/V2/myetraining/statrow") && m.equals("POST"))
        {
            auth(r).statisticRows.add(r.form());
            return NO_CONTENT;
        }
        if (p.equals("/V3/badge/list"))
        {
            auth(r);
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> b : dataList("badges.json"))
            {
                Map<String, Object> copy = new LinkedHashMap<>(b);
                Object icon = b.get("iconUrl");
                if (icon instanceof String && ((String) icon).startsWith("/"))
                {
                    copy.put("iconUrl", "http://127.0.0.1:" + getPort() + icon);
                }
                list.add(copy);
            }
            return list;
        }
        if (p.equals("/V3/badge/won-list"))
        {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Long id : auth(r).wonBadges)
            {
                Map<String, Object> b = ok();
                b.put("badgeId", String.valueOf(id));
                list.add(b);
            }
            return list;
        }
        if ((mt = match("/V3/badge/(\\d+)/win", p)) != null && m.equals("POST"))
        {
            Account a = auth(r);
            dataItem("badges.json", Long.parseLong(mt.group(1)));
            if (!a.wonBadges.add(Long.parseLong(mt.group(1))))
            {
                throw error(409, 16, "Badge already won");
            }
            return NO_CONTENT;
        }
        Object video = videos(r);
        if (video != null)
        {
            return video;
        }
        Object challenge = challenges(r);
        if (challenge != null)
        {
            return challenge;
        }
        throw error(404, 10, "No such endpoint: " + m + " " + p);
    }

    private static Matcher match(String regex, String path)
    {
        Matcher mt = Pattern.compile(regex).matcher(path);
        return mt.matches() ? mt : null;
    }

    // ------------------------------------------------------------------ users

    private Object register(Req r)
    {
        Map<String, Object> body = r.json();
        String email = (String) body.get("email");
        String password = (String) body.get("password");
        if (email == null || email.isEmpty() || password == null || password.isEmpty())
        {
            Map<String, Object> e = errorBody(1, "Email and password required");
            throw new Reply(400, e);
        }
        if (findByEmail(email) != null)
        {
            throw error(409, 15, "Email already registered");
        }
        Account a = new Account();
        a.id = nextId++;
        a.password = password;
        a.data.put("email", email);
        a.data.put("firstName", body.get("firstName"));
        a.data.put("lastName", body.get("lastName"));
        accounts.put(a.id, a);
        return publicUser(a);
    }

    private Object updateUser(Req r)
    {
        Account a = auth(r);
        Map<String, Object> body = r.json();
        for (String key : new String[] { "firstName", "lastName", "address", "city", "countryCode", "province",
                "zipCode", "taxCode", "gender", "contractsAcceptDate" })
        {
            if (body.containsKey(key))
            {
                a.data.put(key, body.get(key));
            }
        }
        Object email = body.get("email");
        if (email instanceof String && !((String) email).equalsIgnoreCase((String) a.data.get("email")))
        {
            if (findByEmail((String) email) != null)
            {
                throw error(409, 15, "Email already registered");
            }
            a.data.put("email", email);
        }
        return publicUser(a);
    }

    private boolean teacherEnabled(Account a, long id)
    {
        if (a.enabledTeachers == null)
        {
            return false;
        }
        if (Boolean.TRUE.equals(a.enabledTeachers.get("allTeachersEnabled")))
        {
            return true;
        }
        Object ids = a.enabledTeachers.get("enabledTeachersIds");
        if (ids instanceof List)
        {
            for (Object o : (List<?>) ids)
            {
                if (num(o, -2) == id)
                {
                    return true;
                }
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ billing

    @SuppressWarnings("unchecked")
    private Object billing(Req r)
    {
        String p = r.path;
        String m = r.method;
        if (p.equals("/V3/user/subscription"))
        {
            Account a = auth(r);
            if (m.equals("POST"))
            {
                Map<String, Object> body = r.json();
                requirePaid(body.get("receipt"), 910);
                Map<String, Object> sub = new LinkedHashMap<>();
                sub.put("code", body.get("inAppItemCode"));
                sub.put("date", iso(new Date()));
                sub.put("termDate", iso(new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000)));
                sub.put("email", a.data.get("email"));
                a.subscription = sub;
                a.transactions.add(transaction(a, body));
                return subscriptionOf(a);
            }
            Map<String, Object> sub = subscriptionOf(a);
            if (sub == null)
            {
                throw error(404, 10, "No subscription");
            }
            return sub;
        }
        if (p.equals("/V3/user/subscription/list"))
        {
            Account a = auth(r);
            List<Object> list = new ArrayList<>();
            Map<String, Object> sub = subscriptionOf(a);
            if (a.lastExpiredSubscription != null)
            {
                list.add(a.lastExpiredSubscription);
            }
            if (sub != null)
            {
                list.add(sub);
            }
            Map<String, Object> res = ok();
            res.put("records", list);
            return res;
        }
        if (p.equals("/V3/user/subscription/link") && m.equals("POST"))
        {
            Account a = auth(r);
            if (a.subscription != null)
            {
                // The owner adds the email: that account joins the caller's subscription.
                Account slave = findByEmail(r.q("linkedEmail"));
                if (slave == null)
                {
                    throw error(404, 10, "No such user");
                }
                a.linkedEmails.add(r.q("linkedEmail"));
                slave.slaveOf = a.subscription;
                return ok();
            }
            Account master = findByEmail(r.q("linkedEmail"));
            if (master == null || master.subscription == null)
            {
                throw error(404, 10, "No subscription to link");
            }
            master.linkedEmails.add((String) a.data.get("email"));
            a.slaveOf = master.subscription;
            return ok();
        }
        if (p.equals("/V3/user/subscription/unlink/me") && m.equals("POST"))
        {
            Account a = auth(r);
            for (Account o : accounts.values())
            {
                o.linkedEmails.remove((String) a.data.get("email"));
            }
            a.slaveOf = null;
            return ok();
        }
        if (p.equals("/V3/user/subscription/unlink") && m.equals("POST"))
        {
            Account a = auth(r);
            String linked = r.q("linkedEmail");
            if (!a.linkedEmails.remove(linked))
            {
                throw error(404, 10, "Not linked");
            }
            Account slave = findByEmail(linked);
            if (slave != null)
            {
                slave.slaveOf = null;
            }
            return ok();
        }
        if (p.equals("/V5/users/me/subscription/last-expired"))
        {
            Account a = auth(r);
            if (a.lastExpiredSubscription == null)
            {
                throw error(404, 10, "No expired subscription");
            }
            return a.lastExpiredSubscription;
        }
        if (p.equals("/V5/users/me/subscription/convert") && m.equals("POST"))
        {
            Account a = auth(r);
            if (a.slaveOf == null)
            {
                throw error(404, 10, "Not a linked subscription");
            }
            a.subscription = new LinkedHashMap<>(a.slaveOf);
            a.subscription.put("email", a.data.get("email"));
            a.slaveOf = null;
            for (Account o : accounts.values())
            {
                o.linkedEmails.remove((String) a.data.get("email"));
            }
            return a.subscription;
        }
        if (p.equals("/V3/user/transactions/list"))
        {
            Account a = auth(r);
            return page(a.transactions, 0, 0);
        }
        if (p.equals("/V4/purchases"))
        {
            Account a = auth(r);
            if (m.equals("POST"))
            {
                Map<String, Object> body = r.json();
                requirePaid(body.get("receipt"), 910);
                Map<String, Object> order = new LinkedHashMap<>();
                order.put("id", nextId++);
                order.put("userId", a.id);
                order.put("date", iso(new Date()));
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("id", nextId++);
                row.put("itemCode", body.get("itemCode") != null ? body.get("itemCode") : body.get("inAppItemCode"));
                row.put("quantity", 1);
                row.put("price", 0);
                order.put("rows", new ArrayList<>(Collections.singletonList(row)));
                a.purchases.add(order);
                a.transactions.add(transaction(a, body));
                return ok();
            }
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> order : a.purchases)
            {
                for (Object row : (List<Object>) order.get("rows"))
                {
                    if (r.q("itemCode") == null || r.q("itemCode").equals(((Map<String, Object>) row).get("itemCode")))
                    {
                        list.add(order);
                        break;
                    }
                }
            }
            return page(list, qlong(r, "page", 0), qlong(r, "elementsPerPage", 0));
        }
        if (p.equals("/V4/coupons/consume") && m.equals("POST"))
        {
            Account a = auth(r);
            Map<String, Object> coupon = coupons.remove(String.valueOf(r.json().get("code")));
            if (coupon == null)
            {
                throw error(404, 1101, "Unknown coupon");
            }
            // Applied as the app reads it: type 0 (or item LSABBMET) a subscription until its term
            // date, type 1 the video titled itemName, type 2 the item coded itemName.
            long type = num(coupon.get("type"), 0);
            Object itemName = coupon.get("itemName");
            if (type == 0 || type == 2 && "LSABBMET".equals(itemName))
            {
                Map<String, Object> sub = new LinkedHashMap<>();
                sub.put("code", itemName != null ? itemName : coupon.get("code"));
                sub.put("date", iso(new Date()));
                sub.put("termDate", coupon.get("termDate"));
                sub.put("email", a.data.get("email"));
                a.subscription = sub;
            }
            else if (type == 1)
            {
                for (Map<String, Object> v : dataList("videos.json"))
                {
                    if (String.valueOf(v.get("title")).equals(itemName))
                    {
                        a.purchasedVideos.add(num(v.get("id"), -1));
                    }
                }
            }
            else
            {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("id", nextId++);
                row.put("itemCode", itemName);
                row.put("quantity", 1);
                row.put("price", 0);
                Map<String, Object> order = new LinkedHashMap<>();
                order.put("id", nextId++);
                order.put("userId", a.id);
                order.put("date", iso(new Date()));
                order.put("rows", new ArrayList<>(Collections.singletonList(row)));
                a.purchases.add(order);
            }
            return coupon;
        }
        Matcher mt;
        if ((mt = match("/V3/(video|package)/(\\d+)/purchase", p)) != null && m.equals("POST"))
        {
            Account a = auth(r);
            Map<String, Object> body = r.json();
            requirePaid(body.get("receipt"), 1004);
            long id = Long.parseLong(mt.group(2));
            if (mt.group(1).equals("video"))
            {
                dataItem("videos.json", id);
                a.purchasedVideos.add(id);
            }
            else
            {
                Map<String, Object> pack = dataItem("packages.json", id);
                a.purchasedPackages.add(id);
                for (Object v : (List<Object>) pack.getOrDefault("videos", new ArrayList<>()))
                {
                    a.purchasedVideos.add(num(v, -1));
                }
            }
            Map<String, Object> t = transaction(a, body);
            t.put("videoId", id);
            a.transactions.add(t);
            return ok();
        }
        return null;
    }

    private Map<String, Object> subscriptionOf(Account a)
    {
        Map<String, Object> sub = a.subscription != null ? a.subscription : a.slaveOf;
        if (sub == null)
        {
            return null;
        }
        Map<String, Object> copy = new LinkedHashMap<>(sub);
        copy.put("linkedEmails", new ArrayList<>(a.linkedEmails));
        return copy;
    }

    /** A receipt no test declared paid is refused with the code the app drops it on. */
    private void requirePaid(Object receipt, int code)
    {
        if (receipt == null || !paidReceipts.contains(String.valueOf(receipt)))
        {
            throw error(402, code, "Purchase not verified");
        }
    }

    private Map<String, Object> transaction(Account a, Map<String, Object> body)
    {
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("id", nextId++);
        t.put("userId", a.id);
        t.put("date", iso(new Date()));
        t.put("inAppItemCode", body.get("inAppItemCode"));
        t.put("itemCode", body.get("inAppItemCode"));
        t.put("receipt", body.get("receipt"));
        t.put("transactionId", body.get("code"));
        t.put("source", "AND");
        return t;
    }

    // ------------------------------------------------------------------ programs, maps, histories

    private Map<String, Object> timestamp(Map<String, Map<String, Object>> store)
    {
        long max = 0;
        for (Map<String, Object> item : store.values())
        {
            max = Math.max(max, parseIso(item.get("modifyDate")));
        }
        Map<String, Object> res = ok();
        res.put("timestamp", max);
        return res;
    }

    private Map<String, Object> save(Map<String, Map<String, Object>> store, String id, Map<String, Object> body, Account a)
    {
        String key = id != null ? id : UUID.randomUUID().toString().replace("-", "");
        body.put("_id", key);
        body.put("deleted", false);
        body.put("userId", a.id);
        if (body.get("modifyDate") == null)
        {
            body.put("modifyDate", iso(new Date()));
        }
        store.put(key, body);
        return body;
    }

    private Object histories(Req r)
    {
        String p = r.path;
        String m = r.method;
        Matcher mt;
        if (p.equals("/V8/histories"))
        {
            Account a = auth(r);
            if (m.equals("POST"))
            {
                Map<String, Object> body = r.json();
                String key = UUID.randomUUID().toString().replace("-", "");
                body.put("_id", key);
                body.put("userId", a.id);
                a.histories.put(key, body);
                Map<String, Object> res = ok();
                res.put("_id", key);
                return res;
            }
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> h : filterHistories(a.histories.values(), r, 1))
            {
                // A sync brings what is at or after the app's oldest local record, a list page what is before it.
                if (r.q("minLocalDate") != null && "true".equals(r.q("sync")) == parseIso(h.get("date")) < parseIso(r.q("minLocalDate")))
                {
                    continue;
                }
                Map<String, Object> head = new LinkedHashMap<>(h);
                head.remove("samples");
                head.remove("pedalingSamples");
                list.add(head);
            }
            long page = r.q("pageNumber") != null ? qlong(r, "pageNumber", 0) : qlong(r, "page", 0);
            return page(list, page, qlong(r, "elementsPerPage", 0));
        }
        if (p.equals("/V8/histories/stats"))
        {
            return historyStats(filterHistories(auth(r).histories.values(), r, 60));
        }
        if (p.equals("/V8/histories/general-stats"))
        {
            return historyStats(new ArrayList<>(auth(r).histories.values()));
        }
        if ((mt = match("/V8/histories/([^/]+)/references", p)) != null && m.equals("POST"))
        {
            Map<String, Object> h = history(auth(r), mt.group(1));
            Map<String, Object> body = r.json();
            for (String key : new String[] { "videoId", "programId", "courseId" })
            {
                h.put(key, body.get(key));
            }
            return ok();
        }
        if ((mt = match("/V8/histories/([^/]+)/pedalingSamples/(\\d+)", p)) != null && m.equals("POST"))
        {
            Map<String, Object> h = history(auth(r), mt.group(1));
            @SuppressWarnings("unchecked")
            List<Object> samples = (List<Object>) h.computeIfAbsent("pedalingSamples", k -> new ArrayList<>());
            int index = Integer.parseInt(mt.group(2));
            Map<String, Object> sample = r.json();
            boolean replaced = false;
            for (int i = 0; i < samples.size(); i++)
            {
                if (samples.get(i) instanceof Map && num(((Map<?, ?>) samples.get(i)).get("index"), -1) == index)
                {
                    samples.set(i, sample);
                    replaced = true;
                }
            }
            if (!replaced)
            {
                samples.add(sample);
            }
            return ok();
        }
        if ((mt = match("/V8/histories/([^/]+)", p)) != null)
        {
            Account a = auth(r);
            Map<String, Object> h = history(a, mt.group(1));
            if (m.equals("DELETE"))
            {
                a.histories.remove(mt.group(1));
                return NO_CONTENT;
            }
            return h;
        }
        return null;
    }

    private Map<String, Object> history(Account a, String id)
    {
        Map<String, Object> h = a.histories.get(id);
        if (h == null)
        {
            throw error(404, 10, "Not found");
        }
        return h;
    }

    /** The app sends the distances in km, and the durations in seconds to the list, in minutes to the stats. */
    private List<Map<String, Object>> filterHistories(Iterable<Map<String, Object>> all, Req r, long secondsPerTimeUnit)
    {
        List<Map<String, Object>> list = new ArrayList<>();
        String title = r.q("title");
        for (Map<String, Object> h : all)
        {
            // A negative type means every type.
            if (qlong(r, "type", -1) >= 0 && num(h.get("type"), -1) != qlong(r, "type", -1))
            {
                continue;
            }
            long duration = num(h.get("duration"), 0);
            if (duration < qlong(r, "timeFrom", 0) * secondsPerTimeUnit
                    || duration > qlong(r, "timeTo", Integer.MAX_VALUE) * secondsPerTimeUnit)
            {
                continue;
            }
            long date = parseIso(h.get("date"));
            if (r.q("dateFrom") != null && date < parseIso(r.q("dateFrom"))
                    || r.q("dateTo") != null && date > parseIso(r.q("dateTo")))
            {
                continue;
            }
            if (title != null && !String.valueOf(h.get("title")).toLowerCase(Locale.ROOT).contains(title.toLowerCase(Locale.ROOT)))
            {
                continue;
            }
            if ("true".equals(r.q("challengeEnabledOnly")) && !Boolean.TRUE.equals(h.get("challengeEnabled")))
            {
                continue;
            }
            double distance = dbl(h.get("distance"));
            if (r.q("distanceFrom") != null && distance < qlong(r, "distanceFrom", 0) * 1000)
            {
                continue;
            }
            if (r.q("distanceTo") != null && qlong(r, "distanceTo", 0) > 0 && distance > qlong(r, "distanceTo", 0) * 1000)
            {
                continue;
            }
            list.add(h);
        }
        list.sort((x, y) -> Long.compare(parseIso(y.get("date")), parseIso(x.get("date"))));
        return list;
    }

    private Map<String, Object> historyStats(List<Map<String, Object>> list)
    {
        long duration = 0;
        double distance = 0;
        long[] perType = new long[8];
        for (Map<String, Object> h : list)
        {
            duration += num(h.get("duration"), 0);
            distance += dbl(h.get("distance"));
            int type = (int) num(h.get("type"), -1);
            if (type >= 0 && type < perType.length)
            {
                perType[type]++;
            }
        }
        Map<String, Object> res = ok();
        res.put("totalDuration", duration);
        res.put("totalDistance", distance);
        res.put("totalPowerMode", perType[0]);
        res.put("totalLevelMode", perType[1]);
        res.put("totalProgramMode", perType[2]);
        res.put("totalMapsCourse", perType[3]);
        res.put("totalConconiTest", perType[4]);
        res.put("totalTrainingTest", perType[5]);
        res.put("totalVideoCourse", perType[6]);
        return res;
    }

    // ------------------------------------------------------------------ videos

    private Map<String, Object> videoFor(Account a, Map<String, Object> v)
    {
        Map<String, Object> copy = new LinkedHashMap<>(v);
        long id = num(v.get("id"), -1);
        copy.put("purchased", a != null && (a.purchasedVideos.contains(id) || dbl(v.get("price")) == 0));
        copy.put("frame", served(v.get("frame")));
        List<Map<String, Object>> list = comments.getOrDefault(id, Collections.emptyList());
        long total = 0;
        int rates = 0;
        for (Map<String, Object> c : list)
        {
            if (c.get("text") == null && num(c.get("rate"), 0) > 0)
            {
                total += num(c.get("rate"), 0);
                rates++;
            }
        }
        copy.put("ratesCount", rates);
        copy.put("totalRate", total);
        return copy;
    }

    @SuppressWarnings("unchecked")
    private Object videos(Req r)
    {
        String p = r.path;
        String m = r.method;
        Matcher mt;
        if (p.equals("/V5/videos"))
        {
            Account a = auth(r);
            String text = r.q("text") != null ? r.q("text") : r.q("title");
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> v : dataList("videos.json"))
            {
                Map<String, Object> video = videoFor(a, v);
                if (text != null && !String.valueOf(v.get("title")).toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT)))
                {
                    continue;
                }
                // purchased=true keeps only the user's videos; false filters nothing.
                if ("true".equals(r.q("purchased")) && !Boolean.TRUE.equals(video.get("purchased")))
                {
                    continue;
                }
                if ("true".equals(r.q("eliteVideo")) && !Boolean.TRUE.equals(v.get("eliteVideo")))
                {
                    continue;
                }
                if (r.q("country") != null && !r.q("country").equals(String.valueOf(v.get("country"))))
                {
                    continue;
                }
                list.add(video);
            }
            return page(list, qlong(r, "page", 0), qlong(r, "elementsPerPage", 0));
        }
        if (p.equals("/V3/video/list/purchased"))
        {
            Account a = auth(r);
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> v : dataList("videos.json"))
            {
                if (a.purchasedVideos.contains(num(v.get("id"), -1)))
                {
                    list.add(videoFor(a, v));
                }
            }
            return page(list, qlong(r, "page", 0), qlong(r, "elementsPerPage", 0));
        }
        if ((mt = match("/V3/video/(\\d+)", p)) != null)
        {
            return videoFor(auth(r), dataItem("videos.json", Long.parseLong(mt.group(1))));
        }
        if ((mt = match("/V3/video/(\\d+)/resolutions", p)) != null)
        {
            auth(r);
            return dataItem("videos.json", Long.parseLong(mt.group(1)));
        }
        if ((mt = match("/V3/video/(\\d+)/data", p)) != null)
        {
            auth(r);
            dataItem("videos.json", Long.parseLong(mt.group(1)));
            return file("videos/" + mt.group(1) + ".csv");
        }
        if ((mt = match("/V3/video/(\\d+)/download/1", p)) != null)
        {
            Account a = auth(r);
            long id = Long.parseLong(mt.group(1));
            Map<String, Object> video = videoFor(a, dataItem("videos.json", id));
            if (!Boolean.TRUE.equals(video.get("purchased")))
            {
                throw error(403, 21, "Video not purchased");
            }
            Map<String, Object> res = ok();
            String host = "http://127.0.0.1:" + getPort();
            res.put("uri", host + "/files/videos/" + id + "_" + r.q("resolution") + ".mp4");
            return res;
        }
        if ((mt = match("/V3/video/(\\d+)/protect", p)) != null && m.equals("POST"))
        {
            Account a = auth(r);
            protectedVideos.computeIfAbsent(Long.parseLong(mt.group(1)), k -> new HashSet<>()).add(a.id);
            return NO_CONTENT;
        }
        if ((mt = match("/V2/(comment|rate)/(\\d+)", p)) != null && m.equals("POST"))
        {
            Account a = auth(r);
            long id = Long.parseLong(mt.group(2));
            dataItem("videos.json", id);
            Map<String, Object> body = r.json();
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("date", iso(new Date()));
            c.put("userId", a.id);
            // The app posts a comment and then the rating with the same body: the comment keeps the
            // text and its author's stars, the rating no text, and only ratings make the video's rate
            c.put("text", mt.group(1).equals("comment") ? body.get("text") : null);
            c.put("rate", body.get("rate"));
            comments.computeIfAbsent(id, k -> new ArrayList<>()).add(c);
            return ok();
        }
        if ((mt = match("/V2/commentslist/(\\d+)", p)) != null)
        {
            auth(r);
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> c : comments.getOrDefault(Long.parseLong(mt.group(1)), Collections.emptyList()))
            {
                if (c.get("text") != null)
                {
                    list.add(c);
                }
            }
            return page(list, qlong(r, "page", 0), qlong(r, "elementsPerPage", 0));
        }
        if ((mt = match("/V8/videos/(\\d+)/has-already-voted", p)) != null)
        {
            Account a = auth(r);
            boolean voted = false;
            for (Map<String, Object> c : comments.getOrDefault(Long.parseLong(mt.group(1)), Collections.emptyList()))
            {
                voted |= num(c.get("userId"), -1) == a.id && num(c.get("rate"), 0) > 0;
            }
            Map<String, Object> res = ok();
            res.put("value", voted);
            return res;
        }
        if (p.equals("/V3/package/list"))
        {
            Account a = auth(r);
            String text = r.q("text");
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> pack : dataList("packages.json"))
            {
                if (text == null || String.valueOf(pack.get("name")).toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT)))
                {
                    Map<String, Object> copy = new LinkedHashMap<>(pack);
                    copy.put("purchased", a.purchasedPackages.contains(num(pack.get("id"), -1)));
                    list.add(copy);
                }
            }
            return page(list, qlong(r, "page", 0), qlong(r, "elementsPerPage", 0));
        }
        if ((mt = match("/V3/package/(\\d+)/content", p)) != null)
        {
            Account a = auth(r);
            Map<String, Object> pack = dataItem("packages.json", Long.parseLong(mt.group(1)));
            List<Map<String, Object>> list = new ArrayList<>();
            for (Object id : (List<Object>) pack.getOrDefault("videos", new ArrayList<>()))
            {
                list.add(videoFor(a, dataItem("videos.json", num(id, -1))));
            }
            return page(list, 0, 0);
        }
        return null;
    }

    /** A path in the data files is a page or picture this server serves: its full address. */
    private Object served(Object url)
    {
        return url instanceof String && ((String) url).startsWith("/") ? "http://127.0.0.1:" + getPort() + url : url;
    }

    private Object file(String relative)
    {
        File f = new File(new File(dataDir, "files"), relative).getAbsoluteFile();
        if (relative.contains("..") || !f.isFile())
        {
            throw error(404, 10, "No such file");
        }
        try
        {
            return Files.readAllBytes(f.toPath());
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    // ------------------------------------------------------------------ challenges

    private static long ownerId(Map<String, Object> challenge, String side)
    {
        Object o = challenge.get(side);
        return o instanceof Map ? num(((Map<?, ?>) o).get("id"), -1) : -1;
    }

    private Map<String, Object> challenge(long id)
    {
        for (Map<String, Object> c : challenges)
        {
            if (num(c.get("id"), -1) == id)
            {
                return c;
            }
        }
        throw error(404, 10, "No such challenge");
    }

    private Object challenges(Req r)
    {
        String p = r.path;
        String m = r.method;
        Matcher mt;
        if (p.equals("/V3/challenge/launch") && m.equals("POST"))
        {
            Account a = auth(r);
            Map<String, Object> c = r.json();
            long userId = ownerId(c, "user");
            if (!accounts.containsKey(userId))
            {
                throw error(404, 10, "No such user");
            }
            c.put("id", nextId++);
            Map<String, Object> challenger = new LinkedHashMap<>(publicUser(a));
            c.put("challenger", challenger);
            c.put("user", new LinkedHashMap<>(publicUser(accounts.get(userId))));
            c.put("challengeLaunchDate", iso(new Date()));
            c.put("refused", null);
            c.put("won", null);
            challenges.add(c);
            return c;
        }
        if (p.equals("/V3/challenge/received") || p.equals("/V3/challenge/launched"))
        {
            Account a = auth(r);
            boolean received = p.endsWith("received");
            long from = parseIso(r.q("dateFrom"));
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> c : challenges)
            {
                if (ownerId(c, received ? "user" : "challenger") != a.id || parseIso(c.get("challengeLaunchDate")) < from)
                {
                    continue;
                }
                String type = r.q("type");
                if (type != null && c.get(type.equals("video") ? "video" : type.equals("map") ? "mapId" : "programId") == null)
                {
                    continue;
                }
                boolean completed = c.get("challengeResultDate") != null;
                if ("true".equals(r.q("completed")) && !completed || "true".equals(r.q("pending")) && completed)
                {
                    continue;
                }
                if ("false".equals(r.q("refused")) && Boolean.TRUE.equals(c.get("refused")))
                {
                    continue;
                }
                list.add(c);
            }
            return list;
        }
        if ((mt = match("/V3/challenge/(\\d+)/(accept|refuse)", p)) != null && m.equals("POST"))
        {
            Account a = auth(r);
            Map<String, Object> c = challenge(Long.parseLong(mt.group(1)));
            if (ownerId(c, "user") != a.id)
            {
                throw error(403, 22, "Not your challenge");
            }
            c.put("refused", mt.group(2).equals("refuse"));
            return c;
        }
        if (p.equals("/V3/challenge/result") && m.equals("POST"))
        {
            Account a = auth(r);
            Map<String, Object> body = r.json();
            Map<String, Object> c = challenge(num(body.get("id"), -1));
            if (ownerId(c, "user") != a.id)
            {
                throw error(403, 22, "Not your challenge");
            }
            c.put("result", body.get("result"));
            c.put("challengeResultDate", iso(new Date()));
            // The app decides by its rule for the type (a shorter time wins a video or map ride, a
            // longer distance a program; an expired challenge is lost) and sends it.
            c.put("won", body.get("won"));
            return c;
        }
        if (p.equals("/V3/challenge/stats"))
        {
            Account a = auth(r);
            int launched = 0, receivedCount = 0, refused = 0, won = 0, lost = 0;
            for (Map<String, Object> c : challenges)
            {
                boolean mine = ownerId(c, "user") == a.id;
                if (ownerId(c, "challenger") == a.id)
                {
                    launched++;
                }
                if (mine)
                {
                    receivedCount++;
                    refused += Boolean.TRUE.equals(c.get("refused")) ? 1 : 0;
                    won += Boolean.TRUE.equals(c.get("won")) ? 1 : 0;
                    lost += Boolean.FALSE.equals(c.get("won")) ? 1 : 0;
                }
            }
            Map<String, Object> res = ok();
            res.put("launched", launched);
            res.put("received", receivedCount);
            res.put("refused", refused);
            res.put("won", won);
            res.put("lost", lost);
            return res;
        }
        if (p.equals("/V3/challenge/ranking"))
        {
            auth(r);
            List<Map<String, Object>> list = new ArrayList<>();
            for (Account a : accounts.values())
            {
                int won = 0, lost = 0;
                for (Map<String, Object> c : challenges)
                {
                    if (ownerId(c, "user") == a.id && c.get("won") != null)
                    {
                        won += Boolean.TRUE.equals(c.get("won")) ? 1 : 0;
                        lost += Boolean.FALSE.equals(c.get("won")) ? 1 : 0;
                    }
                }
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("user_id", a.id);
                row.put("firstName", a.data.get("firstName"));
                row.put("lastName", a.data.get("lastName"));
                row.put("email", a.data.get("email"));
                row.put("win", won);
                row.put("lost", lost);
                row.put("points", won * 3 - lost);
                list.add(row);
            }
            list.sort((x, y) -> Long.compare(num(y.get("points"), 0), num(x.get("points"), 0)));
            return page(list, qlong(r, "page", 0), qlong(r, "elementsPerPage", 0));
        }
        return null;
    }

    // ------------------------------------------------------------------ outside hosts

    private Object external(Req r)
    {
        String rest = r.path.substring("/ext/".length());
        int slash = rest.indexOf('/');
        String host = slash < 0 ? rest : rest.substring(0, slash);
        String path = slash < 0 ? "/" : rest.substring(slash);
        if (host.startsWith("users-api.") && path.equals("/V5/users/me"))
        {
            return publicUser(auth(r));
        }
        if (host.startsWith("helpdesk.") && path.equals("/api/v2/uploads.json") && r.method.equals("POST"))
        {
            String token = UUID.randomUUID().toString();
            helpdeskUploads.put(token, r.body);
            Map<String, Object> upload = ok();
            upload.put("token", token);
            upload.put("filename", r.q("filename"));
            Map<String, Object> res = ok();
            res.put("upload", upload);
            throw new Reply(201, res);
        }
        if (host.startsWith("helpdesk.") && path.equals("/api/v2/requests.json") && r.method.equals("POST"))
        {
            @SuppressWarnings("unchecked")
            Map<String, Object> request = (Map<String, Object>) r.json().get("request");
            if (request == null)
            {
                throw error(422, 1, "Missing request");
            }
            request.put("id", (long) helpdeskRequests.size() + 1);
            helpdeskRequests.add(request);
            Map<String, Object> res = ok();
            res.put("request", request);
            throw new Reply(201, res);
        }
        if (r.method.equals("GET"))
        {
            return file("ext/" + host + path);
        }
        throw error(404, 10, "No such endpoint");
    }

    // ------------------------------------------------------------------ test-only administration

    private Object admin(Req r)
    {
        String p = r.path;
        Account a = r.q("email") != null ? findByEmail(r.q("email")) : null;
        if (a == null && (p.equals("/admin/users") || p.equals("/admin/problems") || p.equals("/admin/subscriptions")))
        {
            throw error(404, 10, "No such user");
        }
        switch (p)
        {
            case "/admin/users":
            {
                Map<String, Object> res = publicUser(a);
                res.put("password", a.password);
                res.put("settings", a.settings);
                res.put("newsletter", a.newsletter);
                res.put("eliteGruppo", a.eliteGruppo);
                res.put("hasImage", a.image != null);
                res.put("programs", new ArrayList<>(a.programs.values()));
                res.put("maps", new ArrayList<>(a.maps.values()));
                res.put("histories", new ArrayList<>(a.histories.values()));
                res.put("events", a.events);
                res.put("statistics", new ArrayList<Object>(a.statistics));
                res.put("statisticRows", new ArrayList<Object>(a.statisticRows));
                res.put("wonBadges", new ArrayList<>(a.wonBadges));
                res.put("pushTokens", new ArrayList<Object>(a.pushTokens));
                res.put("acceptedContracts", new ArrayList<>(a.acceptedContracts.keySet()));
                return res;
            }
            case "/admin/problems":
                a.problems = true;
                return ok();
            case "/admin/receipts":
                paidReceipts.add(r.q("receipt"));
                return ok();
            case "/admin/coupons":
            {
                Map<String, Object> coupon = r.json();
                coupons.put(String.valueOf(coupon.get("code")), coupon);
                return ok();
            }
            case "/admin/subscriptions":
            {
                Map<String, Object> sub = r.json();
                if ("true".equals(r.q("expired")))
                {
                    a.lastExpiredSubscription = sub;
                }
                else
                {
                    a.subscription = sub;
                }
                return ok();
            }
            case "/admin/helpdesk":
            {
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> request : helpdeskRequests)
                {
                    Map<String, Object> copy = new LinkedHashMap<>(request);
                    List<Object> files = new ArrayList<>();
                    Object comment = request.get("comment");
                    Object uploads = comment instanceof Map ? ((Map<?, ?>) comment).get("uploads") : null;
                    if (uploads instanceof List)
                    {
                        for (Object token : (List<?>) uploads)
                        {
                            byte[] data = helpdeskUploads.get(String.valueOf(token));
                            files.add(data == null ? null : new String(data, StandardCharsets.UTF_8));
                        }
                    }
                    copy.put("attachments", files);
                    list.add(copy);
                }
                return list;
            }
            default:
                throw error(404, 10, "No such admin endpoint");
        }
    }
}
