package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import ralrarex.android.util.Base64;
import ralrarex.android.util.Encrypter;
import ralrarex.android.util.MD5;
import ralrarex.android.util.StreamUtil;

/**
 * Stand-in for the game's HTTP server (the maker's server, which the app reaches at the host set
 * in R.string.server_host). It listens on this machine over HTTPS (key and certificate for
 * 127.0.0.1 in stubs/server/server.p12, the JVM's javax.net.ssl key and trust store as the pom
 * sets them), keeps everything in memory and answers only from what clients stored. The start
 * command and the tests that need it start it.
 *
 * Requests: the path ends in the endpoint name ("/androidlogin.php"); the query is _1 = URL-encoded
 * Base64 of the query text put through Encrypter with the app's key (hidden in the code, so
 * empty), _2 = MD5 of that Base64 text and, with a body, _3 = MD5 of the body; a mismatch is
 * refused (400). Parameters in clear (a queued task's userid) are read as well. userid names the
 * user; an unknown endpoint gives 404; a refusal the app shows gives status 210 with its text.
 *
 * Replies of login.php are text; of counter.php, user_counter.php and regist_market_purchase.php
 * empty; of the others parts, each an int length (big-endian) and its bytes.
 * - login.php (body: signature): a new user when userid is empty or unknown. Lines: the product
 *   id (pid), server time (ms), user id, token (the user's friend ID, a number), the user's state.
 * - counter.php / user_counter.php: values=key+N,... added to the app's / the user's counters.
 * - gamedata.php mode=set, get or set,get: the body holds, per mode in that order, int n and n
 *   records (int pid, int number, int friendId, int m, m x (string name, int length or -1,
 *   bytes)). friendId 0 is the user's own row, another the row of the user with that friend ID.
 *   A set stores each value: text columns (s0.., country, ins_date, login, upload) take the SQL
 *   text '...' (anything else is refused, 400, as SQL would) or CURRENT_TIMESTAMP(); other
 *   columns a number, col+N / col-N computed on the stored number, or the bytes as sent. A get
 *   answers one part per asked row that exists: int pid, int number, int friendId (as
 *   asked), int m, m x (string name, int length or -1, bytes); t_user.name is the owner's
 *   friend name.
 * - gamedata.php mode=rank: get=keys, where=col op value,... (op <=> <> != =, text as above),
 *   column (sorted on as a number), order DESC or ASC, top (rows per list, 0 = all), friendid
 *   (the user's friend ID), self. Part 0 lists the top rows; with self=1 part 1 the rows around
 *   the user's best row. Each part: int n, n x (int number, int friendId, int rank, then per get
 *   key int length or -1 and bytes).
 * - lineup.php mode=list&time=T: one part per entry, UTF-8 "url\tdescription\timagefile", when
 *   the list changed after T (ms), none otherwise; mode=img&files=a,b: one part per file, its
 *   bytes (empty when unknown). Entries are the ones given to addLineup.
 * - friend/*.php answer one part. A friend line is "friendID|URL-encoded name|status|minutes"
 *   (status 1 = a request to the asking user, 3 = friends). regist_friend (name, m = play
 *   minutes when given) names the user; friend_search (friendid) gives that user's line or
 *   nothing; friend_get the user's own line (status 0) then the requests to the user and the
 *   friends, joined by ','; friend_random a named user who is neither; friend_apply (friendid,
 *   max) asks that user; friend_approve (friendid, max) makes the user who asked a friend
 *   (refused without a request); friend_refuse (friendid) drops the request or the friendship.
 *   Applying or approving with max friends already is refused.
 * - virtual_currency.php (body: tab-joined payment lines): stored; one part, int 1.
 * - regist_market_purchase.php (body: tab-joined purchase lines): stored.
 * - the shop code request (its endpoint and parameter names are hidden in the code, so the path
 *   is "/android" and the code the parameter with no name): one part, the UTF-8 lines given to
 *   addShopCode for that code, once; an unknown code is refused.
 */
public class GameServer implements HttpHandler {

