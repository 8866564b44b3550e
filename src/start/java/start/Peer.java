package start;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import data.Sweets;
import ralrarex.android.system.GameDataRecord;
import ralrarex.android.util.MD5;
import ralrarex.android.util.StreamUtil;
import system.KairoService;

/**
 * A second player on the game-server stand-in, for the friend jobs: it logs in as a user of its
 * own and calls the friend endpoints with plain HTTP (the stand-in reads parameters sent in
 * clear). A refusal (status 210) throws an IOException with the server's text.
 */
public class Peer {

    private final String host;
    private String userId = "";
    /** The peer's friend ID. */
    public final String token;
    private String name = "";

    /** Logs in as a new user on the stand-in at host (host:port). */
    public Peer(String host) throws IOException {
        this.host = host;
        String[] lines = new String(call("login.php", ""), StandardCharsets.UTF_8).split("\n");
        userId = lines[2].trim();
        token = lines[3].trim();
    }

    /** Registers the peer's nickname, keeping its play minutes. */
    public void name(String name) throws IOException {
        this.name = name;
        friend("regist_friend", "name=" + URLEncoder.encode(name, "UTF-8"));
    }

    /** Sets the peer's play time, in minutes (reported with its nickname). */
    public void play(int minutes) throws IOException {
        friend("regist_friend", "name=" + URLEncoder.encode(name, "UTF-8") + "&m=" + minutes);
    }

    /** Calls friend/NAME.php with the given parameters; the text of its reply part. */
    public String friend(String endpoint, String params) throws IOException {
        byte[] reply = call("friend/" + endpoint + ".php", params);
        return reply.length < 4 ? "" : new String(reply, 4, reply.length - 4, StandardCharsets.UTF_8);
    }

    private byte[] call(String endpoint, String params) throws IOException {
        HttpURLConnection connection = (HttpURLConnection)new URL("https://" + host + "/android" + endpoint + "?pid=91&userid=" + userId + "&" + params).openConnection();
        InputStream in = connection.getResponseCode() == 200 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; in != null && (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        if (connection.getResponseCode() != 200) {
            throw new IOException(connection.getResponseCode() + " " + out.toString("UTF-8"));
        }
        return out.toByteArray();
    }

    /**
     * Saves the peer's shop record in the layout MatchForm saves: v0 the score, s0 the shop name,
     * d1 the shop (shelf, table and counter level, hall points, the best sweets, eight types).
     */
    public void shop(String shopName, long score, Sweets sweets) throws IOException {
        GameDataRecord record = new GameDataRecord((byte)0);
        record.putLong("v0", score);
        record.put("s0", shopName);
        ByteArrayOutputStream d1 = new ByteArrayOutputStream();
        StreamUtil.writeShort(d1, (short)2);
        StreamUtil.writeShort(d1, (short)2);
        StreamUtil.writeShort(d1, (short)1);
        StreamUtil.writeInt(d1, 120);
        sweets.write(d1);
        for (int i = 1; i <= 8; i++) {
            StreamUtil.writeByte(d1, (byte)i);
        }
        record.put("d1", d1.toByteArray());
        record.putLong("is_alive", 1);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        StreamUtil.writeInt(body, 1);
        record.write(body);
        post(userId, "gamedata.php", "mode=set", body.toByteArray());
    }

    /** Makes the peer the app user's friend: it asks, the app's user approves. */
    public void befriend() throws IOException {
        KairoService app = KairoService.getInstance();
        friend("friend_apply", "friendid=" + app.getToken() + "&max=10");
        post(app.getUserId(), "friend/friend_approve.php", "friendid=" + token + "&max=10", new byte[0]);
    }

    /** A recipe with that name for a peer's shop. */
    public static Sweets sweets(String name) {
        Sweets sweets = new Sweets();
        sweets.name = name;
        sweets.flavor = 420;
        sweets.appearance = 380;
        sweets.originality = 250;
        sweets.flavorPoint = 40;
        sweets.appearancePoint = 35;
        sweets.originalityPoint = 30;
        sweets.costPoint = 12;
        sweets.texturePoint = 8;
        sweets.sweetnessPoint = 6;
        sweets.materialCost = 1200;
        sweets.calorie = 320;
        sweets.texture = 1;
        sweets.sweetness = 3;
        sweets.salePrice = 2400;
        sweets.themeColor = 0xE86A8A;
        for (int i = 0; i < 5; i++) {
            sweets.ingredients[i] = i + 1;
        }
        return sweets;
    }

    private void post(String user, String endpoint, String params, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection)new URL("https://" + host + "/android" + endpoint + "?pid=91&userid=" + user + "&" + params
                + (body.length > 0 ? "&_3=" + MD5.hash(body) : "")).openConnection();
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write(body);
        out.close();
        if (connection.getResponseCode() != 200) {
            throw new IOException(endpoint + ": " + connection.getResponseCode());
        }
    }
}
