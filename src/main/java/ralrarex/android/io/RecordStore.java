package ralrarex.android.io;

/**
 * A numbered store of numbered records (DoJa style). Record r of store s is the data file
 * "rms/s/r" read through Storage.
 */
public final class RecordStore
{
	private final int id;

	private RecordStore(int id)
	{
		this.id = id;
	}

	public static RecordStore open(int id)
	{
		return new RecordStore(id);
	}

	/** The bytes of the record, null when it does not exist. */
	public byte[] read(int record)
	{
		return Storage.load("rms/" + id + "/" + record);
	}

	/** Records are read whole, so no store is left open; nothing to close. */
	public static void closeAll()
	{
	}
}
