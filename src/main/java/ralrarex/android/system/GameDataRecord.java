package ralrarex.android.system;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import ralrarex.android.util.SecureInt;
import ralrarex.android.util.StreamUtil;

/**
 * One row of the server's game-data table (t_gamedata), addressed by number (the row's slot) and
 * friendId (0 for the user's own rows). Column values are bytes: numbers travel as decimal text,
 * so a value such as "v1+1" lets the server do the arithmetic. Values put on the record are sent
 * by a set; columns asked for with request() are fetched by a get (see RalrarexBase.syncRecords).
 *
 * Request layout (write, StreamUtil): int pid, int number, int friendId, int n, then n times
 * (string name, int length or -1 for null, bytes). A set sends the values, a get the requested
 * names with -1.
 */
public class GameDataRecord
{
	private static int created;

	public SecureInt pid;
	public SecureInt number;
	public SecureInt friendId;
	/** Column name to value (null = no value), in the order they were put or received. */
	public final LinkedHashMap<String, byte[]> values = new LinkedHashMap<String, byte[]>();
	public boolean received;

	private final int order;
	private final Vector<String> changed = new Vector<String>();
	private final Vector<String> requested = new Vector<String>();

	/** An empty record (a ranking row fills it in). */
	public GameDataRecord()
	{
		this(0, 0);
	}

	/** The user's own row in the given slot. */
	public GameDataRecord(byte number)
	{
		this(0, number);
	}

	/** A friend's row in the given slot. */
	public GameDataRecord(int friendId, int number)
	{
		synchronized (GameDataRecord.class)
		{
			order = created++ % 1000;
		}
		pid = new SecureInt(0);
		this.number = new SecureInt(number);
		this.friendId = new SecureInt(friendId);
	}

	private GameDataRecord(GameDataRecord from)
	{
		order = from.order;
		pid = from.pid;
		number = from.number;
		friendId = from.friendId;
		received = from.received;
	}

	/** Tie-break (0-999) between records of the same number: the order they were made in. */
	public int getOrder()
	{
		return order;
	}

	public int getNumber()
	{
		return number.get();
	}

	public int getFriendId()
	{
		return friendId.get();
	}

	/** Sets a column's value (null for none); it is sent by the next set. */
	public void put(String name, byte[] data)
	{
		values.put(name, data);
		if (!changed.contains(name))
			changed.addElement(name);
	}

	/** Sets a column to UTF-8 text. */
	public void put(String name, String text)
	{
		put(name, text == null ? null : text.getBytes(StandardCharsets.UTF_8));
	}

	public void putInt(String name, int value)
	{
		put(name, Integer.toString(value));
	}

	public void putLong(String name, long value)
	{
		put(name, Long.toString(value));
	}

	/** Asks for a column from the server with the next get. */
	public void request(String name)
	{
		if (!requested.contains(name))
			requested.addElement(name);
	}

	/** Stores a value received from the server. */
	public void load(String name, byte[] data)
	{
		values.put(name, data);
	}

	/** The column's value as decimal text, 0 when it is missing or not a number. */
	public long getLong(String name)
	{
		String text = getString(name);
		if (text == null)
			return 0;
		try
		{
			return Long.parseLong(text.trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	/** The column's value as UTF-8 text, null when it is missing. */
	public String getString(String name)
	{
		byte[] data = values.get(name);
		return data == null ? null : new String(data, StandardCharsets.UTF_8);
	}

	/**
	 * A record with the same address holding only the values to set (setPart) or only the
	 * requested column names with no value.
	 */
	public GameDataRecord select(boolean setPart)
	{
		GameDataRecord record = new GameDataRecord(this);
		if (setPart)
		{
			for (int i = 0; i < changed.size(); i++)
			{
				String name = changed.elementAt(i);
				record.values.put(name, values.get(name));
				record.changed.addElement(name);
			}
		}
		else
		{
			for (int i = 0; i < requested.size(); i++)
			{
				String name = requested.elementAt(i);
				record.values.put(name, null);
				record.requested.addElement(name);
			}
		}
		return record;
	}

	public GameDataRecord copy()
	{
		GameDataRecord record = new GameDataRecord(this);
		for (Map.Entry<String, byte[]> e : values.entrySet())
			record.values.put(e.getKey(), e.getValue() == null ? null : e.getValue().clone());
		record.changed.addAll(changed);
		record.requested.addAll(requested);
		return record;
	}

	/** Writes the record in the request layout; values go through RalrarexBase.prepareBody. */
	public void write(OutputStream s) throws IOException
	{
		StreamUtil.writeInt(s, pid.get());
		StreamUtil.writeInt(s, number.get());
		StreamUtil.writeInt(s, friendId.get());
		StreamUtil.writeInt(s, values.size());
		for (Map.Entry<String, byte[]> e : values.entrySet())
		{
			StreamUtil.writeString(s, e.getKey());
			StreamUtil.writeByteArray(s, RalrarexBase.prepareBody("t_gamedata", e.getKey(), e.getValue()), true);
		}
	}
}
