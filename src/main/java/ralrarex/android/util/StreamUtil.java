package ralrarex.android.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Big-endian binary readers and writers, laid out as java.io.DataOutputStream does. Every reader
 * has its writer counterpart; a read past the end throws EOFException.
 */
public final class StreamUtil
{
	private StreamUtil()
	{
	}

	public static byte readByte(InputStream s) throws IOException
	{
		int b = s.read();
		if (b < 0)
			throw new EOFException();
		return (byte)b;
	}

	public static boolean readBoolean(InputStream s) throws IOException
	{
		return readByte(s) != 0;
	}

	public static short readShort(InputStream s) throws IOException
	{
		int hi = readByte(s) & 0xff;
		int lo = readByte(s) & 0xff;
		return (short)((hi << 8) | lo);
	}

	public static int readInt(InputStream s) throws IOException
	{
		int v = 0;
		for (int i = 0; i < 4; i++)
			v = (v << 8) | (readByte(s) & 0xff);
		return v;
	}

	public static long readLong(InputStream s) throws IOException
	{
		long v = 0;
		for (int i = 0; i < 8; i++)
			v = (v << 8) | (readByte(s) & 0xff);
		return v;
	}

	/** Reads exactly len bytes. */
	public static byte[] readBytes(InputStream s, int len) throws IOException
	{
		byte[] data = new byte[len];
		int pos = 0;
		while (pos < len)
		{
			int n = s.read(data, pos, len - pos);
			if (n < 0)
				throw new EOFException();
			pos += n;
		}
		return data;
	}

	/** Reads what writeByteArray(s, data, true) wrote: int length (-1 = null), then the bytes. */
	public static byte[] readByteArray(InputStream s) throws IOException
	{
		int len = readInt(s);
		return len < 0 ? null : readBytes(s, len);
	}

	// String format: int byte length, then the UTF-8 bytes (null is written as "").
	public static String readString(InputStream s) throws IOException
	{
		int len = readInt(s);
		if (len < 0)
			throw new IOException("bad string length " + len);
		return new String(readBytes(s, len), StandardCharsets.UTF_8);
	}

	public static void writeByte(OutputStream s, byte v) throws IOException
	{
		s.write(v);
	}

	public static void writeBoolean(OutputStream s, boolean v) throws IOException
	{
		s.write(v ? 1 : 0);
	}

	public static void writeShort(OutputStream s, short v) throws IOException
	{
		s.write((v >>> 8) & 0xff);
		s.write(v & 0xff);
	}

	public static void writeInt(OutputStream s, int v) throws IOException
	{
		s.write((v >>> 24) & 0xff);
		s.write((v >>> 16) & 0xff);
		s.write((v >>> 8) & 0xff);
		s.write(v & 0xff);
	}

	public static void writeLong(OutputStream s, long v) throws IOException
	{
		writeInt(s, (int)(v >>> 32));
		writeInt(s, (int)v);
	}

	/**
	 * Writes the bytes, preceded by an int length (-1 for null) when withLength is set; only the
	 * prefixed form can be read back with readByteArray.
	 */
	public static void writeByteArray(OutputStream s, byte[] data, boolean withLength) throws IOException
	{
		if (withLength)
			writeInt(s, data == null ? -1 : data.length);
		if (data != null)
			s.write(data);
	}

	public static void writeString(OutputStream s, String text) throws IOException
	{
		byte[] data = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
		writeInt(s, data.length);
		s.write(data);
	}

	/** int row count, then each row as int length and its ints. */
	public static void writeIntTable(OutputStream s, int[][] table) throws IOException
	{
		writeInt(s, table.length);
		for (int i = 0; i < table.length; i++)
		{
			writeInt(s, table[i].length);
			for (int j = 0; j < table[i].length; j++)
				writeInt(s, table[i][j]);
		}
	}
}
