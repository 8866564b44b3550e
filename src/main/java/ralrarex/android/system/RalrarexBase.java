/*
 * Client-side base for a game's server session: it keeps the user identity, boot and access
 * counters, flags and a queue of deferred HTTP requests, turns them into a byte blob and back, and
 * talks to server scripts over HTTP. start() loads the saved blob, picks the server hosts, records
 * boot counters and saves; login() then fetches the server id, server time, user id and token. The
 * static fetch helpers go through request(), which uses the shared instance to log in first when
 * needed and afterwards flushes counters and queued tasks. buildUrl adds identity parameters and
 * replaces the query string with an encrypted, hashed form. Subclasses supply save/load and extra
 * persisted data through hook methods.
 */
package ralrarex.android.system;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import ext.util.Lib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Vector;

import ralrarex.android.io.Http;
import ralrarex.android.ui.Dialog;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.Base64;
import ralrarex.android.util.ClockTime;
import ralrarex.android.util.Compress;
import ralrarex.android.util.Encrypter;
import ralrarex.android.util.Language;
import ralrarex.android.util.MD5;
import ralrarex.android.util.SecureInt;
import ralrarex.android.util.SecureNumber;
import ralrarex.android.util.SecureString;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;

import system.KairoService;

public abstract class RalrarexBase
{
	/**
	 * A named counter that flushCounters sends as its toString text and that serialize/loadState
	 * persist as key plus count.
	 */
	protected static class AccessCounter
	{
		public String key;
		public long count;

		public AccessCounter()
		{
		}

		public AccessCounter(String key, long count)
		{
			this.key = key;
			this.count = count;
		}

		@Override
		public String toString()
		{
			// The plus sign is added only for non-negative counts, so a negative count keeps its
			// own minus sign: key "boot" with count 3 gives "boot+3", with count -2 gives
			// "boot-2".
			return key + (count >= 0 ? "+" : "") + count;
		}
	}

	/**
	 * A deferred request whose URL was already built by buildUrl; queueTask creates it, flushTasks
	 * replays it, and serialize/loadState persist it through writeTo/readFrom.
	 */
	protected static class ConnectTask
	{
		public SecureString url; // request URL
		public byte[] body;
		/**
		 * Creation time from ClockTime.now() in milliseconds, as flushTasks turns the difference
		 * into days by dividing by 24*60*60*1000.
		 */
		public long timestamp;
		/**
		 * Attempts so far; flushTasks increments it before each send.
		 */
		public int tries;
		public int maxAgeDays; // -1 means no limit
		public int maxTries; // -1 means no limit

		/**
		 * Fields are read in exactly the order writeTo writes them; body is read only when the
		 * preceding boolean is true, otherwise it stays null.
		 */
		public final void readFrom(InputStream s) throws IOException
		{
			url = new SecureString(StreamUtil.readString(s));
			if (StreamUtil.readBoolean(s))
				body = StreamUtil.readByteArray(s);
			timestamp = StreamUtil.readLong(s);
			tries = StreamUtil.readByte(s);
			maxAgeDays = StreamUtil.readByte(s);
			maxTries = StreamUtil.readByte(s);
		}

		public final void writeTo(OutputStream s) throws IOException
		{
			StreamUtil.writeString(s, SecureString.toPlain(url));
			StreamUtil.writeBoolean(s, body != null);
			if (body != null)
				StreamUtil.writeByteArray(s, body, true);
			StreamUtil.writeLong(s, timestamp);
			// The three counters are each written as one byte, so only values within the byte
			// range round-trip; -1 and the 15 set by queueTask both fit.
			StreamUtil.writeByte(s, (byte) tries);
			StreamUtil.writeByte(s, (byte) maxAgeDays);
			StreamUtil.writeByte(s, (byte) maxTries);
		}
	}

	/**
	 * Indexed by payment type in syncPayments to give the maximum number of send attempts.
	 */
	public static final int[] retryLimits = {};

	/**
	 * Host prefix buildUrl uses for virtual_currency.php requests; start() replaces it.
	 */
	public static SecureString baseUrl = new SecureString("http://api-server.example/");
	/**
	 * The one object the static helpers work through; it has to be set before any of them run.
	 */
	protected static RalrarexBase instance = null;

	protected SecureString baseHost;
	protected int appId;
	/**
	 * Taken from the first line of the login reply; getServerId falls back to appId while it is
	 * zero.
	 */
	protected int serverId;

	// Data
	protected SecureString userId;
	protected SecureString token;
	/**
	 * -1 until known; loadState restores it, login sets it to 1 if still -1, and start() treats 0
	 * as a switch to the test host.
	 */
	protected int serverMode;
	protected int bootCount;
	/**
	 * Zero until checkCheat stores SecureNumber's cheat time; hasCheated tests it for being
	 * positive.
	 */
	protected long cheatValue;
	/**
	 * raiseLevel only ever moves this value upward.
	 */
	public int accessLevel;
	protected int sessionType;
	/**
	 * initialized is set at the end of start(), ready by ensureReady after login and onStart, and
	 * loggedIn by login, which gates counter and task flushing.
	 */
	protected boolean initialized;
	protected boolean ready;
	protected boolean loggedIn;
	protected boolean cheatCheckEnabled;
	protected int gameState;

	/**
	 * The low 16 bits are persisted with the session blob by serialize(), the high bits with the
	 * save data by serializeFlags(); restore and clearFlags keep the low half.
	 */
	protected SecureInt flags;
	/**
	 * counters feed counter.php (type 0) and userCounters feed user_counter.php (other types);
	 * both stay null until start() or loadState creates them.
	 */
	protected Vector counters;
	protected Vector userCounters;
	/**
	 * FIFO of ConnectTask objects waiting to be replayed by flushTasks.
	 */
	protected Vector pendingTasks;

	public boolean enabled;

	/**
	 * Replaced on each sendPayment/savePayments call by the records being synced.
	 */
	public Vector<PaymentDataRecord> payments;

	// Ctors
	protected RalrarexBase()
	{
		// counters and userCounters are not created here, so start() has to run before any counter
		// is incremented or flushed.
		enabled = true;
		userId = new SecureString("");
		token = new SecureString("");
		gameState = -1;
		flags = new SecureInt();
		pendingTasks = new Vector();
		payments = new Vector<PaymentDataRecord>();
	}

