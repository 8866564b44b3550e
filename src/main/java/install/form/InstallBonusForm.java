/*
 * Runs the install bonus screen: enter builds the list of entries to show, tick handles keys and
 * claims, draw paints the current entry with its overlays, and leave marks viewed entries received
 * and frees their images. They share index (the entry shown), choice (0 the store button, 1 the
 * ticket button), mode and the tick counter. A claim is open only when isResetDue finds that the
 * 4:00 following the latest claim across all entries has passed, so one claim opens per bonus day
 * for the whole list. enter must run before draw or tick, as both read the installs vector it
 * builds.
 */
package install.form;

import form.MyFormBase;
import form.SubForm;

import install.data.Install;
import install.util.Lib;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import ralrarex.android.io.RecordStore;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.ClockTime;
import ralrarex.android.util.JarInflater;
import ralrarex.android.util.Language;
import ralrarex.android.util.StringUtil;

import main.AppData;

import surface.GameView;

public class InstallBonusForm extends MyFormBase
{
	/**
	 * Position in installs of the entry shown; tick wraps it at both ends.
	 */
	private int index;
	/**
	 * 0 selects the store button and 1 the ticket button; also read and written as group 131072
	 * through getValue and setValue.
	 */
	private int choice;
	/**
	 * Frame counter behind every blink and pulse in draw.
	 */
	private int tick;
	private Vector installs;
	/**
	 * In mode 1 draw shows the tickets-obtained box and tick only waits for SELECT or key 3 to
	 * return to mode 0.
	 */
	private int mode;
	/**
	 * False until the first draw after enter, which clears the whole view to black once.
	 */
	private boolean initialized;
	/**
	 * Reused each frame to feed the current time into a Calendar.
	 */
	private Date now = new Date();

	public InstallBonusForm()
	{
		super(8);
	}

	/**
	 * Draws a two-pixel frame, baseColor outside and backColor one pixel in, then fills the
	 * interior with a gradient from brightColor to darkColor; for a 206 by 29 panel the gradient
	 * covers 202 by 25 starting 2 pixels in.
	 */
	private static void drawPanel(final Graphics gr, final int x, final int y, final int w, final int h, final int baseColor, final int backColor, final int brightColor, final int darkColor)
	{
		gr.setColor(baseColor);
		gr.drawRect(x, y, w - 1, h - 1);
		gr.setColor(backColor);
		gr.drawRect(x + 1, y + 1, w - 2 - 1, h - 2 - 1);
		Lib.drawGradient(gr, x + 2, y + 2, w - 4, h - 4, brightColor, darkColor);
	}

	/**
	 * A banner box at the default height with the banner image drawn.
	 */
	private static void drawTextBox(final Graphics gr, final String str, final int textColor, final int borderColor)
	{
		drawBannerBox(gr, str, textColor, borderColor, 0, true);
	}

	private static void drawBannerBox(final Graphics gr, final String str, final int textColor, final int borderColor, final int offsetY, final boolean banner)
	{
		// offsetY moves the box down. The text is centred at y+14 in the 29px panel, and the banner
		// image sits at its lower right.
		final int y = 109 + offsetY;
		drawPanel(gr, 17, y, 206, 29, Graphics.rgb(218, 228, 255), Graphics.rgb(178, 198, 255), Lib.toColor(45, 92, 173), Lib.toColor(19, 52, 148));
		gr.setColor(textColor);
		// a border color of -1 means no border
		if (borderColor == -1)
		{
			gr.drawString(str, 240 / 2, y + 14, 34);
		}
		else
		{
			gr.drawBorderString(str, 240 / 2, y + 14, borderColor, 34);
		}
		if (banner)
		{
			AppData.parts.drawImage(gr, 211, y + 29 - 9, 398);
		}
		GameView.setTouchLayer(4);
	}

	/**
	 * Fills the whole view black regardless of the current translation; the origin is reset for
	 * the fill and restored in finally even if the fill throws.
	 */
	private static void drawBackground(final Graphics gr)
	{
		final GameView gameView = GameView.getInstance();
		int tx = gr.getTranslateX();
		int ty = gr.getTranslateY();
		gr.setOrigin(0, 0);
		try
		{
			Lib.fillScreen(gr, Lib.toColor(0, 0, 0), gameView.getWidth(), gameView.getHeight());
		}
		finally
		{
			gr.setOrigin(tx, ty);
		}
	}

