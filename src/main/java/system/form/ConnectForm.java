package system.form;

import form.FormManager;
import form.MyFormBase;

import java.io.IOException;

import ralrarex.android.io.Storage;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.ResourceManager;
import ralrarex.android.ui.TextFormat;

import main.AppData;

import system.KairoText;

public class ConnectForm extends MyFormBase {

	private static ConnectForm instance;
	protected static ResourceManager resources;
	
	/***********************************************
	 * reset
	 ***********************************************/
	public static int dotCount = 0;
	public static boolean closeRequested = false;
	
	/***********************************************
	 * constructor
	 ***********************************************/

	public ConnectForm() { super(902); }
	/**
	 * The form is created and set up once, on the first call (again on the next, if the setup
	 * threw). Later calls only draw and advance it. Any exception is swallowed.
	 */
	public static void show(Graphics g) {
		try {
			if (instance == null) {
				ConnectForm form = new ConnectForm();
				form.enter();
				instance = form;
			}
			instance.draw(g);
			instance.tick();
		} catch (Exception e) {}
	}
	@Override
	public final void draw(Graphics g) {
		super.draw(g);
		g.setOrigin((screen.getWidth() - 240) / 2, (screen.getHeight() - 240) / 2 + 13);
		try {
			int[] areas = drawDialog(g, 212, 102, "", 5, 6, 7, 4);
			g.setColor(Graphics.rgb(30, 30, 30));
			int textX = areas[9] + (areas[7] - areas[9]) / 2 - 19;
			int textY = areas[6] + (areas[8] - areas[6]) / 2 - 6;
			String str = KairoText.get("通信中");
			g.drawString(TextFormat.parse(",-20"), str, textX, textY, 1);
			textX += g.getFont().stringWidth(TextFormat.parse(",-20"), str);
			// Dots advance every fourth call of tick() and cycle from 0 to 3. A dotCount of 13 gives
			// 3 dots and 16 gives none.
			int dot = (dotCount / 4) % 4;
			str = "";
			for (int i = 0; i < dot; i++) {
				str += ".";
			}
			g.drawString(str, textX, textY);
		} finally {
			g.setOrigin(0, 0);
		}
	}
	@Override
	public final boolean tick() throws IOException, InterruptedException {
		super.tick();
		// The modulo wraps to 0 before overflow, so the count stays non-negative.
		dotCount = (dotCount + 1) % Integer.MAX_VALUE;
		if (closeRequested) {
			return close();
		}
		// Until a close is requested, each call pauses about 50 ms and returns true.
		try {
			Thread.yield();
			Thread.sleep(50);
		} catch (Exception e) {}
		return true;
	}
	@Override
	public final boolean enter() throws IOException {
		super.enter();
		appData = AppData.getInstance();
		keys = Canvas.getInstance();
		forms = FormManager.getInstance();
		// Static, so the file is loaded once and kept across instances.
		if (resources == null) {
			resources = new ResourceManager().disableLabels();
			resources.loadFromBytes(Storage.load("connect.dat"));
		}
		dotCount = 0;
		closeRequested = false;
		setSoftKeys("", "");
		return true;
	}
	@Override
	public final boolean resume() {
		return super.resume();
	}
	@Override
	public final boolean leave() {
		return super.leave();
	}
	@Override
	public String toString() {
		return "ConnectForm";
	}
}
