package ralrarex.android.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * HTTP exchanges with the game server: GET when there is no body, POST otherwise. A failure
 * throws an unchecked exception after setting the last error: 1 = invalid URL, 2 = server
 * unreachable or connection failure (try again later), 3 = malformed multipart reply, 210 = the
 * server sent a message for the user (the reply text, see getLastErrorText()), any other
 * number = that HTTP status.
 */
public final class Http
{
	private static final int TIMEOUT_MS = 10000;

	private static volatile int lastError;
	private static volatile String lastErrorText = "";

	private Http()
	{
	}

	/** The reply body. */
	public static byte[] request(String url, byte[] post, boolean noCache)
	{
		return exchange(url, post, noCache, false);
	}

	/**
	 * The reply split into its parts; the body is a sequence of parts, each an int length (4 bytes,
	 * big-endian) followed by that many bytes. A safe (idempotent) request is sent once more when
	 * the connection breaks after it was made.
	 */
	public static byte[][] requestAll(String url, byte[] post, boolean noCache, boolean safe)
	{
		byte[] body = exchange(url, post, noCache, safe);
		ArrayList<byte[]> parts = new ArrayList<byte[]>();
		int pos = 0;
		while (pos < body.length)
		{
			if (body.length - pos < 4)
				throw fail(3, "truncated part header", null);
			int len = ((body[pos] & 0xff) << 24) | ((body[pos + 1] & 0xff) << 16) | ((body[pos + 2] & 0xff) << 8) | (body[pos + 3] & 0xff);
			pos += 4;
			if (len < 0 || len > body.length - pos)
				throw fail(3, "bad part length " + len, null);
			byte[] part = new byte[len];
			System.arraycopy(body, pos, part, 0, len);
			parts.add(part);
			pos += len;
		}
		return parts.toArray(new byte[parts.size()][]);
	}

	/** The code of the last failure, 0 after a success. */
	public static int getLastError()
	{
		return lastError;
	}

	/** The text of the last failure ("" after a success); for code 210 the server's message. */
	public static String getLastErrorText()
	{
		return lastErrorText;
	}

	private static byte[] exchange(String url, byte[] post, boolean noCache, boolean retry)
	{
		lastError = 0;
		lastErrorText = "";
		URL u;
		try
		{
			u = new URL(url);
		}
		catch (MalformedURLException ex)
		{
			throw fail(1, "invalid URL: " + url, ex);
		}
		if (!u.getProtocol().equals("http") && !u.getProtocol().equals("https"))
			throw fail(1, "invalid URL: " + url, null);
		while (true)
		{
			try
			{
				return send(u, post, noCache);
			}
			catch (IOException ex)
			{
				boolean notConnected = ex instanceof ConnectException || ex instanceof UnknownHostException
						|| ex instanceof NoRouteToHostException || ex instanceof SocketTimeoutException;
				if (!retry || notConnected)
					throw fail(2, "connection failed: " + ex, ex);
				retry = false;
			}
		}
	}

	private static byte[] send(URL url, byte[] post, boolean noCache) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		try
		{
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			conn.setUseCaches(!noCache);
			if (post != null)
			{
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setFixedLengthStreamingMode(post.length);
				conn.setRequestProperty("Content-Type", "application/octet-stream");
				OutputStream out = conn.getOutputStream();
				try
				{
					out.write(post);
				}
				finally
				{
					out.close();
				}
			}
			int status = conn.getResponseCode();
			InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			byte[] body = in == null ? new byte[0] : Storage.readAll(in);
			if (status == 210)
				throw fail(210, new String(body, StandardCharsets.UTF_8), null);
			if (status < 200 || status >= 300)
				throw fail(status, "HTTP " + status, null);
			return body;
		}
		finally
		{
			conn.disconnect();
		}
	}

	private static RuntimeException fail(int code, String text, Throwable cause)
	{
		lastError = code;
		lastErrorText = text;
		return new RuntimeException("Http error " + code + ": " + text, cause);
	}
}