	/**
	 * Takes the largest lastAcquired (in seconds) among acquired entries; Long.MIN_VALUE stays as
	 * the marker for none, which opens a claim at once.
	 */
	private boolean isResetDue()
	{
		long last = Long.MIN_VALUE;
		for (int i = 0; i < installs.size(); i++)
		{
			final Install install = (Install)installs.elementAt(i);
			if (install.isAcquired())
			{
				if (last < install.lastAcquired.getValue())
				{
					last = install.lastAcquired.getValue();
				}
			}
		}
		boolean reset = false;
		if (last != Long.MIN_VALUE)
		{
			// the bonus day switches at 4:00
			final Calendar calendar = appData.getCalendar(last * 1000L);
			final int year = calendar.get(Calendar.YEAR);
			final int month = calendar.get(Calendar.MONTH);
			final int day = calendar.get(Calendar.DAY_OF_MONTH);
			final int hour = calendar.get(Calendar.HOUR_OF_DAY);
			final int week = calendar.get(Calendar.DAY_OF_WEEK);
			// Finds the next 4:00 after the last claim. A claim at 02:30 opens again at 04:00 the
			// same day, and one at 10:00 at 04:00 the next day. day + 1 rolls past the month's end
			// through Calendar normalisation.
			if (0 <= hour && hour < 4)
			{
				calendar.set(year, month, day, 4, 0, 0);
			}
			else
			{
				calendar.set(year, month, day + 1, 4, 0, 0);
			}
			// Compares in whole seconds, so the claim opens once the boundary is now or past:
			// after a claim at 10:00 on the 3rd, at 03:59 on the 4th the difference is still
			// positive and nothing opens.
			if (calendar.getTimeInMillis() / 1000L - ClockTime.currentTimeMillis() / 1000L <= 0)
			{
				reset = true;
			}
		}
		else
		{
			reset = true;
		}
		return reset;
	}