    /** The app's request key (hidden in the code, so empty). */
    private static final byte[] KEY = new byte[0];
    private static final Pattern TEXT_COLUMN = Pattern.compile("s[0-9]+|country|ins_date|login|upload");
    private static final Pattern EXPRESSION = Pattern.compile("([A-Za-z_][A-Za-z0-9_]*)\\s*([+-])\\s*([0-9]+)");
    private static final Pattern NUMBER = Pattern.compile("-?[0-9]+");
    private static final String[] OPERATORS = { "<=>", "<>", "!=", "=" };
    private static final String[] ENDPOINTS = { "login.php", "user_counter.php", "counter.php", "gamedata.php",
            "lineup.php", "friend/regist_friend.php", "friend/friend_search.php", "friend/friend_get.php",
            "friend/friend_random.php", "friend/friend_apply.php", "friend/friend_approve.php",
            "friend/friend_refuse.php", "virtual_currency.php", "regist_market_purchase.php" };

    private static class User {
        String id;
        String token;
        String name = "";
        int minutes;
        int state;
        int ban;
        Map<String, Long> counters = new HashMap<String, Long>();
    }

    private static class Row {
        int id;
        String pid;
        User owner;
        int number;
        Map<String, byte[]> values = new LinkedHashMap<String, byte[]>();
    }

    /** A refusal shown to the user: status 210 with the text. */
    private static class Refusal extends Exception {
        Refusal(String text) {
            super(text);
        }
    }

    private final HttpsServer server;
    private final Random random = new Random();
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, Long> counters = new HashMap<String, Long>();
    private final List<Row> rows = new ArrayList<Row>();
    /** Pending requests "from>to" and friendships "a>b" (both ways), by friend ID. */
    private final List<String> requests = new ArrayList<String>();
    private final List<String> friends = new ArrayList<String>();
    private final List<String[]> lineup = new ArrayList<String[]>();
    private final Map<String, byte[]> lineupImages = new HashMap<String, byte[]>();
    private long lineupTime;
    private final List<String> payments = new ArrayList<String>();
    private final List<String> purchases = new ArrayList<String>();
    private final Map<String, String> shopCodes = new HashMap<String, String>();

