/*
 * Shows a panel of recommended apps with a button back to the title screen. enter() loads the
 * layout resources and the entries from MyLineup, and leave() releases both. draw(g) reads a tick
 * counter that tick() advances, revealing the first entry's description in clipped steps before
 * the button appears. tick() only handles input once detailsShown is set. getValue and setValue
 * expose selectedIndex under item code 131072.
 */
package system.form;

import form.MyFormBase;

import java.io.IOException;

import ralrarex.android.io.Storage;
import ralrarex.android.surface.TouchOption;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.ResourceManager;
import ralrarex.android.ui.TextLayout;

import main.AppData;

import surface.GameView;

import system.KairoText;
import system.lineup.MyLineup;
import system.lineup.ui.LineupData;

public class LineupForm extends MyFormBase {

	public int stage;

	/***********************************************
	 * reset
	 ***********************************************/
	private int tick;
	/**
	 * Set in enter(); draw(g) and tick() read its length with no null check, so enter() must run
	 * first.
	 */
	private LineupData[] lineupEntries;
	/**
	 * Ranges from 0 to lineupEntries.length, where the length itself means the button slot.
	 */
	private int selectedIndex;
	private int scrollOffset;
	private TextLayout descriptionLayout;
	private int[] lineBreaks;
	/**
	 * Once set it is never cleared here. It gates key input, the touch areas and the button.
	 */
	private boolean detailsShown;

	/***********************************************
	 * constants
	 ***********************************************/
	private static final int[][] stageSoftKeys = {
		{ 0, 0, },
	};

	/***********************************************
	 * constructor
	 ***********************************************/