	/**
	 * Repaints the whole screen every frame from the current entry, then draws the closed or
	 * obtained overlay on top.
	 */
	@Override
	public final void draw(final Graphics gr)
	{
		super.draw(gr);
		if (!this.initialized)
		{
			this.initialized = true;
			gr.setOrigin(0, 0);
			Lib.fillScreen(gr, Lib.toColor(0, 0, 0), view.getWidth(), view.getHeight());
		}
		// A zero clock counts as no valid time. Nothing is drawn, and tick shows the error.
		if (ClockTime.currentTimeMillis() / 1000L != 0)
		{
			Lib.prepare(gr);
			// background
			drawPanel(gr, 0, 0, 240, 240, Graphics.rgb(35, 96, 101), Graphics.rgb(115, 217, 230), Lib.toColor(118, 201, 230), Lib.toColor(64, 137, 230));
			final Install install = (Install)this.installs.elementAt(this.index);
			// reset decides whether the store button highlight, the selector and the ticket hit
			// area are active.
			final boolean reset = this.isResetDue();
			this.setSoftKeys(AppData.softKeys[0], AppData.softKeys[3]);
			Lib.saveState(gr);
			// title
			drawPanel(gr, 4, 2, 232, 60, Graphics.rgb(216, 224, 255), Graphics.rgb(151, 188, 192), Lib.toColor(70, 139, 214), Lib.toColor(48, 77, 172));
			Lib.restoreState(gr);
			AppData.parts.drawImage(gr, 20 + 6, 50 + 7, 388);
			AppData.parts.drawImage(gr, 222, 50 + 7, 389);
			// The header alternates every 60 ticks between the animated title and the two caption
			// lines.
			if (this.tick / 60 % 2 == 0)
			{
				String[] title = {
					"ゲームをインストールして",
					"チケットをゲット！！",
				};
				Font font = gr.getFont();
				int oldSize = font.getSizeIndex();
				Lib.setFontSize(gr, font, 15);
				// tx starts where the whole first line would begin if centered, so the three
				// pieces drawn one after another line up with that width.
				int tx = (240 - font.stringWidth(title[0])) / 2;
				for (int i = 0; i < 3; i++)
				{
					int color = Graphics.rgb(255, 255, 255);
					int back = Graphics.rgb(2, 146, 177);
					String str = "";
					if (i == 0)
					{
						str = "ゲームを";
					}
					else if (i == 1)
					{
						str = "インストール";
						color = Graphics.rgb(241, 227, 114);
						back = Graphics.rgb(109, 101, 14);
						// The middle word blinks every 10 ticks; on hidden frames its width is
						// still added so the last piece keeps its place.
						if (this.tick / 10 % 2 == 0)
						{
							tx += font.stringWidth(str);
							continue;
						}
					}
					else if (i == 2)
					{
						str = "して";
					}
					gr.setColor(color);
					gr.drawShadowString(str, tx, 12, back);
					tx += font.stringWidth(str);
				}
				// Starts at 1 because title[0] was drawn piece by piece; the lines bob down 1
				// pixel on alternate 10-tick spans.
				for (int i = 1; i < title.length; i++)
				{
					gr.setRgbColor(243, 165, 135);
					gr.drawBorderString(title[i], 120, 12 + i * 20 + this.tick / 10 % 2, Graphics.rgb(125, 43, 12), 2);
				}
				Lib.setFontSize(gr, font, oldSize);
			}
			else
			{
				String[] cap = {
					"まずは無料ゲームで試してみてね!",
					"※Google Play版のみ対応※",
				};
				gr.setRgbColor(255, 255, 255);
				for (int i = 0; i < cap.length; i++)
				{
					gr.drawString(cap[i], 120, 18 + i * 17, 2);
				}
			}
			// rest
			drawPanel(gr, 4 + 44, 65, 144, 29, Graphics.rgb(218, 228, 255), Graphics.rgb(178, 198, 255), Lib.toColor(44, 91, 172), Lib.toColor(19, 52, 148));
			Calendar cal = Calendar.getInstance();
			// Truncated to whole seconds, as times are everywhere else in this form.
			this.now.setTime((ClockTime.currentTimeMillis() / 1000L) * 1000L);
			cal.setTime(this.now);
			int year = cal.get(Calendar.YEAR);
			// Calendar months start at 0, so 1 is added for display.
			int month = cal.get(Calendar.MONTH) + 1;
			int day = cal.get(Calendar.DAY_OF_MONTH);
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			gr.setRgbColor(255, 255, 255);
			// The remaining count shown is 1 while a claim is open and 0 otherwise.
			gr.drawString(this.replaceTag("<0>月<1>日　本日あと<2>回",
			month + "\t" + day + "\t" + (this.isResetDue() ? 1 : 0)), 120, 73, 2);
			// The store button is highlighted only while a claim is open and choice is 0.
			this.drawButton(gr, reset && this.choice == 0, this.getHitArea(131072));
			gr.drawImage(install.image, (240 - install.image.getWidth()) / 2, 96);
			// Shows the new-item badge. Setting unseen to 0 makes leave mark the entry as
			// received.
			if (install.received == 0)
			{
				install.unseen = 0;
				AppData.parts.drawImage(gr, 99 + 12, 80 + 12, 396);
			}
			gr.setRgbColor(255, 255, 255);
			// status 0, set in enter when the package is installed, selects the done text.
			gr.drawString(("ｲﾝｽﾄｰﾙ" + (install.status == 0 ? "済" : "する")), 120, 159, 2);
			if (reset)
			{
				this.drawSelector(gr);
			}
			drawPanel(gr, 4, 176, 232, 60, Graphics.rgb(216, 224, 255), Graphics.rgb(151, 188, 192), Lib.toColor(70, 139, 214), Lib.toColor(48, 77, 172));
			gr.setRgbColor(255, 255, 255);
			// Bottom line: free or paid label, title and one-based position such as 3/7.
			gr.drawString((Language.translate(install.costType == 0 ? "無料" : "有料") + "　" + install.getTitle() + "　" + (this.index + 1) + "/" + this.installs.size()), 120, 176 + 10 + 4, 2);
			boolean disable = false;
			// Picks one of three texts: already acquired, installed and ready to receive, or not
			// installed yet.
			String status = (install.isAcquired() ? this.replaceTag("ﾁｹｯﾄ <0>枚 獲得済み", "" + install.count) : (install.status == 0 ? this.replaceTag("ﾁｹｯﾄ <0>枚 うけとる！", "" + install.count) : this.replaceTag("ﾁｹｯﾄ <0>枚 がもらえる！", "" + install.count)));
			// The ticket button is greyed out when it cannot claim: the entry is already acquired
			// or not installed.
			if (install.isAcquired() || install.status == 1)
			{
				disable = true;
			}
			if (this.choice == 1)
			{
				gr.setColor(disable ? Graphics.rgb(75, 75, 75) : Graphics.rgb(230, 122, 103));
				gr.fillRect(20 + 19, 221 - 11, 163, 20);
				if (this.mode == 0 && !reset)
				{
					AppData.parts.drawImage(gr, 220 - 18, 218 + 3, 6);
				}
			}
			else
			{
				gr.setColor(AppData.cursorColor);
				// Cursor pulse: (tick % 45) * 4 sweeps 0 to 176 degrees, so v rises from 0 to 96
				// and falls back; tick 22 gives 88 degrees and v = 95.
				int v = (int)(96 * Math.sin(Math.toRadians((this.tick % 45) * 4)));
				gr.setEffect(1, v, 255 - v);
				gr.drawRect(20 + 19, 221 - 11, 162, 19);
				gr.resetEffect();
			}
			gr.setColor(disable ? Graphics.rgb(141, 141, 141) : Graphics.rgb(255, 248, 1));
			gr.drawBorderString(status, 120, 214, Graphics.rgb(3, 18, 43), 2);
			if (reset)
			{
				this.drawHitArea(gr, 20 + 19, 221 - 11, 163, 20, this.getHitArea(131073));
			}
			// The today's-bonus mark blinks every 15 ticks while the entry is unclaimed.
			if (!install.isAcquired() && install.isTodayBonus() && this.tick / 15 % 2 == 0)
			{
				AppData.parts.drawImage(gr, 0 + 5, 146 + 7, 397);
			}
			// Overlays come last so they cover the screen: mode 0 without an open claim shows the
			// come-back-tomorrow boxes, mode 1 the tickets-obtained box.
			if (this.mode == 0)
			{
				if (!reset)
				{
					drawBackground(gr);
					drawTextBox(gr, "また明日きてね！", Graphics.rgb(255, 255, 255), -1);
					drawBannerBox(gr, "日付は明け方ころ変更されるよ", Graphics.rgb(176, 176, 176), -1, 31, false);
				}
			}
			else if (this.mode == 1)
			{
				drawBackground(gr);
				drawTextBox(gr, StringUtil.fillTemplate("ﾁｹｯﾄ <0>枚 を手に入れた", "" + install.count), Graphics.rgb(255, 246, 0), Graphics.rgb(0, 0, 0));
			}
		}
	}

