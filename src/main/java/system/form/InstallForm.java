package system.form;

import form.FormManager;
import form.MyFormBase;
import form.SubForm;

import java.io.IOException;

import ralrarex.android.form.FormBase;
import ralrarex.android.system.RalrarexClub;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;

import main.AppData;

import system.KairoService;
import system.KairoText;
import system.install.MyInstall;

public class InstallForm extends MyFormBase implements Runnable {

	public boolean beforeFirstTick;
	public int stage;
	private int offsetX;
	private int offsetY;

	/***********************************************
	 * reset
	 ***********************************************/
	private int tick;
	public int lastIndex = -1;
	public int pendingIndex = -1;
	private int aborted;
	private volatile int state;
	private int frame;
	public static boolean waiting;
	private int elapsed;
	private int step;
	private Thread worker;
	private String errorMessage;

	/***********************************************
	 * constants
	 ***********************************************/
	private static final int[][] stageOffsets = {
			{ 0,  3, 13 },
			{ 0,  0, 13 },
			{ 0,  0, 13 },
			};

	/***********************************************
	 * constructor
	 ***********************************************/

	public InstallForm() {
		super(905);
		beforeFirstTick = true;
	}
	public InstallForm(int stage) {
		super(905);
		this.stage = stage;
		beforeFirstTick = true;
	}
	private boolean idleFrame() {
		frame = (frame + 1) % Integer.MAX_VALUE;
		if (waiting) {
			return close();
		}
		try {
			Thread.yield();
			Thread.sleep(50);
		} catch (Exception e) {}
		return true;
	}

	@Override
	public final void draw(Graphics g) {
		super.draw(g);
		int fx = offsetX;
		int fy = offsetY;
		if (forms.getForm(0) == appData.rootForm) {
			fy += stageOffsets[stage][2];
		}
		// For example, 320 adds (320 - 240) / 2 = 40 to fx.
		if (screen.getWidth() > 240 || screen.getHeight() > 240) {
			fx += (screen.getWidth() - 240) / 2;
			fy += (screen.getHeight() - 240) / 2;
		}
		g.setOrigin(fx, fy);
		try {
			// Nothing is drawn before the first tick().
			if (beforeFirstTick) {
				return;
			}
			if (!appData.isFront(this)) {
				FormBase top = forms.getTopForm();
				if (top.getType() != 4) {
					return;
				}
				SubForm subForm = (SubForm)top;
				if (!subForm.isTransparent() && subForm.tabMode != stage) {
					return;
				}
				// Starts below the top form, which was already checked. Every form above this one
				// must have getType() of 4 and pass isTransparent(), or nothing is drawn.
				for (int i = forms.getFormCount() - 2; i >= 0; --i) {
					FormBase form = forms.getForm(i);
					if (form == this) {
						break;
					}
					if (form.getType() != 4 || !((SubForm)form).isTransparent()) {
						return;
					}
				}
			}
			if (!isShown()) {
				return;
			}
			switch (state) {
			case 0:
				if (stage == 0 || stage == 1) {
					break;
				} else if (stage == 2) {
					int[] areas = drawDialog(g, 212, 102, "", 5, 6, 7, 4);
					g.setRgbColor(30, 30, 30);
					int textX = areas[9] + 106;
					int textY = areas[6] 
							+ (areas[8] - areas[6]) / 2 - 6;
					g.drawString(KairoText.get("しばらくお待ちください"),
							textX, textY, 2);
				}
				break;
			default:
				// requestFullRedraw() runs only once, on the first frame counted after the worker
				// starts. Sleeping stops after the second frame.
				if (elapsed == 1) {
					FormManager.getInstance().requestFullRedraw();
				}
				if (elapsed <= 1) {
					Thread.yield();
					Thread.sleep(50);
				}
				break;
			}
		} catch (Exception e) {
		} finally {
			g.setOrigin(0,  0);
		}
	}
	@Override
	public final boolean enter() throws IOException {
		super.enter();
		if (stage == 0) {
			step = 0;
		} else if (stage == 1) {
			step = 0;
		} else if (stage == 2) {
			waiting = false;
		}
		return true;
	}
	@Override
	public final boolean tick() throws IOException, InterruptedException {
		super.tick();
		beforeFirstTick = false;
		// Breaking out of this block skips input and stage handling for the frame. State 1 only
		// counts frames in elapsed while the worker runs.
		update: {
			switch (state) {
			case 1:
				elapsed++;
				break update;
			case 2:
				state = 0;
				if (aborted == 0) {
					close();
					break update;
				}
				break;
			case 3:
				state = 0;
				if (aborted == 0) {
					close();
					break update;
				}
				break;
			}
			
			// drop the input when more than one direction is held
			int count = 0;
			if ((keys.isHeld(131072)))
				count++;
			if ((keys.isHeld(524288)))
				count++;
			if ((keys.isHeld(65536)))
				count++;
			if ((keys.isHeld(262144)))
				count++;
			if (count > 1) {
				keys.resetKeys();
			}
			
			tick = (tick + 1) % Integer.MAX_VALUE;
			AppData.parts.sebs[6].advance();
			AppData.parts.sebs[7].advance();
			
			if (stage == 0) {
				// Stage 0 takes two calls. The first calls save() and the next starts the worker.
				// From then on, state 1 short-circuits the block.
				if (step == 0) {
					KairoService.getInstance().save();
					step = 1;
				} else if (step == 1) {
					aborted = 0;
					state = 1;
					errorMessage = null;
					elapsed = 0;
					worker = new Thread(this);
					worker.start();
				}
			} else if (stage == 1) {
				// Stage 1 advances one step per call. Step 2 calls close() on every later call.
				if (step == 0) {
					step = 1;
					appData.save();
				} else if (step == 1) {
					step = 2;
					if (!Canvas.openBrowser(RalrarexClub.DOWNLOAD_URL)) {
						openForm(SubForm.message(KairoText.get("通信に失敗しました")));
					}
				} else if (step == 2) {
					close();
				}
			} else if (stage == 2) {
				idleFrame();
			}
		}
		int labelIndex = stageOffsets[stage][0];
		int subLabelIndex = stageOffsets[stage][1];
		// While a worker result is pending, both labels use entry 0.
		if (state != 0) {
			labelIndex = 0;
			subLabelIndex = 0;
		}
		setSoftKeys(AppData.softKeys[labelIndex], AppData.softKeys[subLabelIndex]);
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
		return true;
	}
	/**
	 * Runs on the worker thread. It ends with state 2 on success, or with state 3 and errorMessage
	 * set on any Throwable. tick() then resets state to 0.
	 */
	@Override
	public void run() {
		try {
			MyInstall inst =
					MyInstall.getMyInstall();
			if (aborted == 0) {
				inst.runInstallBonus();
			}
			state = 2;
		} catch (Throwable t) {
			errorMessage = t.toString();
			state = 3;
			worker = null;
		} finally {
			worker = null;
		}
	}
	@Override
	public String toString() {
		return "InstallForm:" + stage;
	}
}
