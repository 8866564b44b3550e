package ralrarex.android.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import ralrarex.android.io.Storage;

/**
 * An archive of named files: a ZIP archive held in memory, or a directory whose files are read
 * one by one through Storage (for a name such as "/res/raw" that no archive answers to). Entry
 * names are relative; a leading '/' is ignored.
 */
public class JarInflater
{
	private final String basePath;
	private final boolean directory;
	/** The entries; in directory mode those read so far (null = missing). */
	private final HashMap<String, byte[]> entries = new HashMap<String, byte[]>();

	/** Opens a ZIP archive held in data. */
	public JarInflater(byte[] data) throws IOException
	{
		basePath = "/";
		directory = false;
		unzip(data);
	}

	/**
	 * Opens the data file name, else name+".jar", else name+".dat", as a ZIP archive; failing
	 * those, a name starting or ending with '/' is opened as a directory.
	 */
	public JarInflater(String name) throws IOException
	{
		byte[] data = Storage.load(name);
		if (data == null)
			data = Storage.load(name + ".jar");
		if (data == null)
			data = Storage.load(name + ".dat");
		if (data != null)
		{
			int i = name.lastIndexOf('/');
			basePath = i == -1 ? "/" : name.substring(0, i + 1);
			directory = false;
			unzip(data);
		}
		else if (name.startsWith("/") || name.endsWith("/"))
		{
			basePath = name.endsWith("/") ? name : name + "/";
			directory = true;
		}
		else
			throw new FileNotFoundException(name);
	}

	private void unzip(byte[] data) throws IOException
	{
		if (data.length < 4 || data[0] != 'P' || data[1] != 'K')
			throw new IOException("not a ZIP archive");
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data));
		try
		{
			byte[] buf = new byte[8192];
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null)
			{
				if (entry.isDirectory())
					continue;
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				int n;
				while ((n = zip.read(buf)) != -1)
					out.write(buf, 0, n);
				entries.put(key(entry.getName()), out.toByteArray());
			}
		}
		finally
		{
			zip.close();
		}
	}

	private static String key(String name)
	{
		int i = 0;
		while (i < name.length() && name.charAt(i) == '/')
			i++;
		return name.substring(i);
	}

	private byte[] entry(String name)
	{
		String k = key(name);
		if (directory && !entries.containsKey(k))
			entries.put(k, Storage.load(basePath + k));
		return entries.get(k);
	}

	public boolean exists(String name)
	{
		return entry(name) != null;
	}

	/** A copy of the entry's bytes; FileNotFoundException when it is missing. */
	public byte[] read(String name) throws IOException
	{
		byte[] data = entry(name);
		if (data == null)
			throw new FileNotFoundException(basePath + key(name));
		return data.clone();
	}

	/** A copy of the entry's bytes, or null when it is missing. */
	public byte[] getBytes(String name)
	{
		byte[] data = entry(name);
		return data == null ? null : data.clone();
	}

	/** The entry's size in bytes, -1 when it is missing. */
	public int getSize(String name)
	{
		byte[] data = entry(name);
		return data == null ? -1 : data.length;
	}

	/** The folder the archive lives in (or the directory itself), ending with '/'. */
	public String getBasePath()
	{
		return basePath;
	}

	/** Drops the entries held in memory. */
	public void close()
	{
		entries.clear();
	}
}