	/**
	 * Rebuilds the list each time the form opens: reads record 15 of store 1 as a JAR of images,
	 * resets every entry's image, skips entries invalid for the current language, and orders the
	 * rest as installed but unclaimed, then not installed, then acquired.
	 */
	@Override
	public final boolean enter() throws IOException
	{
		super.enter();
		this.initialized = false;
		final byte[] bytes = RecordStore.open(1).read(15);
		RecordStore.closeAll();
		final JarInflater inflater = new JarInflater(bytes);
		final Vector[] folders = new Vector[]
		{
			new Vector(),
			new Vector(),
			new Vector(),
		};
		for (int i = 0; i < appData.installs.length; i++)
		{
			final Install install = appData.installs[i];
			// unseen goes back to 1 so that leave marks received only the entries whose badge is
			// drawn during this visit.
			install.unseen = 1;
			if (install.image != null)
			{
				install.image.reset();
			}
			install.image = null;
			if (!install.isValid())
			{
				continue;
			}
			// status 0 means the package named by the description is installed.
			install.status = (Lib.isInstalled(install.getDescription()) ? (byte)0 : (byte)1);
			install.loadImage(inflater);
			if (install.isAcquired())
			{
				folders[2].add(install);
			}
			else if (install.status == 0)
			{
				folders[0].add(install);
			}
			else
			{
				folders[1].add(install);
			}
		}
		this.installs = new Vector();
		for (int i = 0; i < folders.length; i++)
		{
			for (int j = 0; j < folders[i].size(); j++)
			{
				this.installs.add(folders[i].elementAt(j));
			}
		}
		// With no entry in the current language there is nothing to show.
		if (this.installs.size() == 0)
		{
			return this.close();
		}
		// Starts on the first installed, unclaimed entry, which is the head of folders[0] when it
		// has any; with none, index is left as it was.
		for (int i = 0; i < this.installs.size(); i++)
		{
			final Install install = (Install)this.installs.elementAt(i);
			if (install.status == 0 && !install.isAcquired())
			{
				this.index = i;
				break;
			}
		}
		// The ticket button is selected first.
		this.choice = 1;
		return true;
	}