    private GameServer(int port) throws IOException {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        try {
            // the key of javax.net.ssl.keyStore (stubs/server/server.p12, for 127.0.0.1)
            server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        server.createContext("/", this);
        server.start();
    }

    /** Starts a server on 127.0.0.1 at port (0 = a free one). */
    public static GameServer start(int port) throws IOException {
        return new GameServer(port);
    }

    /** host:port, as the app's server setting names it. */
    public String getHost() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Adds an entry to the lineup list, with its image. */
    public synchronized void addLineup(String url, String description, String imageFile, byte[] image) {
        lineup.add(new String[] { url, description, imageFile });
        lineupImages.put(imageFile, image);
        lineupTime = System.currentTimeMillis();
    }

    /** Makes code a shop code that gives these lines ("key,title" or "index\tlabel", one a line). */
    public synchronized void addShopCode(String code, String lines) {
        shopCodes.put(code, lines);
    }

    public synchronized int getUserCount() {
        return users.size();
    }

    /** The token (friend ID) of the user with this id, null when there is none. */
    public synchronized String getToken(String userId) {
        User u = users.get(userId);
        return u == null ? null : u.token;
    }

    /** The app's counter (counter.php) named key. */
    public synchronized long getCounter(String key) {
        Long n = counters.get(key);
        return n == null ? 0 : n;
    }

    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] reply;
        String name = null;
        String log = "";
        try {
            byte[] body = readAll(exchange.getRequestBody());
            Map<String, String> p = new HashMap<String, String>();
            String raw = exchange.getRequestURI().getRawQuery();
            parse(raw == null ? "" : raw, p);
            String q = p.remove("_1");
            if (q != null) {
                if (!MD5.hash(q.getBytes(StandardCharsets.US_ASCII)).equals(p.remove("_2")))
                    throw new IllegalArgumentException("bad _2");
                byte[] data = Base64.decode(q.getBytes(StandardCharsets.US_ASCII));
                Encrypter.decrypt(data, KEY);
                log = new String(data, StandardCharsets.UTF_8);
                Map<String, String> clear = p;
                p = new HashMap<String, String>();
                parse(log, p);
                for (Map.Entry<String, String> e : clear.entrySet())
                    if (!p.containsKey(e.getKey()))
                        p.put(e.getKey(), e.getValue());
            }
            String hash = p.remove("_3");
            if (body.length > 0 && !MD5.hash(body).equals(hash))
                throw new IllegalArgumentException("bad _3");
            String path = exchange.getRequestURI().getPath();
            for (String e : ENDPOINTS) {
                if (path.endsWith(e)) {
                    name = e;
                    break;
                }
            }
            if (name == null && path.endsWith("/android"))
                name = "";
            synchronized (this) {
                reply = name == null ? null : answer(name, p, body);
            }
            if (reply == null) {
                status = 404;
                reply = new byte[0];
            }
        } catch (Refusal e) {
            status = 210;
            reply = e.getMessage().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 400;
            reply = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        System.out.println("[server] " + (name == null ? exchange.getRequestURI().getPath() : name) + " " + log + " -> " + status);
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    private byte[] answer(String name, Map<String, String> p, byte[] body) throws IOException, Refusal {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (name.equals("login.php")) {
            User u = users.get(value(p, "userid"));
            if (u == null) {
                u = new User();
                do {
                    u.id = Long.toHexString(random.nextLong() | Long.MIN_VALUE);
                } while (users.containsKey(u.id));
                do {
                    u.token = String.valueOf(10000000 + random.nextInt(90000000));
                } while (byToken(u.token) != null);
                users.put(u.id, u);
                System.out.println("[server] new user " + u.id + ", token " + u.token);
            }
            String text = value(p, "pid") + "\n" + System.currentTimeMillis() + "\n" + u.id + "\n" + u.token + "\n" + u.state + "\n";
            return text.getBytes(StandardCharsets.UTF_8);
        }
        if (name.endsWith("counter.php")) {
            Map<String, Long> to = counters;
            if (name.equals("user_counter.php"))
                to = user(p).counters;
            for (String v : value(p, "values").split(",")) {
                Matcher m = Pattern.compile("(.*?)([+-]?[0-9]+)").matcher(v);
                if (m.matches()) {
                    Long n = to.get(m.group(1));
                    to.put(m.group(1), (n == null ? 0 : n) + Long.parseLong(m.group(2).replace("+", "")));
                }
            }
            return out.toByteArray();
        }
        if (name.equals("gamedata.php"))
            return value(p, "mode").equals("rank") ? rank(p) : gamedata(p, body);
        if (name.equals("lineup.php")) {
            if (value(p, "mode").equals("img")) {
                for (String f : value(p, "files").split(",")) {
                    byte[] img = lineupImages.get(f.trim());
                    part(out, img == null ? new byte[0] : img);
                }
            } else if (lineupTime > number(value(p, "time"))) {
                for (String[] e : lineup)
                    part(out, (e[0] + "\t" + e[1] + "\t" + e[2]).getBytes(StandardCharsets.UTF_8));
            }
            return out.toByteArray();
        }
        if (name.startsWith("friend/")) {
            part(out, friend(name.substring(7), user(p), p).getBytes(StandardCharsets.UTF_8));
            return out.toByteArray();
        }
        if (name.length() == 0) {
            String lines = shopCodes.remove(value(p, ""));
            if (lines == null)
                throw new Refusal("Unknown shop code");
            part(out, lines.getBytes(StandardCharsets.UTF_8));
            return out.toByteArray();
        }
        String text = new String(body, StandardCharsets.UTF_8);
        if (name.equals("virtual_currency.php")) {
            for (String line : text.split("\t"))
                payments.add(value(p, "userid") + "," + line);
            ByteArrayOutputStream one = new ByteArrayOutputStream();
            StreamUtil.writeInt(one, 1);
            part(out, one.toByteArray());
            return out.toByteArray();
        }
        for (String line : text.split("\t"))
            purchases.add(value(p, "userid") + "," + line);
        return out.toByteArray();
    }

    private byte[] gamedata(Map<String, String> p, byte[] body) throws IOException, Refusal {
        User me = user(p);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = new ByteArrayInputStream(body);
        for (String mode : value(p, "mode").split(",")) {
            int n = StreamUtil.readInt(in);
            for (int i = 0; i < n; i++) {
                int pid = StreamUtil.readInt(in);
                int number = StreamUtil.readInt(in);
                int friendId = StreamUtil.readInt(in);
                User owner = friendId == 0 ? me : byToken(String.valueOf(friendId));
                Row row = owner == null ? null : row(value(p, "pid"), owner, number, mode.equals("set"));
                int m = StreamUtil.readInt(in);
                ByteArrayOutputStream rec = new ByteArrayOutputStream();
                StreamUtil.writeInt(rec, pid);
                StreamUtil.writeInt(rec, number);
                StreamUtil.writeInt(rec, friendId);
                StreamUtil.writeInt(rec, m);
                for (int j = 0; j < m; j++) {
                    String col = StreamUtil.readString(in);
                    byte[] data = StreamUtil.readByteArray(in);
                    if (mode.equals("set"))
                        store(row, col, data);
                    StreamUtil.writeString(rec, col);
                    StreamUtil.writeByteArray(rec, row == null ? null : column(row, col), true);
                }
                if (mode.equals("get") && row != null)
                    part(out, rec.toByteArray());
            }
        }
        return out.toByteArray();
    }

    private void store(Row row, String col, byte[] data) throws Refusal {
        if (row == null)
            throw new Refusal("No such user");
        String text = data == null ? null : new String(data, StandardCharsets.UTF_8);
        if (text != null && TEXT_COLUMN.matcher(col).matches()) {
            text = text.trim();
            if (text.equals("CURRENT_TIMESTAMP()"))
                text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            else
                text = literal(text);
            data = text.getBytes(StandardCharsets.UTF_8);
        } else if (text != null) {
            Matcher m = EXPRESSION.matcher(text.trim());
            if (m.matches()) {
                long n = number(text(row.values.get(m.group(1))));
                long d = Long.parseLong(m.group(3));
                data = String.valueOf(m.group(2).equals("+") ? n + d : n - d).getBytes(StandardCharsets.UTF_8);
            }
        }
        row.values.put(col, data);
    }

    private byte[] rank(Map<String, String> p) throws IOException, Refusal {
        String[] keys = value(p, "get").split(",");
        String column = value(p, "column");
        int sign = value(p, "order").equalsIgnoreCase("ASC") ? 1 : -1;
        List<Row> list = new ArrayList<Row>();
        for (Row r : rows)
            if (r.pid.equals(value(p, "pid")) && matches(r, value(p, "where")))
                list.add(r);
        list.sort((a, b) -> {
            int c = sign * Long.compare(number(text(column(a, column))), number(text(column(b, column))));
            return c != 0 ? c : Integer.compare(a.id, b.id);
        });
        int top = (int)number(value(p, "top"));
        if (top <= 0)
            top = list.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        part(out, rankList(list, 0, Math.min(top, list.size()), keys));
        if (value(p, "self").equals("1")) {
            User self = byToken(value(p, "friendid"));
            if (self == null)
                self = user(p);
            int at = -1;
            for (int i = 0; i < list.size() && at == -1; i++)
                if (list.get(i).owner == self)
                    at = i;
            int from = Math.max(0, Math.min(at - top / 2, list.size() - top));
            part(out, at == -1 ? rankList(list, 0, 0, keys) : rankList(list, from, Math.min(from + top, list.size()), keys));
        }
        return out.toByteArray();
    }

    private byte[] rankList(List<Row> list, int from, int to, String[] keys) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamUtil.writeInt(out, to - from);
        for (int i = from; i < to; i++) {
            Row r = list.get(i);
            StreamUtil.writeInt(out, r.number);
            StreamUtil.writeInt(out, Integer.parseInt(r.owner.token));
            StreamUtil.writeInt(out, i + 1);
            for (String k : keys)
                StreamUtil.writeByteArray(out, column(r, k.trim()), true);
        }
        return out.toByteArray();
    }

