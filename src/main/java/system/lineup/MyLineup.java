package system.lineup;

import java.io.UnsupportedEncodingException;

import ralrarex.android.system.RalrarexBase;
import ralrarex.android.ui.Image;
import ralrarex.android.util.ClockTime;
import ralrarex.android.util.StringUtil;

import system.lineup.ui.LineupData;

/**
 * The recommended apps, from the server (lineup.php). The list is asked for with the time it was
 * last received and comes back only when it changed since: one part per entry, "url\tdescription
 * \timage file" in UTF-8. The icons come as parts in the order their files are asked for.
 */
public class MyLineup {

	private static MyLineup instance;

	/** The fields of each entry of the last list received. */
	private String[][] fields = new String[0][];
	/** When the last list was received (0 = never). */
	private long time;
	private LineupData[] entries;

	public static MyLineup getInstance() {
		if (instance == null) {
			instance = new MyLineup();
		}
		return instance;
	}

	private MyLineup() {
	}

	/**
	 * The entries with their icons, loaded the first time after a release. A failed request
	 * gives no entries (it is tried again after the next release).
	 */
	public final LineupData[] getEntries() {
		if (entries == null) {
			try {
				entries = load();
			} catch (RuntimeException e) {
				entries = new LineupData[0];
			} catch (UnsupportedEncodingException e) {
				entries = new LineupData[0];
			}
		}
		return entries;
	}

	private LineupData[] load() throws UnsupportedEncodingException {
		byte[][] list = RalrarexBase.fetchLineup(String.valueOf(time));
		if (list != null) {
			fields = new String[list.length][];
			for (int i = 0; i < list.length; i++) {
				fields[i] = StringUtil.split(new String(list[i], "UTF-8"), "\t");
			}
			time = ClockTime.now();
		}
		String files = "";
		for (int i = 0; i < fields.length; i++) {
			files += (i == 0 ? "" : ",") + fields[i][2];
		}
		byte[][] images = fields.length == 0 ? new byte[0][] : RalrarexBase.fetchLineupImages(files);
		LineupData[] result = new LineupData[fields.length];
		for (int i = 0; i < fields.length; i++) {
			result[i] = new LineupData(fields[i][0], fields[i][1], Image.decodeImage(images[i]));
		}
		return result;
	}

	/** Releases the entries and their icons; the list itself is kept. */
	public final void release() {
		if (entries != null) {
			for (int i = 0; i < entries.length; i++) {
				entries[i].getIcon().reset();
			}
		}
		entries = null;
	}
}