	/**
	 * Advances one frame: with a zero clock it closes and opens an error dialog, otherwise it
	 * handles keys for the current mode.
	 */
	@Override
	public final boolean tick() throws IOException, InterruptedException
	{
		super.tick();
		// Wraps to 0 instead of overflowing.
		this.tick = (this.tick + 1) % Integer.MAX_VALUE;
		if (ClockTime.currentTimeMillis() / 1000L == 0)
		{
			this.close();
			return this.openForm(SubForm.errorDialog("時刻の取得に失敗しています<br>電波のよいところで再起動してください。"));
		}
		AppData.parts.sebs[388].advance();
		AppData.parts.sebs[389].advance();
		if (this.mode == 0)
		{
			// With no claim open, the only actions are closing by SELECT or key 3.
			if (!this.isResetDue())
			{
				if (this.keys.isTriggered(GameView.SELECT))
				{
					return this.close();
				}
				else if (AppData.isPressed(3))
				{
					return this.close();
				}
			}
			else
			{
				// Either key toggles choice between 0 and 1.
				if (this.keys.isRepeated(131072) || this.keys.isRepeated(524288))
				{
					// choice
					this.choice = (this.choice + 1) % 2;
				}
				// Adding size before the modulo keeps the result non-negative: at index 0 of 5
				// entries, prev gives (0 - 1 + 5) % 5 = 4.
				if (this.keys.isRepeated(65536))
				{
					// prev
					this.index = (this.index - 1 + this.installs.size()) % this.installs.size();
				}
				if (this.keys.isRepeated(262144))
				{
					// next
					this.index = (this.index + 1 + this.installs.size()) % this.installs.size();
				}
				if (this.keys.isTriggered(GameView.SELECT))
				{
					// ok
					final Install install = (Install)this.installs.elementAt(this.index);
					if (this.choice == 0)
					{
						// Uses the last segment of the package name as the content tag; a name
						// with no dot is used whole.
						String appli = IApplication.getActivity().getPackageName();
						int i = appli.lastIndexOf('.');
						if (i != -1)
						{
							appli = appli.substring(i + 1);
						}
						// <0> is filled with the entry's description, which serves as the store
						// package id here and in Lib.isInstalled.
						Canvas.openBrowser(StringUtil.fillTemplate("market://details?id=<0>&referrer=utm_source%3Dappli%26utm_medium%3Dhouse_ad%26utm_content%3D" + appli + "_bonus%26utm_campaign%3Dbanner", install.getDescription()));
					}
					else if (this.choice == 1)
					{
						// Claims only an installed, unacquired entry; stamping lastAcquired in
						// seconds also closes claims for every entry until the next 4:00.
						if (!install.isAcquired() && install.status == 0)
						{
							install.lastAcquired.setValue(ClockTime.currentTimeMillis() / 1000L);
							int count;
							// On the entry's bonus day the count doubles, so a count of 5 gives
							// 10.
							if (install.isTodayBonus())
							{
								count = install.count.getValue() * 2;
							}
							else
							{
								count = install.count.getValue();
							}
							return this.openForm(SubForm.createRewardDialog(this.formatCount("ﾌﾟﾚﾐｱﾁｹｯﾄを<0>枚\nもらいました", count), count));
						}
					}
				}
				else if (AppData.isPressed(3))
				{
					return this.close();
				}
			}
		}
		else if (this.mode == 1)
		{
			// In mode 1, either SELECT or key 3 returns to mode 0.
			if (!this.keys.isTriggered(GameView.SELECT))
			{
				if (AppData.isPressed(3))
				{
					this.mode = 0;
				}
			}
			else
			{
				this.mode = 0;
			}
		}
		return true;
	}

	/**
	 * Marks as received every entry whose badge was shown (unseen 0) and releases the images of
	 * all entries, not only the listed ones.
	 */
	@Override
	public final boolean leave()
	{
		super.leave();
		for (int i = 0; i < appData.installs.length; i++)
		{
			Install install = appData.installs[i];
			if (install.unseen == 0)
			{
				install.received = 1;
			}
			if (install.image != null)
			{
				install.image.reset();
			}
			install.image = null;
		}
		return true;
	}

	/**
	 * Clears the low 16 bits to find the group: id 131073 maps to 131072 and returns choice, group
	 * 0 gives 0, and any other group goes to the superclass with the masked id.
	 */
	@Override
	public final int getValue(int id, final int index)
	{
		final int group = id & ~0xffff;
		switch (group)
		{
			case 0:
				return 0;
			case 131072:
				return this.choice;
			default:
				return super.getValue(group, index);
		}
	}

	@Override
	public final void setValue(int id, final int v)
	{
		// Masks the same way as getValue. Writes to group 0 are ignored.
		final int group = id & ~0xffff;
		switch (group)
		{
			case 0:
				return;
			// v is stored into choice as is, so draw and tick see it on the next frame.
			case 131072:
				this.choice = v;
				return;
		}
		super.setValue(group, v);
	}

}