	/**
	 * Returns "&name=encoded" for a non-empty value and an empty string otherwise, so results can
	 * simply be concatenated; "&" and "=" are added only when missing, e.g. ("mode","rank") gives
	 * "&mode=rank" and ("pid=","91") gives "&pid=91".
	 */
	public static String buildParam(String name, String value)
	{
		String text;
		if (value == null || value.length() == 0)
			text = "";
		else
		{
			String replaced = StringUtil.replaceAll(value, "", "");
			String encoded;
			try
			{
				// UTF-8 is a charset every Java runtime must support, so the default-encoding
				// fallback is not expected to run.
				encoded = URLEncoder.encode(replaced, "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				encoded = URLEncoder.encode(replaced);
			}
			if (!name.startsWith("&"))
				name = "&" + name;
			if (!name.endsWith("="))
				name += "=";
			text = name + encoded;
		}
		return text;
	}

	/**
	 * Joins every pending record into tab-separated lines and either queues them as a startUpSync
	 * task (queue true) or posts them to virtual_currency.php, retrying up to
	 * retryLimits[paymentType] times with 100 ms pauses. Returns -1 when not logged in, when the
	 * type is not 1, 2 or 3, when nothing is pending or when all tries fail; 0 after a successful
	 * queueTask; otherwise the last int read from the non-empty reply parts.
	 */
	private int syncPayments(int paymentType, Vector<PaymentDataRecord> pays, boolean queue) throws InterruptedException
	{
		int result = -1;
		if (KairoService.getInstance().isLoggedIn())
		{
			if (pays.size() != 0 && (paymentType == 2 || paymentType == 3 || paymentType == 1))
			{
				String upload = "";
				for (int i = 0; i < pays.size(); i++)
				{
					PaymentDataRecord paymentDataRecord = pays.elementAt(i);
					if (paymentDataRecord.pending)
					{
						if (upload.length() > 0)
							upload += "\t";
						// Field order is payment type, product, order, package, purchase time,
						// token, amount, version, then a literal 1.
						upload += paymentType + "," + paymentDataRecord.productId + "," + paymentDataRecord.orderId + "," + IApplication.getInstance().getPackageName() + "," + paymentDataRecord.purchaseTime + "," + paymentDataRecord.purchaseToken + "," + paymentDataRecord.amount + "," + paymentDataRecord.version + ",1";
					}
				}

				if (upload.length() != 0)
				{
					if (paymentType == 3 && !queue)
					{
						// 過去のタスクが失敗していたら先にそっち
						try
						{
							// Failures of the earlier tasks are swallowed so the new upload is
							// still attempted.
							flushTasks();
						}
						catch (Exception ex)
						{
						}
					}
					int maxTry = retryLimits[paymentType];
					int tries = 0;
					int updated = 0;
					while (true)
					{
						tries++;
						// Re-encoded on each attempt with the platform default charset.
						byte[] uploadb = upload.getBytes();
						if (queue)
						{
							try
							{
								queueTask("virtual_currency.php" + buildParam("startUpSync", "1"), uploadb);
								// Queueing only stores the task, so the loop ends with updated
								// still 0, which callers read as queued.
								break;
							}
							catch (Exception ex)
							{
							}
						}
						else
						{
							try
							{
								byte[][] datas = request("virtual_currency.php", uploadb, false);
								if (datas != null && datas.length != 0)
								{
									int received = updated;
									for (int i = 0; i < datas.length; i++)
									{
										if (datas[i].length != 0)
										{
											ByteArrayInputStream input = null;
											try
											{
												input = new ByteArrayInputStream(datas[i]);
												// Each non-empty part overwrites received, so the
												// last non-empty part wins; if every part is empty,
												// updated keeps its previous value.
												received = StreamUtil.readInt(input);
											}
											finally
											{
												if (input != null)
													input.close();
											}
										}
									}
									updated = received;
									break;
								}
							}
							catch (Exception ex)
							{
							}
						}
						// Reached after an exception, a null or empty reply, or a failed
						// queueTask; once tries reaches maxTry the loop ends with -1.
						Thread.sleep(100);
						if (tries >= maxTry)
						{
							updated = -1;
							break;
						}
						// Marks this attempt as failed so that a later reply whose parts are all
						// empty still reports -1.
						updated = -1;
					}
					Lib.trace();
					result = updated;
				}
			}
		}
		return result;
	}

	/**
	 * Encodes a column value before sending. Type 1 values are trimmed, single quotes doubled and
	 * the text wrapped in quotes unless it is CURRENT_TIMESTAMP(), so O'Neil becomes 'O''Neil'.
	 * Type 2 values get a marker byte: 1 followed by compressed bytes when compression shrinks
	 * them, else 0 followed by the raw bytes. Other types and null pass through; decodeBody
	 * reverses the marker.
	 */
	protected static byte[] prepareBody(String table, String key, byte[] data)
	{
		byte[] result;
		if (data == null)
			result = data;
		else
		{
			int type = columnType(table, key);
			if (type == 1)
			{
				String text = new String(data);
				String trimmed = text.trim();
				if (!trimmed.equals("CURRENT_TIMESTAMP()"))
				{
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < trimmed.length(); i++)
					{
						char c = trimmed.charAt(i);
						sb.append(c);
						if (c == '\'')
							sb.append(c);
					}
					text = "'" + sb.toString() + "'";
				}
				try
				{
					// The result is UTF-8 bytes even though the input was decoded with the
					// platform charset above.
					data = text.getBytes("UTF-8");
				}
				catch (Exception ex)
				{
					data = text.getBytes();
				}
			}
			else if (type == 2)
			{
				byte[] out = null;
				try
				{
					out = Compress.compress(data);
					// Compression is kept only when strictly smaller: 10 raw bytes compressing to
					// 12 are stored as 11 bytes, marker 0 plus the raw data; an exception also
					// falls back to marker 0.
					if (out.length >= data.length)
						out = null;
				}
				catch (Exception ex)
				{
				}
				if (out == null)
				{
					out = new byte[data.length + 1];
					out[0] = 0;
					System.arraycopy(data, 0, out, 1, data.length);
				}
				else
				{
					data = out;
					out = new byte[data.length + 1];
					out[0] = 1;
					System.arraycopy(data, 0, out, 1, data.length);
				}
				data = out;
			}
			result = data;
		}
		return result;
	}

