package start;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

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
        HttpURLConnection c = (HttpURLConnection)new URL("http://" + host + "/android" + endpoint + "?pid=91&userid=" + userId + "&" + params).openConnection();
        InputStream in = c.getResponseCode() == 200 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; in != null && (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        if (c.getResponseCode() != 200) {
            throw new IOException(c.getResponseCode() + " " + out.toString("UTF-8"));
        }
        return out.toByteArray();
    }
}
