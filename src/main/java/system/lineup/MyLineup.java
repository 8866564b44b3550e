package system.lineup;

import java.io.UnsupportedEncodingException;

import ralrarex.android.system.RalrarexBase;
import ralrarex.android.ui.Image;
import ralrarex.android.util.ClockTime;
import ralrarex.android.util.StringUtil;

import system.lineup.ui.LineupData;

/**
 * The recommended apps, fetched from the server (lineup.php): the list gives one part per entry,
 * "url\tdescription\timage file" in UTF-8, and the images come as parts in the order asked for.
 */
public class MyLineup {

	private static MyLineup instance;

	private LineupData[] entries;

	public static MyLineup a() {
		if (instance == null) {
			instance = new MyLineup();
		}
		return instance;
	}

	private MyLineup() {
	}

	/**
	 * The entries, fetched the first time after a release. A failed fetch gives no entries (and is
	 * tried again after the next release).
	 */
	public final LineupData[] h() {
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

	private static LineupData[] load() throws UnsupportedEncodingException {
		byte[][] list = RalrarexBase.fetchLineup(String.valueOf(ClockTime.now()));
		if (list == null) {
			return new LineupData[0];
		}
		String[][] fields = new String[list.length][];
		String files = "";
		for (int i = 0; i < list.length; i++) {
			fields[i] = StringUtil.split(new String(list[i], "UTF-8"), "\t");
			files += (i == 0 ? "" : ",") + fields[i][2];
		}
		byte[][] images = RalrarexBase.fetchLineupImages(files);
		LineupData[] result = new LineupData[list.length];
		for (int i = 0; i < list.length; i++) {
			result[i] = new LineupData(fields[i][0], fields[i][1], Image.decodeImage(images[i]));
		}
		return result;
	}

	/** Releases the entries and their icons. */
	public final void f() {
		if (entries != null) {
			for (int i = 0; i < entries.length; i++) {
				entries[i].e().reset();
			}
		}
		entries = null;
	}
}