	/**
	 * Sends the "set" and "get" halves of all records in one gamedata.php request and, when a
	 * reply comes back, returns copies filled with the returned columns. An empty list, or one
	 * with no values in either half, is returned unchanged without a request. The body holds, for
	 * each non-empty half, a count followed by the serialized parts, in record order.
	 */
	public static GameDataRecord[] syncRecords(GameDataRecord[] list) throws IOException
	{
		GameDataRecord[] result;
		if (list.length == 0)
			result = list;
		else
		{
			Vector[] updates = new Vector[2];
			int[] ordered = new int[list.length];
			for (int i = 0; i < ordered.length; i++)
				ordered[i] = i;
			// Bubble sort over an index array, so list itself is not reordered; the key is
			// number*1000 + getOrder(), e.g. number 2 order 5 gives 2005 and sorts after number 1
			// order 999 (1999). Orders of 1000 or more would overlap the next number.
			for (int i = 0; i < ordered.length - 1; i++)
			{
				int j = ordered.length - 1;
				while (j > i)
				{
					GameDataRecord record1 = list[ordered[j - 1]];
					GameDataRecord record2 = list[ordered[j]];
					long key1 = record1.number.get() * 1000L + record1.getOrder();
					long base2 = record2.number.get() * 1000L;
					if (key1 > record2.getOrder() + base2)
					{
						int temp = ordered[j];
						ordered[j] = ordered[j - 1];
						ordered[j - 1] = temp;
					}
					j--;
				}
			}
			ByteArrayOutputStream mem = null;
			byte[][] datas = null;
			byte[] data;
			try
			{
				mem = new ByteArrayOutputStream();
				for (int i = 0; i < updates.length; i++)
				{
					Vector parts = new Vector();
					updates[i] = parts;
					for (int j = 0; j < ordered.length; j++)
					{
						GameDataRecord record = list[ordered[j]];
						// select gets true on the first pass and false on the second, matching the
						// "set" and "get" mode names built below.
						GameDataRecord part = record.select(i == 0);
						if (part.values.size() > 0)
							parts.addElement(part);
					}
					// A half with no parts writes nothing, not even a zero count, so the mode
					// string below is what tells which halves the body contains.
					if (parts.size() != 0)
					{
						StreamUtil.writeInt(mem, parts.size());
						for (int j = 0; j < parts.size(); j++)
						{
							GameDataRecord record = (GameDataRecord)parts.elementAt(j);
							record.write(mem);
						}
					}
				}
				data = mem.toByteArray();
			}
			finally
			{
				if (mem != null)
					mem.close();
			}
			if (updates[0].size() == 0 && updates[1].size() == 0)
				result = list;
			else
			{
				String modes = "";
				for (int i = 0; i < updates.length; i++)
				{
					if (updates[i].size() != 0)
					{
						if (modes.length() > 0)
							modes += ",";
						if (i == 0)
							modes += "set";
						else if (i == 1)
							modes += "get";
					}
				}
				String url = "gamedata.php" + buildParam("mode", modes);
				datas = null;
				// Only when something is fetched is a multi-part reply awaited; a set-only request
				// goes through requestFirst, its reply is ignored and list is returned as is.
				if (updates[1].size() > 0)
				{
					datas = request(url, data, true);
				}
				else
				{
					requestFirst(url, data);
					datas = null;
				}
				if (datas != null)
				{
					// All copies start unreceived; each reply part marks the copy matching its
					// pid, number and friendId.
					GameDataRecord[] copies = new GameDataRecord[list.length];
					for (int i = 0; i < list.length; i++)
					{
						copies[i] = list[i].copy();
						copies[i].received = false;
					}
					for (int i = 0; i < datas.length; i++)
					{
						if (datas[i].length != 0)
						{
							ByteArrayInputStream input = null;
							try
							{
								input = new ByteArrayInputStream(datas[i]);
								// Each part holds pid, number, friendId, then a column count and
								// name/length/bytes triples where length -1 means null.
								int pid = StreamUtil.readInt(input);
								int number = StreamUtil.readInt(input);
								int friendId = StreamUtil.readInt(input);
								GameDataRecord target = null;
								for (int j = 0; j < copies.length; j++)
								{
									GameDataRecord cand = copies[j];
									if (cand.pid.get() == pid && cand.number.get() == number && cand.friendId.get() == friendId)
									{
										target = cand;
										break;
									}
								}
								target.received = true;
								int count = StreamUtil.readInt(input);
								for (int j = 0; j < count; j++)
								{
									String name = StreamUtil.readString(input);
									byte[] body = null;
									int bodyLen = StreamUtil.readInt(input);
									if (bodyLen != -1)
										body = StreamUtil.readBytes(input, bodyLen);
									// Values pass through decodeBody so type 2 markers and
									// compression are undone before load.
									target.load(name, decodeBody("t_gamedata", name, body));
								}
							}
							finally
							{
								if (input != null)
									input.close();
							}
						}
					}
					list = copies;
				}
				result = list;
			}
		}
		return result;
	}

	/**
	 * Requests a ranking from gamedata.php in mode rank and parses the reply parts into record
	 * arrays. Null arguments get defaults: columns friendid,number,v0, a filter on pid 91 with
	 * ban=0 and is_alive=1, and top 0. Each record holds number, friendId, an int "_rank", then
	 * one raw body per requested column in the order of key.
	 */
	public static GameDataRecord[][] fetchRanking(String friendId, String key, String where, String order, String top) throws IOException
	{
		if (key == null)
		{
			key = "friendid,number,v0";
		}
		if (where == null)
		{
			where = "pid=" + 91 + ",ban=0,is_alive=1";
		}
		if (top == null)
		{
			top = "0";
		}
		String get = null;
		// key is non-null after the default above, so get becomes the trimmed, comma-joined key
		// list.
		if (key == null)
		{
			get = null;
		}
		else
		{
			String[] keys = StringUtil.splitTrimmed(key, ",");
			get = "";
			for (int i = 0; i < keys.length; i++)
			{
				if (get.length() > 0)
					get += ",";
				get += keys[i].trim();
			}
		}
		String cond = formatWhere(where);
		String parts[] = StringUtil.splitTrimmed(get, ",");
		byte[][] datas = null;
		String url = "gamedata.php" + buildParam("mode", "rank") + buildParam("friendid", friendId) + buildParam("get", get) + buildParam("where", cond) + buildParam("column", order) + buildParam("top", top) + buildParam("self", "1") + buildParam("order", "DESC");
		datas = request(url, null, true);
		// Two slots; a reply with fewer parts leaves the remaining slots null.
		GameDataRecord[][] list = new GameDataRecord[2][];
		for (int i = 0; i < datas.length; i++)
		{
			ByteArrayInputStream input = null;
			try
			{
				input = new ByteArrayInputStream(datas[i]);
				list[i] = new GameDataRecord[StreamUtil.readInt(input)];
				for (int j = 0; j < list[i].length; j++)
				{
					GameDataRecord record = list[i][j] = new GameDataRecord();
					record.number = new SecureInt(StreamUtil.readInt(input));
					record.friendId = new SecureInt(StreamUtil.readInt(input));
					record.putInt("_rank", StreamUtil.readInt(input));
					for (int k = 0; k < parts.length; k++)
					{
						String name = parts[k].trim();
						// Length -1 stands for a null body; bodies are stored without decodeBody.
						int bodyLen = StreamUtil.readInt(input);
						byte[] body = null;
						if (bodyLen != -1)
							body = StreamUtil.readBytes(input, bodyLen);
						record.put(name, body);
					}
				}
			}
			finally
			{
				if (input != null)
					input.close();
			}
		}
		return list;
	}

