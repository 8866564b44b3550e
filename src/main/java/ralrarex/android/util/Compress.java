/*
 * Compresses and decompresses byte arrays whole with zlib from java.util.zip, draining output
 * through a 4096-byte buffer until the stream reports it has finished.
 */
package ralrarex.android.util;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/** zlib (java.util.zip) compression of byte arrays. */
public final class Compress
{
	private Compress()
	{
	}

	public static byte[] compress(byte[] data)
	{
		Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
		try
		{
			deflater.setInput(data);
			deflater.finish();
			ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 16);
			byte[] buf = new byte[4096];
			// Because finish() was called, deflate keeps producing output until all the input is
			// flushed and finished() turns true.
			while (!deflater.finished())
				out.write(buf, 0, deflater.deflate(buf));
			return out.toByteArray();
		}
		finally
		{
			// end() frees the Deflater's native memory, even when an exception is thrown.
			deflater.end();
		}
	}

	/** Throws IllegalArgumentException when data is not complete compressed data. */
	public static byte[] decompress(byte[] data)
	{
		Inflater inflater = new Inflater();
		try
		{
			inflater.setInput(data);
			ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2 + 16);
			byte[] buf = new byte[4096];
			while (!inflater.finished())
			{
				int n = inflater.inflate(buf);
				// Getting no output while the Inflater wants more input or a dictionary means the
				// data stopped before its end; without this check the loop would never finish.
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
					throw new IllegalArgumentException("truncated compressed data");
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		}
		catch (DataFormatException e)
		{
			// Wrapping the exception lets callers handle every kind of bad input as an
			// IllegalArgumentException.
			throw new IllegalArgumentException(e);
		}
		finally
		{
			inflater.end();
		}
	}
}