    /** Every "col op value" of the comma-separated where holds for the row. */
    private boolean matches(Row r, String where) {
        for (String cond : where.split(",")) {
            cond = cond.trim();
            for (String op : OPERATORS) {
                int i = cond.indexOf(op);
                if (i <= 0)
                    continue;
                String col = cond.substring(0, i).trim();
                String have = text(column(r, col));
                String want = cond.substring(i + op.length()).trim();
                if (TEXT_COLUMN.matcher(col).matches())
                    want = literal(want);
                boolean equal = have != null && (have.equals(want)
                        || NUMBER.matcher(have).matches() && NUMBER.matcher(want).matches() && number(have) == number(want));
                if (equal != (op.equals("=") || op.equals("<=>")))
                    return false;
                break;
            }
        }
        return true;
    }

    /** A row's column, with the owner's and the row's own fields. */
    private byte[] column(Row r, String col) {
        String v;
        if (col.equals("friendid"))
            v = r.owner.token;
        else if (col.equals("number"))
            v = String.valueOf(r.number);
        else if (col.equals("pid"))
            v = r.pid;
        else if (col.equals("ban"))
            v = String.valueOf(r.owner.ban);
        else if (col.equals("t_user.name"))
            v = r.owner.name.length() == 0 ? null : r.owner.name;
        else
            return r.values.get(col);
        return v == null ? null : v.getBytes(StandardCharsets.UTF_8);
    }