	/**
	 * Classifies a t_gamedata column: 1 for names s followed by digits, country, ins_date, login
	 * or upload; -1 for other tables or null input; otherwise 2 or 0 by the second pattern.
	 * Whitespace around the name is ignored.
	 */
	private static int columnType(String table, String col)
	{
		int result;
		if (table == null || col == null)
		{
			result = -1;
		}
		else
		{
			col = col.trim();
			if (table.equals("t_gamedata"))
			{
				if (col.matches("^(s[0-9]+|country|ins_date|login|upload)$"))
					result = 1;
				else if (col.matches(""))
					result = 2;
				else
					result = 0;
			}
			else
				result = -1;
		}
		return result;
	}

	public final String buildUrl(String base, byte[] post)
	{
		int i = 0;
		String params = "";

		// URLにドメインが含まれてるか
		if (base.startsWith("http://"))
		{
			i = base.lastIndexOf('/');
			if (i != -1)
				base = base.substring(i + 1);
		}

		// ?がないけど&がある
		i = base.indexOf("?");
		// buildParam output such as "gamedata.php&mode=rank" has no "?", so the first "&" marks
		// where parameters begin, giving params "&mode=rank".
		if (i == -1)
			i = base.indexOf("&");
		if (i != -1)
		{
			params = base.substring(i + 1);
			base = base.substring(0, i);
			if (params.length() > 0)
				params = "&" + params;
		}

		if (!params.contains("&pid="))
			params += buildParam("pid=", String.valueOf(91));

		if (!params.contains(""))
			params += buildParam("", String.valueOf(appId));

		if (!params.contains("&userid="))
			params += buildParam("userid=", SecureString.toPlain(userId));

		// Each buildParam piece starts with "&", so joins can produce "&&"; collapsing them keeps
		// one separator, and substring(1) drops the leading "&".
		params = StringUtil.replaceAll(params, "&&", "&");
		if (params.length() > 0)
			base = base + "?" + params.substring(1);

		String platform = "" + "android";
		String url;

		// virtual_currency.php requests go to baseUrl, all others to baseHost plus the platform
		// segment.
		if (base.indexOf("virtual_currency.php") != -1)
		{
			url = baseUrl.toString() + "" + base;
		}
		else
		{
			url = baseHost.toString() + platform + "" + base;
		}

		// NULLGWDOCOMO -> android_id
		String text = url;
		int index = -1;

		// Replaces occurrences left to right until none remain.
		while (true)
		{
			index = text.indexOf("NULLGWDOCOMO");
			if (index == -1)
				break;

			url = text.substring(0, index);
			url = url + "android_id" + text.substring(index + "NULLGWDOCOMO".length());
			text = url;
		}
		url = text;

		int idxQuestion = -1;
		String plainQuery = null;
		String query = "";
		idxQuestion = url.indexOf('?');

		// the query string is sent encrypted together with its hash
		if (idxQuestion != -1)
		{
			plainQuery = url.substring(idxQuestion + 1);
			url = url.substring(0, idxQuestion);
			// The bytes are encrypted in place before Base64 encoding; getBytes uses the platform
			// charset.
			byte[] queryData = plainQuery.getBytes();
			Encrypter.encrypt(queryData, new byte[0]);
			text = Base64.encode(queryData);
			// Base64 can contain +, / and =, which are reserved in a query string, hence the URL
			// encoding.
			query = "&_1=" + URLEncoder.encode(text);
			query += "&_2=" + MD5.hash(text.getBytes());
		}
		if (post != null)
			query += "&_3=" + MD5.hash(post);

		query = query + "" + (Language.isLocalized() ? "" : "");

		if (base.indexOf("startUpSync") != -1)
			query += "";

		return query.length() > 0 ? url + "?" + query.substring(1) : url;
	}

	/**
	 * Truncates each int to a byte, decrypts the bytes in place and Base64-decodes them into a
	 * String; isDeviceRooted builds its class, method and path names this way.
	 */
	private static String toBase64Key(int[] bytes)
	{
		byte[] data = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			data[i] = (byte)bytes[i];

		Encrypter.decrypt(data, new byte[0]);

		return new String(Base64.decode(data));
	}

	/**
	 * First part of a request's reply, or null when there is no reply or it has no parts.
	 */
	private static byte[] requestFirst(String url, byte[] post)
	{
		byte[] data = null;
		byte[][] datas = request(url, post, false);
		if (datas != null && datas.length != 0)
			data = datas[0];
		return data;
	}

	/**
	 * Single-record wrapper; the result is a fresh copy when a reply came back, otherwise the same
	 * object.
	 */
	public static GameDataRecord syncRecord(GameDataRecord record) throws IOException
	{
		return syncRecords(new GameDataRecord[] { record })[0];
	}

	/**
	 * Builds the full URL immediately, so the current userid and app id are embedded, and stores
	 * it with a private copy of the body, up to 15 tries and no age limit. Nothing is sent here;
	 * flushTasks sends it later and serialize writes it out with the session state.
	 */
	private static void queueTask(String apiName, byte[] post)
	{
		RalrarexBase service = instance;

		ConnectTask task = new ConnectTask();
		task.url = new SecureString(service.buildUrl(apiName, post));
		if (post != null)
		{
			task.body = new byte[post.length];
			System.arraycopy(post, 0, task.body, 0, post.length);
		}
		task.maxTries = 15;
		task.maxAgeDays = -1;
		task.timestamp = ClockTime.now();
		service.pendingTasks.addElement(task);
	}

	public static RalrarexBase getInstance()
	{
		return instance;
	}

	/**
	 * Finds the counter with this key in counters (type 0) or userCounters (any other type),
	 * creating it at 0 when missing, and adds one, so a key appears at most once per list through
	 * this method; immediate saves right away and ignores save errors.
	 */
	private void incrementCounter(int type, String key, boolean immediate)
	{
		Vector list = null;
		if (type == 0)
			list = counters;
		else
			list = userCounters;
		AccessCounter target = null;
		for (int i = 0; i < list.size() && target == null; i++)
		{
			AccessCounter ac = (AccessCounter)list.elementAt(i);
			if (key.equals(ac.key))
				target = ac;
		}
		if (target == null)
		{

			target = new AccessCounter(key, 0);
			list.addElement(target);
		}
		target.count += 1;
		if (immediate)
		{
			try
			{
				save();
			}
			catch (Exception ex)
			{
			}
		}
	}

