/*
 * Holds one install-bonus entry: load fills its fixed fields from a StringArrayStream, readState
 * and writeState persist its claim time and received flag, and loadImage fetches its picture.
 * Titles and descriptions are indexed 0 for Japanese and 1 for any other language, and an entry
 * counts as acquired once lastAcquired is positive.
 */
package install.data;

import data.BaseData;

import install.util.ExInt;
import install.util.ExLong;
import install.util.StringArrayStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

import ralrarex.android.ui.Image;
import ralrarex.android.util.CalendarUtil;
import ralrarex.android.util.ClockTime;
import ralrarex.android.util.JarInflater;
import ralrarex.android.util.Language;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;

public class Install extends BaseData {
	private String[] titles;
	private String[] descriptions;

	public int gameId;
	public byte costType;
	public ExInt count = new ExInt();
	public ExLong lastAcquired = new ExLong();
	public byte received = 0;
	public byte unseen = 1;
	public byte status = 1;
	public Image image = null;


	@Override
	public final void load(final StringArrayStream sas) {
		id = sas.readInt();
		count = new ExInt(sas.readInt());
		gameId = sas.readInt();
		costType = sas.readByte();
		titles = sas.readStringArray();
		descriptions = sas.readStringArray();

		// descriptions must have at least as many entries as titles, since both are indexed by i;
		// every '|' is stripped from each.
		for (int i = 0; i < titles.length; i++) {
			titles[i] = StringUtil.replaceAll(titles[i], "|", "");
			descriptions[i] = StringUtil.replaceAll(descriptions[i], "|", "");
		}
	}

	/**
	 * Reads in the order writeState writes: the long first, then the byte.
	 */
	public final void readState(final InputStream is) throws IOException {
		lastAcquired.setValue(StreamUtil.readLong(is));
		received = StreamUtil.readByte(is);
		// Any entry with a positive claim time is forced to received, whatever byte was stored.
		if (isAcquired()) {
			received = 1;
		}
	}

	public final void writeState(final OutputStream os) throws IOException {
		StreamUtil.writeLong(os, lastAcquired.getValue());
		StreamUtil.writeByte(os, received);
	}

	public final void loadImage(final JarInflater inflater) throws IOException {
		if (image != null) {
			image.reset();
		}
		image = null;
		// The English image is used only when the language is English and that file exists;
		// otherwise gm<gameId>.png is read.
		if (Language.isEnglish() && inflater.exists("gm" + gameId + "_en.png")) {
			image = Image.decodeImage(inflater.getBytes("gm" + gameId + "_en.png"));
		} else {
			image = Image.decodeImage(inflater.getBytes("gm" + gameId + ".png"));
		}
	}

	public final boolean isValid() {
		// Valid only when both the title and the description for the current language are
		// non-empty.
		int index = (Language.isJapanese() ? 0 : 1);
		if (titles[index].length() <= 0) {
			return false;
		}
		if (descriptions[index].length() <= 0) {
			return false;
		}
		return true;
	}

	public final String getDescription() {
		int index = (Language.isJapanese() ? 0 : 1);
		return descriptions[index];
	}

	public final String getTitle() {
		int index = (Language.isJapanese() ? 0 : 1);
		return titles[index];
	}

	public final boolean isAcquired() {
		return 0 < lastAcquired.getValue();
	}
	
	public final boolean isTodayBonus() {
		// Only cost type 1 qualifies, and id is a zero-based day of the month, so id 4 matches the
		// 5th; the clock is truncated to whole seconds first.
		return costType == 1 && id + 1 == CalendarUtil.getCalendar((ClockTime.currentTimeMillis() / 1000L) * 1000L).get(Calendar.DAY_OF_MONTH);
	}
}