	public LineupForm() {
		super(903);
	}
	/**
	 * The byte argument is unused. stage must stay 0, since stageSoftKeys has a single row.
	 */
	public LineupForm(byte b) {
		super(903);
		stage = 0;
		selectedIndex = 0;
	}
	private void refreshStage() {
		setSoftKeys(AppData.softKeys[stageSoftKeys[stage][0]],
				AppData.softKeys[stageSoftKeys[stage][1]]);
	}
	@Override
	public final void draw(Graphics g) {
		super.draw(g);
		int[] part = 
				layoutResources.sebs[0].getPart(0, 0);
		
		int dy = 0;
		content: {
			int contentX = (screen.getWidth() - 240) / 2;
			int contentY = (screen.getHeight()
					- (part[5] + 30)) / 2;
			
			g.setRgbColor(255, 255, 255);
			g.drawString(KairoText.get("オススメアプリ情報"),
					120.0F, contentY - 19 - 12, 2);
			
			g.drawImage(layoutResources.images[part[1]], 
					0.0F, contentY, screen.getWidth(),
					part[5], 
					part[2],
					part[3], 
					part[4], 
					part[5]);
			// Only the first entry is shown; with none, only the button back.
			if (lineupEntries.length == 0) {
				detailsShown = true;
				dy = contentY + 109;
				break content;
			}
			LineupData entry = lineupEntries[0];
			g.drawImage(entry.getIcon(), contentX + 5, contentY + 9);
		
			int x = contentX + 40 + 33;
			int y = contentY + 12;
			// The reveal starts ten ticks after the counter begins, so dy stays negative until
			// then.
			dy = tick - 10;
			if (selectedIndex < lineupEntries.length && detailsShown) {
				g.setColor(Graphics.rgb(255, 187, 76));
				g.fillRect(x, y + 22 - 26, 160.0F, 61.0F);
			}
			if (descriptionLayout == null) {
				String desc = entry.getDescription();
				descriptionLayout = new TextLayout();
				descriptionLayout.setSize(160.0F, 58.0F);
				descriptionLayout.setAlignment();
				descriptionLayout.setColor(Graphics.rgb(34, 28, 28));
				descriptionLayout.setLineSpacing(8);
				descriptionLayout.setText(desc);
				descriptionLayout.revealAll();
				int height = descriptionLayout.getTextHeight();
				// Text between 37 and 46 pixels high is revealed in two clip steps; any other
				// height takes three.
				if (height > 36 && height <= 46) {
					lineBreaks = new int[] { 29, 58 , };
				} else {
					lineBreaks = new int[] { 19, 38, 58 , };
				}
			}
			int line = dy;
			if (line >= 0 && descriptionLayout != null) {
				line /= 10;
				if (!detailsShown && line >= lineBreaks.length) {
					detailsShown = true;
				}
				dy = (line >= lineBreaks.length)
						? lineBreaks.length - 1 
						: line;
				g.setClip(0.0F, y - 2, screen.getWidth(), lineBreaks[dy]);
				descriptionLayout.draw(g, x, y - 2);
				g.resetClip();
			}
			if (detailsShown) {
				// The content area is registered as touchable only after the reveal ends.
				GameView.addTouch(g, 2, 0, contentY,
						screen.getWidth(), 77, 
						131072);
			}
			dy = contentY + 109;
		}
		{
			int leftX = ((screen.getWidth() - 240) 
					/ 2) + 49;
			if (detailsShown) {
				String str = KairoText
						.get("タイトル画面へ");
				g.setRgbColor(79, 79, 79);
				g.fillRect(leftX, dy, 148.0F, 37.0F);
				g.setRgbColor(217, 237, 255);
				g.fillRect(leftX + 1, dy + 1, 146.0F, 1.0F);
				g.setRgbColor(108, 167, 255);
				g.fillRect(leftX + 1, dy + 2, 146.0F, 34.0F);
				g.setRgbColor(255, 255, 254);
				boolean focus = (selectedIndex 
						== lineupEntries.length);
				int[] buttonArea = appData.renderButton(g, str, 
						120, dy + 14, focus, 5,
						false, this, scrollOffset);
				TouchOption op = TouchOption
						.create(256).setMargins(50, 50, 10, 20);
				// 0x20000 equals 131072, and the low bits carry the button's index. With two
				// entries the code is 0x20002, which getValue and setValue mask back to 0x20000.
				GameView.addTouch(g, 2, 
						buttonArea[0], buttonArea[1], 
						buttonArea[2], buttonArea[3], 
						lineupEntries.length | 0x20000, op);
			}
		}
	}
	@Override
	public final boolean tick() throws IOException, InterruptedException {
		super.tick();
		tick = (tick + 1) % Integer.MAX_VALUE;
		if (detailsShown) {
			// The extra slot is the button. Adding itemCount before the modulo keeps the result
			// non-negative: from 0 with itemCount 3, up gives (0 - 1 + 3) % 3 = 2.
			int itemCount = lineupEntries.length + 1;

			if (keys.isTriggered(131072)) {
				selectedIndex =
						(selectedIndex 
						- 1 + itemCount) 
						% itemCount;
			}
			if (keys.isTriggered(524288)) {
				selectedIndex =
						(selectedIndex + 1
						+ itemCount) 
						% itemCount;
			}
			if (keys.isTriggered(GameView.SELECT)) {
				// Confirming on the button slot returns close() instead of opening an entry.
				if (selectedIndex >= lineupEntries.length) {
					return close();
				}
				Canvas.openBrowser(lineupEntries[
					 (selectedIndex)].getUrl());
			}
		}
		// Redrawn every tick because the description reveal is driven by the counter.
		forms.requestFullRedraw();
		refreshStage();
		return true;
	}
	/**
	 * Loaded anew in each enter(), then released and nulled in leave(). draw(g) reads it without
	 * a null check.
	 */
	protected static ResourceManager 
		layoutResources;
	@Override
	public final boolean enter() throws IOException {
		super.enter();
		MyLineup lineup = MyLineup.getInstance();
		layoutResources = new ResourceManager()
				.disableLabels();
		layoutResources
				.loadFromBytes(Storage.load
					("lineup_layout.dat"));
		lineupEntries = lineup.getEntries();
		// Focus starts on the button rather than on an entry.
		selectedIndex = lineupEntries.length;
		appData.save();
		refreshStage();
		return true;
	}
	@Override
	public final boolean resume() {
		super.resume();
		return true;
	}
	@Override
	public final boolean leave() {
		super.leave();
		if (layoutResources != null) {
			layoutResources.release();
		}
		layoutResources = null;
		MyLineup.getInstance().release();
		return true;
	}
	@Override
	public final int getValue(int item, int param) {
		int result = 0;
		// the upper bits select the item, the lower 16 bits are dropped
		switch (item & ~(0xFFFF)) {
		case 131072:
			result = selectedIndex;
			break;
		default:
			// The masked item code, not the original, is passed on.
			result = super.getValue(item & ~(0xFFFF), param);
			break;
		}
		return result;
	}
	@Override
	public final void setValue(int item, int index) {
		switch (item & ~(0xFFFF)) {
		case 131072:
			// The index is stored as given. Key moves in tick() then wrap it modulo the item
			// count.
			selectedIndex = index;
			break;
		default:
			super.setValue(item & ~(0xFFFF), index);
			break;
		}
	}
	@Override
	public String toString() {
		return "LineupForm:" + stage;
	}
}