	/**
	 * All parts of the lineup list reply for the given time, or null when the reply has no parts.
	 */
	public static byte[][] fetchLineup(String time)
	{
		String 送信URL = "lineup.php" + buildParam("mode", "list") + buildParam("time", time);
		byte[][] datas = request(送信URL, null, true);
		byte[][] data = null;
		data = null;
		if (datas.length != 0)
			data = datas;

		return data;
	}

	/**
	 * files goes out as one URL-encoded parameter; the raw parts are returned.
	 */
	public static byte[][] fetchLineupImages(String files)
	{
		String 送信URL = "lineup.php" + buildParam("mode", "img") + buildParam("files", files);
		return request(送信URL, null, true);
	}

	/**
	 * Hook that reads subclass save data following the flags word; it has to consume exactly what
	 * writeSaveData writes.
	 */
	protected void readSaveData(InputStream stream) throws IOException
	{
	}

	public final void restore(byte[] data) throws IOException
	{
		if (data != null && data.length != 0)
		{
			ByteArrayInputStream input = null;
			try
			{
				input = new ByteArrayInputStream(data);
				// Keeps the low 16 bits of the current flags and ORs in the stored word, which
				// serializeFlags wrote with the low half masked off: current 0x0003 and stored
				// 0x00050000 give 0x00050003.
				flags = new SecureInt((flags.get() & 0xffff) | StreamUtil.readInt(input));
				readSaveData(input);
			}
			finally
			{
				if (input != null)
					input.close();
			}
		}
	}

	/**
	 * Hook called by serializeFlags after the high flag bits.
	 */
	protected void writeSaveData(OutputStream stream) throws IOException
	{
	}

	/**
	 * Requests a table, decodes the reply as UTF-8 and splits it on newlines, dropping empty
	 * lines; an empty reply gives an empty array.
	 */
	public static String[] fetchLines(String table) throws UnsupportedEncodingException
	{
		String url = "" + buildParam("", table);
		byte[] data = requestFirst(url, null);

		String text = new String(data, "UTF-8");

		String[] lines = null;
		if (text.length() == 0)
			lines = new String[0];
		else
			lines = StringUtil.splitNonEmpty(text, "\n");

		return lines;
	}

	/**
	 * Hook called at the end of serialize; it has to write exactly what readExtra reads, since
	 * loadState calls readExtra at the same position.
	 */
	protected void writeExtra(OutputStream stream) throws IOException
	{
	}

	/**
	 * Rewrites a comma-separated filter so the values of text columns become quoted literals
	 * through prepareBody, e.g. "country=JP" becomes "country='JP'". Operators are tried in the
	 * order <=>, <>, !=, =, so the longer ones match before the "=" inside them; an operator at
	 * the very start or end of an item is skipped.
	 */
	private static String formatWhere(String where) throws UnsupportedEncodingException
	{
		String cond = null;
		if (where == null)
			cond = null;
		else
		{
			String[] 比較演算子 = { "<=>", "<>", "!=", "=" };
			String[] コンマで分解した条件式 = StringUtil.splitTrimmed(where, ",");
			cond = "";

			for (int i = 0; i < コンマで分解した条件式.length; i++)
			{
				String one = コンマで分解した条件式[i];
				for (int k = 0; k < 比較演算子.length; k++)
				{
					int idx = one.indexOf(比較演算子[k]);
					if (idx == -1 || idx == 0 || idx == one.length() - 1)
						continue;

					String col = one.substring(0, idx);
					// For other columns the loop goes on to the remaining operators and the item
					// is kept as written.
					if (columnType("t_gamedata", col) == 1)
					{
						byte[] valueData = one.substring(idx + 比較演算子[k].length()).getBytes();
						valueData = prepareBody("t_gamedata", col, valueData);
						one = col + one.substring(idx, idx + 比較演算子[k].length()) + new String(valueData, "UTF-8");
						break;
					}

				}

				if (cond.length() > 0)
					cond += ",";
				cond += one;
			}

		}

		return cond;

	}

	/**
	 * First reply part or null; login calls it with a null url, which makes request skip HTTP and
	 * only flush counters and tasks.
	 */
	public static byte[] fetchBytes(String url)
	{
		byte[][] datas = request(url, null, false);

		byte[] data = null;
		data = null;
		if (datas != null && datas.length != 0)
			data = datas[0];

		return data;
	}

	/**
	 * Central request path: with a url it logs the shared instance in if needed, sends the built
	 * URL and body through Http.requestAll, then flushes counters and queued tasks; a null url
	 * sends nothing and returns null but still flushes.
	 */
	private static byte[][] request(String url, byte[] post, boolean safe)
	{
		RalrarexBase service = instance;

		// login is not wrapped in a try, so its exceptions reach the caller before any request is
		// sent.
		if (url != null && !service.loggedIn)
		{
			service.login();
		}
		byte[][] data = null;
		if (url == null)
			data = null;
		else
		{
			data = Http.requestAll(service.buildUrl(url, post), post, true, safe);
		}

		service.flushCounters(url, post, safe);
		return data;
	}

	/**
	 * Reverses prepareBody for values read from the server: type 1 text is decoded as UTF-8 and
	 * re-encoded in the platform charset; type 2 loses its marker byte and is decompressed when
	 * the marker is 1; empty type 2 data is returned unchanged.
	 */
	private static byte[] decodeBody(String table, String col, byte[] data)
	{
		byte[] result;
		if (data == null)
		{
			result = data;
		}
		else
		{
			int type = columnType(table, col);
			if (type == 1)
			{
				try
				{
					data = new String(data, "UTF-8").getBytes();

				}
				catch (Exception ex)
				{
				}
			}
			else if (type == 2)
			{
				if (data.length > 0)
				{
					boolean compressed = data[0] == 1;
					byte[] body = new byte[data.length - 1];
					System.arraycopy(data, 1, body, 0, body.length);
					byte[] newData = null;
					if (compressed)
						newData = Compress.decompress(body);
					else
						newData = body;
					data = newData;
				}
			}
			result = data;
		}
		return result;
	}

	public final int getServerId()
	{
		return serverId == 0 ? appId : serverId;
	}

