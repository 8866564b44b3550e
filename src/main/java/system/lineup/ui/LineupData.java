package system.lineup.ui;

import ralrarex.android.ui.Image;

/**
 * One recommended app: its description (TextLayout markup), the URL it opens and its icon.
 */
public class LineupData {

	private final String url;
	private final String description;
	private final Image icon;

	public LineupData(String url, String description, Image icon) {
		this.url = url;
		this.description = description;
		this.icon = icon;
	}

	/** The description. */
	public final String getDescription() {
		return description;
	}

	/** The URL opened when the entry is chosen. */
	public final String getUrl() {
		return url;
	}

	/** The icon. */
	public final Image getIcon() {
		return icon;
	}
}