    private String friend(String call, User me, Map<String, String> p) throws Refusal {
        User other = byToken(value(p, "friendid"));
        if (call.equals("regist_friend.php")) {
            me.name = value(p, "name");
            if (p.containsKey("m"))
                me.minutes = (int)number(value(p, "m"));
            return "";
        }
        if (call.equals("friend_search.php"))
            return other == null || other == me || other.name.length() == 0 ? "" : line(other, Math.max(1, status(other, me)));
        if (call.equals("friend_get.php")) {
            // the user's own line (status 0) first, so the reply is never empty: the app keeps
            // its lists when the reply is empty
            String text = line(me, 0);
            for (User u : users.values()) {
                if (requests.contains(u.token + ">" + me.token) || friends.contains(u.token + ">" + me.token))
                    text += "," + line(u, status(u, me));
            }
            return text;
        }
        if (call.equals("friend_random.php")) {
            List<User> list = new ArrayList<User>();
            for (User u : users.values())
                if (u != me && u.name.length() > 0 && status(u, me) == 0)
                    list.add(u);
            return list.isEmpty() ? "" : line(list.get(random.nextInt(list.size())), 1);
        }
        if (other == null || other == me)
            throw new Refusal("No such friend ID");
        if (call.equals("friend_refuse.php")) {
            requests.remove(other.token + ">" + me.token);
            requests.remove(me.token + ">" + other.token);
            friends.remove(other.token + ">" + me.token);
            friends.remove(me.token + ">" + other.token);
            return "";
        }
        int max = (int)number(value(p, "max"));
        if (p.containsKey("max") && friendCount(me) >= max)
            throw new Refusal("Your friend list is full");
        if (call.equals("friend_apply.php")) {
            if (status(other, me) == 0 && !requests.contains(me.token + ">" + other.token))
                requests.add(me.token + ">" + other.token);
        } else if (requests.remove(other.token + ">" + me.token)) {
            friends.add(other.token + ">" + me.token);
            friends.add(me.token + ">" + other.token);
        } else {
            throw new Refusal("No request from this friend");
        }
        return "";
    }

    /** 3 for friends, 1 for a request from u to me, 0 otherwise. */
    private int status(User u, User me) {
        if (friends.contains(u.token + ">" + me.token))
            return 3;
        return requests.contains(u.token + ">" + me.token) ? 1 : 0;
    }

    private int friendCount(User me) {
        int n = 0;
        for (String f : friends)
            if (f.endsWith(">" + me.token))
                n++;
        return n;
    }

    private String line(User u, int status) {
        try {
            return u.token + "|" + URLEncoder.encode(u.name, "UTF-8") + "|" + status + "|" + u.minutes;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Row row(String pid, User owner, int number, boolean create) {
        for (Row r : rows)
            if (r.pid.equals(pid) && r.owner == owner && r.number == number)
                return r;
        if (!create)
            return null;
        Row r = new Row();
        r.id = rows.size() + 1;
        r.pid = pid;
        r.owner = owner;
        r.number = number;
        rows.add(r);
        return r;
    }

    private User user(Map<String, String> p) throws Refusal {
        User u = users.get(value(p, "userid"));
        if (u == null)
            throw new Refusal("Please log in again");
        return u;
    }

    private User byToken(String token) {
        for (User u : users.values())
            if (u.token.equals(token))
                return u;
        return null;
    }

    private static String value(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v;
    }

    private static String text(byte[] data) {
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    private static long number(String text) {
        try {
            return Long.parseLong(text == null ? "" : text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The text of the SQL literal 'it''s' (it's); anything else is refused, as SQL would. */
    private static String literal(String text) {
        String inner = text.length() >= 2 && text.startsWith("'") && text.endsWith("'") ? text.substring(1, text.length() - 1) : "'";
        if (inner.replace("''", "").indexOf('\'') != -1)
            throw new IllegalArgumentException("not an SQL text: " + text);
        return inner.replace("''", "'");
    }

    private static void parse(String query, Map<String, String> p) throws IOException {
        for (String pair : query.split("&")) {
            if (pair.length() == 0)
                continue;
            int i = pair.indexOf('=');
            String k = i == -1 ? pair : pair.substring(0, i);
            p.put(URLDecoder.decode(k, "UTF-8"), i == -1 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
    }

    private static void part(ByteArrayOutputStream out, byte[] data) throws IOException {
        StreamUtil.writeInt(out, data.length);
        out.write(data);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }
}
