package ralrarex.android.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A saved block of typed slots: nested properties, ints, longs, strings and byte arrays. The
 * arrays given to the constructor are the defaults and fix the slot counts; they are copied, so
 * the caller's arrays are never changed. load() fills the slots in place.
 *
 * Layout (StreamUtil): for each kind in the order props, ints, longs, strings, byteArrays an int
 * count, then the values (a nested property as a byte array; a byte array as int length, -1 for
 * null, then its bytes).
 */
public class SecureProperty
{
	public final SecureInt[] ints;
	public final SecureString[] strings;
	public final byte[][] byteArrays;
	private final SecureProperty[] props;
	private final long[] longs;

	public SecureProperty(SecureProperty[] props, int[] ints, long[] longs, String[] strings, byte[][] byteArrays)
	{
		this.props = props.clone();
		this.ints = new SecureInt[ints.length];
		for (int i = 0; i < ints.length; i++)
			this.ints[i] = new SecureInt(ints[i]);
		this.longs = longs.clone();
		this.strings = new SecureString[strings.length];
		for (int i = 0; i < strings.length; i++)
			this.strings[i] = new SecureString(strings[i]);
		this.byteArrays = new byte[byteArrays.length][];
		for (int i = 0; i < byteArrays.length; i++)
			this.byteArrays[i] = byteArrays[i] == null ? null : byteArrays[i].clone();
	}

	/**
	 * Restores the slots from data written by toByteArray. Null or empty data keeps the defaults;
	 * slots missing from the data keep theirs, and extra stored slots are skipped.
	 */
	public void load(byte[] data) throws IOException
	{
		if (data == null || data.length == 0)
			return;
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		int n = StreamUtil.readInt(in);
		for (int i = 0; i < n; i++)
		{
			byte[] b = StreamUtil.readByteArray(in);
			if (i < props.length && props[i] != null)
				props[i].load(b);
		}
		n = StreamUtil.readInt(in);
		for (int i = 0; i < n; i++)
		{
			int v = StreamUtil.readInt(in);
			if (i < ints.length)
				ints[i] = new SecureInt(v);
		}
		n = StreamUtil.readInt(in);
		for (int i = 0; i < n; i++)
		{
			long v = StreamUtil.readLong(in);
			if (i < longs.length)
				longs[i] = v;
		}
		n = StreamUtil.readInt(in);
		for (int i = 0; i < n; i++)
		{
			String v = StreamUtil.readString(in);
			if (i < strings.length)
				strings[i] = new SecureString(v);
		}
		n = StreamUtil.readInt(in);
		for (int i = 0; i < n; i++)
		{
			byte[] v = StreamUtil.readByteArray(in);
			if (i < byteArrays.length)
				byteArrays[i] = v;
		}
	}

	public byte[] toByteArray()
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			StreamUtil.writeInt(out, props.length);
			for (int i = 0; i < props.length; i++)
				StreamUtil.writeByteArray(out, props[i] == null ? null : props[i].toByteArray(), true);
			StreamUtil.writeInt(out, ints.length);
			for (int i = 0; i < ints.length; i++)
				StreamUtil.writeInt(out, ints[i] == null ? 0 : ints[i].get());
			StreamUtil.writeInt(out, longs.length);
			for (int i = 0; i < longs.length; i++)
				StreamUtil.writeLong(out, longs[i]);
			StreamUtil.writeInt(out, strings.length);
			for (int i = 0; i < strings.length; i++)
				StreamUtil.writeString(out, SecureString.toPlain(strings[i]));
			StreamUtil.writeInt(out, byteArrays.length);
			for (int i = 0; i < byteArrays.length; i++)
				StreamUtil.writeByteArray(out, byteArrays[i], true);
			return out.toByteArray();
		}
		catch (IOException e)
		{
			// a ByteArrayOutputStream does not fail
			throw new IllegalStateException(e);
		}
	}
}