	/**
	 * When logged in, sends each non-empty counter list as one comma-joined values parameter, e.g.
	 * "first_boot+1,boot+1". The list is swapped for an empty one before sending and put back on
	 * failure so unsent counts are tried again later; save() after success stores the cleared
	 * list. A failure on the first list skips the second, as the rethrow lands in the outer catch.
	 */
	protected void flushCounters(String url, byte[] post, boolean safe)
	{
		try
		{
			if (loggedIn)
			{

				if (counters.size() > 0)
				{
					String params = "";
					for (int k = 0; k < counters.size(); k++)
					{
						if (params.length() > 0)
							params += ",";
						params += counters.elementAt(k);
					}

					String counterUrl = "counter.php" + buildParam("values", params) + buildParam("pkg", IApplication.getInstance().getPackageName());
					Vector save = counters;
					counters = new Vector();
					try
					{
						Http.request(buildPlainUrl(counterUrl), null, true);
						save();
					}
					catch (Exception ex)
					{
						counters = save;
						throw ex;
					}
				}

				if (userCounters.size() > 0)
				{
					String params = "";
					for (int k = 0; k < userCounters.size(); k++)
					{
						if (params.length() > 0)
							params += ",";
						params += userCounters.elementAt(k);
					}
					String userCounterUrl = "user_counter.php" + buildParam("values", params);
					Vector save = userCounters;
					userCounters = new Vector();
					try
					{
						Http.request(buildPlainUrl(userCounterUrl), null, true);
						save();
					}
					catch (Exception ex)
					{
						userCounters = save;
						throw ex;
					}
				}
			}
		}
		catch (Exception e)
		{
		}

		// Tasks are flushed even when counter sending failed.
		try
		{
			flushTasks();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Replays queued tasks in order while logged in, removing each before it is sent. On a failure
	 * with Http error 2 the task goes back to the front; otherwise it is dropped once older than
	 * maxAgeDays or at maxTries, or else moved to the back. Every failure ends the pass.
	 */
	private void flushTasks()
	{
		if (loggedIn)
		{
			while (pendingTasks.size() > 0)
			{
				ConnectTask task = (ConnectTask)pendingTasks.firstElement();
				pendingTasks.removeElementAt(0);

				try
				{
					task.tries++;
					String url = SecureString.toPlain(task.url);
					// Appends the current userid when the stored URL carries no plain userid
					// parameter.
					if (!url.contains("&userid="))
						url += "&userid=" + SecureString.toPlain(userId);
					Http.request(url, task.body, true);
				}
				catch (Throwable ex)
				{
					if (Http.getLastError() == 2)
					{
						task.tries--;
						pendingTasks.insertElementAt(task, 0);
						return;
					}

					// Whole days since queueing, e.g. 3 days and 23 hours count as 3.
					long daysPassed = (ClockTime.now() - task.timestamp) / 24 / 60 / 60 / 1000;

					if (task.maxAgeDays != -1 && daysPassed >= task.maxAgeDays)
						return;

					if (task.maxTries != -1 && task.tries >= task.maxTries)
						return;

					pendingTasks.addElement(task);
					return;
				}
			}
		}
		return;
	}

	/**
	 * Type 0 counter with an immediate save.
	 */
	public final void recordAccess(String key)
	{
		incrementCounter(0, key, true);
	}

	/**
	 * Sets the mask bits by storing a new SecureInt rather than changing the old one.
	 */
	public final void addFlags(int mask)
	{
		flags = new SecureInt(flags.get() | mask);
	}

	/**
	 * Runs once: clears readiness, sets appId 147 and fresh counters, calls onBoot, then loads the
	 * saved state, which can replace counters, serverMode and tasks. serverMode 0 selects the test
	 * host and base URL. Afterwards the hosts are stored, boot counters recorded, bootCount
	 * incremented and state saved.
	 */
	public final void start(String testHost, String prodHost, byte[] data, int sessionType) throws IOException
	{
		// entry point

		if (initialized == true)
			return;

		reset();
		appId = 147;
		// -1 before loadState so a fresh install stays unknown until login sets 1.
		serverMode = -1;
		this.sessionType = sessionType;
		cheatCheckEnabled = false;
		counters = new Vector();

		userCounters = new Vector();

		onBoot();

		loadState(data);

		String newBaseUrl = "";
		boolean cancel = false;
		if (serverMode == 0)
		{
			newBaseUrl = "http://api-server.example/";
			prodHost = testHost;
		}
		else if (serverMode == 1)
		{
			newBaseUrl = "";
		}

		if (serverMode == 0)
		{
			if (serverMode != 0)
			{
				while (true)
				{
					Dialog question = new Dialog(4, "");
					question.setMessage("\u672c\u756a\u30b5\u30fc\u30d0\u30fc\u306e\u30e6\u30fc\u30b6\u30fcID\u3067\u3059\u3002\n\u672c\u756a\u30b5\u30fc\u30d0\u30fc\u3078\u63a5\u7d9a\u3057\u307e\u3059\u304b\uff1f");
					int result = question.show();
					if (result == Dialog.YES)
					{
						Dialog confirm = new Dialog(3, "");
						confirm.setMessage("\u672c\u756a\u30b5\u30fc\u30d0\u30fc\u3078\u63a5\u7d9a\u3057\u307e\u3059\u3002");
						if (confirm.show() == Dialog.YES)
							break;
					}
					else if (result == Dialog.CANCEL)
					{
						cancel = true;
						break;

					}
					else if (result == Dialog.NO)
					{
						Dialog confirm = new Dialog(3, "");
						confirm.setMessage("\u958b\u767a\u30b5\u30fc\u30d0\u30fc\u3078\u63a5\u7d9a\u3057\u307e\u3059\u3002");
						if (confirm.show() == Dialog.YES)
						{
							newBaseUrl = "http://api-server.example/";
							serverMode = 0;
							prodHost = testHost;
							break;
						}
					}
				}
			}
			else
			{
				Dialog notice = new Dialog(0, "");
				notice.setMessage("\u958b\u767a\u30b5\u30fc\u30d0\u30fc\u306e\u30e6\u30fc\u30b6\u30fcID\u3067\u3059\u3002\n\u958b\u767a\u30b5\u30fc\u30d0\u30fc\u3078\u63a5\u7d9a\u3057\u307e\u3059\u3002");
				notice.show();
			}
		}

		if (cancel)
		{
			IApplication app = IApplication.getInstance();
			app.getView().stop();
			app.exit();
		}
		else
		{

			baseHost = new SecureString("https://" + prodHost);
			if (!baseHost.endsWith("/"))
				baseHost = new SecureString(baseHost + "/");
			baseUrl = new SecureString(newBaseUrl);

			// first_boot is counted only while no boot has been stored yet.
			if (bootCount == 0)
			{

				recordAccess("first_boot");
			}

			recordAccess("boot");

			// Capped so the count cannot wrap to a negative value.
			if (bootCount < Integer.MAX_VALUE)
				bootCount++;

			initialized = true;

			save();
		}

		// Also set on the path that exits the app, so a later start call returns at once.
		initialized = true;

	}

	/**
	 * True when any bit of mask is set.
	 */
	public final boolean hasFlag(int mask)
	{
		return (flags.get() & mask) != 0;
	}

	/**
	 * Reads the blob serialize writes, in the same order: format byte, userId, token, serverMode,
	 * bootCount, cheatValue, flags, two counter lists with byte counts, tasks with an int count,
	 * then readExtra. Null or empty data leaves state unchanged. flags gets only the low half
	 * serialize wrote, so the high bits stay zero until restore() merges the save data.
	 */
	private void loadState(byte[] data) throws IOException
	{
		if (data == null)
			return;
		if (data.length == 0)
			return;

		ByteArrayInputStream input = null;
		try
		{
			input = new ByteArrayInputStream(data);

			StreamUtil.readByte(input); // format version
			userId = new SecureString(StreamUtil.readString(input));
			token = new SecureString(StreamUtil.readString(input));
			serverMode = StreamUtil.readByte(input);
			bootCount = StreamUtil.readInt(input);
			cheatValue = StreamUtil.readLong(input);
			flags = new SecureInt(StreamUtil.readInt(input));
			counters = new Vector();

			// Matches the single byte serialize writes for each list's size.
			int count = StreamUtil.readByte(input);
			for (int i = 0; i < count; i++)
			{
				AccessCounter ac = new AccessCounter(StreamUtil.readString(input), StreamUtil.readLong(input));
				counters.addElement(ac);
			}

			userCounters = new Vector();

			count = StreamUtil.readByte(input);
			for (int i = 0; i < count; i++)
			{
				AccessCounter ac = new AccessCounter(StreamUtil.readString(input), StreamUtil.readLong(input));
				userCounters.addElement(ac);
			}

			pendingTasks = new Vector();

			count = StreamUtil.readInt(input);
			for (int i = 0; i < count; i++)
			{
				ConnectTask task = new ConnectTask();
				task.readFrom(input);
				pendingTasks.addElement(task);
			}

			readExtra(input);
		}
		finally
		{
			if (input != null)
				input.close();
		}
	}

	/**
	 * Looks up a class and a method taking one String by names from toBase64Key, calls it for two
	 * keys and returns true when they answer "0" and "1" respectively; then checks decoded file
	 * paths for existence, and finally falls back to Lib.checkRoot(). Any exception in the
	 * reflection step is ignored.
	 */
	public static boolean isDeviceRooted()
	{
		IApplication.getInstance();
		try
		{
			Class<?> c = Class.forName(toBase64Key(new int[] {}));
			Method m = c.getMethod(toBase64Key(new int[] {}), new Class[] { String.class });
			Object value = m.invoke(c, new Object[] { toBase64Key(new int[] {}) });
			if (value != null && value.equals("0"))
				return true;
			value = m.invoke(c, new Object[] { toBase64Key(new int[] {}) });
			if (value != null && value.equals("1"))
				return true;
		}
		catch (Exception ex)
		{
		}

		int[][] paths = {};
		for (int i = 0; i < paths.length; i++)
		{
			String filename = toBase64Key(paths[i]);
			File f = new File(filename);
			if (f.exists())
				return true;
		}
		return Lib.checkRoot();
	}

	/**
	 * Flag 64 is PackageManager.GET_SIGNATURES; returns the first signing certificate as a hex
	 * character string, or "" when there is none or the package is not found.
	 */
	private static String getSignature()
	{
		String result = "";
		PackageManager pm = IApplication.getInstance().getPackageManager();
		try
		{
			PackageInfo pi = pm.getPackageInfo(IApplication.getInstance().getPackageName(), 64);
			if (pi.signatures.length > 0)
				return pi.signatures[0].toCharsString();
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Level 1 for normal, 2 for high, only upward: raiseLevel(false) after raiseLevel(true) keeps
	 * 2.
	 */
	public final void raiseLevel(boolean high)
	{
		int level = high ? 2 : 1;
		if (accessLevel < level)
			accessLevel = level;
	}

	public final boolean recordPayment(String productId, String orderId, String version, int amount)
	{
		return sendPayment(productId, orderId, version, amount);
	}

	public final boolean submitPayments(Vector<PaymentDataRecord> pays)
	{
		return savePayments(pays);
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		return false;
	}

	/**
	 * Wraps one purchase in a fresh pending record and posts it with payment type 2. A server
	 * answer of 1 returns true; anything else queues the record as a task and, when queueing
	 * returns 0, saves the service state so the task is stored. Every other outcome, including
	 * exceptions, returns false.
	 */
	private boolean sendPayment(String productId, String orderId, String version, int amount)
	{
		boolean result = false;
		try
		{
			payments = new Vector<PaymentDataRecord>();
			PaymentDataRecord data = new PaymentDataRecord(productId, orderId, amount, 1);
			data.version = version;
			data.setTime(ClockTime.now());
			data.pending = true;
			payments.add(data);
			int updated = syncPayments(2, payments, false);
			if (updated == 1)
			{
				result = true;
			}
			else
			{
				if (updated != 1)
					if (syncPayments(2, payments, true) == 0)
					{
						try
						{
							KairoService.getInstance().save();
						}
						catch (Exception ex)
						{
						}
					}
				result = false;
			}
		}
		catch (Exception ex)
		{
			result = false;
		}
		return result;
	}

	/**
	 * Same flow with payment type 3 for the given records or, when pays is null, for a single
	 * placeholder record; in syncPayments this type flushes earlier tasks before sending.
	 */
	private boolean savePayments(Vector<PaymentDataRecord> pays)
	{
		boolean result = false;
		try
		{
			if (pays != null)
			{
				payments = pays;
			}
			else
			{
				payments = new Vector<PaymentDataRecord>();
				PaymentDataRecord data = new PaymentDataRecord("", "", 0, 0);
				data.setTime(ClockTime.now());
				data.setToken("");
				data.prepare();
				payments.add(data);
			}
			int updated = syncPayments(3, payments, false);
			if (updated == 1)
			{
				result = true;
			}
			else
			{
				if (updated != 1)
					if (syncPayments(3, payments, true) == 0)
					{
						try
						{
							KairoService.getInstance().save();
						}
						catch (Exception ex)
						{
						}
					}
			}
		}
		catch (Exception ex)
		{
		}
		return result;
	}

	/**
	 * Throws when start() has not run; otherwise the first call logs in and runs onStart, and
	 * reset() clears ready so the next call logs in again.
	 */
	public final void ensureReady() throws Exception
	{
		if (!initialized)
		{
			throw new Exception("KairoService\u304c\u521d\u671f\u5316\u3055\u308c\u3066\u3044\u307e\u305b\u3093");
		}
		if (!ready)
		{
			login();
			onStart();
			ready = true;
		}
	}

	/**
	 * Called by the form loop once per frame; a subclass does its pending work here.
	 */
	public void processRequests()
	{
	}

	/**
	 * Called after login, counter flushes, start and cheat detection; exceptions from it are
	 * swallowed at most call sites.
	 */
	public abstract void save();

	public abstract void load() throws IOException;

	/**
	 * Clears the high 16 bits that belong to the save data, keeps the session half, then notifies
	 * onFlagsChanged.
	 */
	public final void clearFlags()
	{
		flags = new SecureInt(flags.get() & 0xffff);
		onFlagsChanged();
	}

	/**
	 * No body is passed, so the URL carries no _3 hash.
	 */
	public final String buildPlainUrl(String base)
	{
		return buildUrl(base, null);
	}

	/**
	 * Writes the high half of the flags and the subclass save data; restore() reads them back in
	 * this order.
	 */
	public final byte[] serializeFlags() throws IOException
	{
		byte[] data = null;
		ByteArrayOutputStream output = null;
		try
		{
			output = new ByteArrayOutputStream();
			StreamUtil.writeInt(output, flags.get() & (~0xffff));
			writeSaveData(output);
			data = output.toByteArray();
		}
		finally
		{
			if (output != null)
				output.close();
		}
		return data;
	}

	protected void readExtra(InputStream stream) throws IOException
	{
	}

	/**
	 * True only after login() has completed in this run, unlike isLoggedIn, which looks at the
	 * userid.
	 */
	public final boolean isSessionActive()
	{
		return loggedIn;
	}

	protected void onBoot()
	{
	}

	protected void onStart() throws InterruptedException
	{
	}

	public final boolean isInitialized()
	{
		return initialized;
	}

	/**
	 * Positive once checkCheat has stored a cheat time.
	 */
	public final boolean hasCheated()
	{
		return cheatValue > 0;
	}

	protected void onFlagsChanged()
	{
	}

	/**
	 * Empty array before start(); otherwise the session blob loadState reads, with each counter
	 * list size written as one byte. An IOException is rethrown unchecked through sneakyThrow.
	 */
	public final byte[] serialize()
	{
		try
		{
			byte[] data = null;
			if (!initialized)
				data = new byte[0];
			else
			{
				ByteArrayOutputStream output = null;
				try
				{
					output = new ByteArrayOutputStream();
					byte version = 0;
					StreamUtil.writeByte(output, version);
					StreamUtil.writeString(output, userId.toString());
					StreamUtil.writeString(output, token.toString());
					StreamUtil.writeByte(output, (byte)serverMode);
					StreamUtil.writeInt(output, bootCount);
					StreamUtil.writeLong(output, cheatValue);
					StreamUtil.writeInt(output, flags.get() & 0xffff);
					StreamUtil.writeByte(output, (byte)counters.size());
					for (int k = 0; k < counters.size(); k++)
					{
						AccessCounter ac = (AccessCounter)counters.elementAt(k);
						StreamUtil.writeString(output, ac.key);
						StreamUtil.writeLong(output, ac.count);
					}
					StreamUtil.writeByte(output, (byte)userCounters.size());
					for (int k = 0; k < userCounters.size(); k++)
					{
						AccessCounter ac = (AccessCounter)userCounters.elementAt(k);
						StreamUtil.writeString(output, ac.key);
						StreamUtil.writeLong(output, ac.count);
					}
					StreamUtil.writeInt(output, pendingTasks.size());
					for (int k = 0; k < pendingTasks.size(); k++)
					{
						((ConnectTask)pendingTasks.elementAt(k)).writeTo(output);
					}
					writeExtra(output);

					data = output.toByteArray();
				}
				finally
				{
					if (output != null)
						output.close();
				}
			}
			return data;
		}
		catch (IOException ex)
		{
			throw sneakyThrow(ex);
		}
	}

	/**
	 * Sends userid, country, package and root flag to login.php with the app signature as body,
	 * which also feeds the _3 hash. The reply needs at least five newline-separated lines: server
	 * id, server time, user id, token, game state; parse errors escape as runtime exceptions.
	 * loggedIn is set after save() and before fetchBytes(null), so that flush actually sends
	 * pending counters and tasks.
	 */
	public final boolean login()
	{

		String[] fields = null;
		String plainUserId = SecureString.toPlain(userId);
		Locale locale = Locale.getDefault();
		String country = locale.getCountry();

		String packageName = IApplication.getInstance().getPackageName();
		String rooted = "0";
		// start() sets cheatCheckEnabled to false, so the root check runs only if something
		// enables it later; otherwise "0" is sent.
		if (cheatCheckEnabled)
			rooted = isDeviceRooted() ? "1" : "0";
		byte[] signature = getSignature().getBytes();

		String req = "login.php" + buildParam("userid", plainUserId) + buildParam("", country) + buildParam("pkg", packageName) + buildParam("", rooted);

		byte[] post = signature;

		byte[] data1 = Http.request(buildUrl(req, post), signature, true);

		String reply = new String(data1);
		fields = StringUtil.splitTrimmed(reply, "\n");

		serverId = Integer.parseInt(fields[0]);
		long serverTime = Long.parseLong(fields[1]);
		userId = new SecureString(fields[2]);
		token = new SecureString(fields[3]);
		gameState = Integer.parseInt(fields[4]);

		ClockTime.setServerTime(serverTime);
		if (serverMode == -1)
			serverMode = 1;

		save();

		loggedIn = true;

		fetchBytes(null);
		return true;
	}

	public final String getUserId()
	{
		return SecureString.toPlain(userId);
	}

	/**
	 * True whenever a userid is known, including one restored by loadState before any login in
	 * this run.
	 */
	public final boolean isLoggedIn()
	{
		return SecureString.toPlain(userId).length() > 0;
	}

	public final String getToken()
	{
		return SecureString.toPlain(token);
	}

	/**
	 * Only clears ready, so ensureReady logs in again; start() calls it first.
	 */
	public void reset()
	{
		ready = false;
	}

	/**
	 * Stores the cheat time once; later detections are ignored while cheatValue is non-zero. Both
	 * counters are bumped without saving, then a single save follows.
	 */
	public void checkCheat()
	{
		if (cheatValue == 0 && SecureNumber.getCheatTime() > 0)
		{
			cheatValue = SecureNumber.getCheatTime();
			incrementCounter(0, "cheat", false);
			incrementCounter(1, "cheat", false);
			try
			{
				save();
			}
			catch (Exception ex)
			{
			}
		}
	}

	public final int getBootCount()
	{
		return bootCount;
	}

	public final long getCheatValue()
	{
		return cheatValue;
	}

	public final void setEnabled(boolean value)
	{
		this.enabled = value;
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

}
