/*
 * Runs a billing UI form whose layout and input handling depend on formType: a paged notes view,
 * an error notice, a ticket shop list, a purchase confirmation, a purchase report, a shop choice
 * and a purchase history list. Each frame, tick() calls step() to read input and finished network
 * results, then updateTitle() to refresh the soft keys. draw() paints the current layout and
 * registers touch regions whose ids come back through getValue() and setValue(). startFetch()
 * starts network work (inventory refresh, purchase, or shop code lookup) on a worker thread
 * running run(); step() later consumes connectState 2 or 3 and resets it to 0. enter() must run
 * first, because it loads the shared resources and builds per-type state such as the text layout
 * or the history list.
 */
package system.form;

import form.FormManager;
import form.GameForm;
import form.MyFormBase;
import form.SubForm;

import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

import ralrarex.android.form.FormBase;
import ralrarex.android.graph.Graph;
import ralrarex.android.io.Http;
import ralrarex.android.io.Storage;
import ralrarex.android.surface.TouchComponent;
import ralrarex.android.surface.TouchEvent;
import ralrarex.android.surface.TouchOption;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.ResourceManager;
import ralrarex.android.ui.TextFormat;
import ralrarex.android.ui.TextLayout;
import ralrarex.android.util.Language;
import ralrarex.android.util.SecureString;
import ralrarex.android.util.StringUtil;
import ralrarex.common.cfg.Config;

import main.AppData;

import surface.GameView;

import system.KairoService;
import system.KairoText;
import system.billing.MyBilling;
import system.billing.ui.ApplyTask;
import system.billing.ui.BillingItem;
import system.billing.ui.BillingManager;
import system.billing.ui.ConsumeInfo;
import system.panel.InputPanel;

/**
 * Form with seven layouts chosen by formType, 0 to 6; the drawing code titles them purchase notes,
 * message, ticket shop, item purchase, report, shop choice and purchase history. Network work runs
 * on a worker thread through run(), which only writes connectState, codes and errorMessage;
 * step() reads them on the frame loop.
 */
public class BillingForm extends MyFormBase implements Runnable {

	/** フォームタイプ 0:注意点 1:エラーメッセージ 2:購入画面*/
	public int formType;

	/** 再読み込みフラグ */
	public static boolean needsRetry;

	/**
	 * Shared by every instance and loaded once from billing.dat in enter(). If loading throws, it
	 * is set back to null, so the next enter() tries to load it again.
	 */
	protected static ResourceManager resources;

	/** ショップコード入力を開始するフラグ */
	public static boolean purchaseRequested = false;

	/** 表題と表示位置の補正 */
	private static final int positions[][] = { { 0, 3, 13 }, { 0, 3, 13 },
			{ 44, 3, 13 }, { 0, 3, 13 }, { 0, 3, 13 }, { 0, 3, 13 },
			{ 0, 3, 13 }, };

	public int selected = 0;

	public int lastIndex = -1;

	public int lastOption = -1;

	/** 選択位置 */
	private int selectedItem;

	/** 商品リスト */
	public BillingItem[] items;

	/** 選択した商品 */
	public BillingItem item;

	private static int[] insets = new int[4];

	/** 表示位置 */
	private int originX, originY;

	/** スクロール位置 */
	private int scrollPos;

	/** アニメーション */
	private int tick;

	/** モード処理前かどうか */
	public boolean beforeFirstStep;

	/** 通信モード */
	private int mode;

	/** 通信状態（0:待ちなし 1:通信中 2:通信完了 3:通信エラー） */
	private int connectState;

	/** タイマー */
	private int timer;

	/** 通信中のフレーム数 */
	private int connectFrames;

	/** エラーメッセージ */
	private String errorMessage;

	/** フェッチ開始時刻 */
	private long startTime;

	/** タスク */
	public ApplyTask task;

	/** ジョブ */
	private Thread worker;

	/** 追加コード */
	private String[] codes;

	/** プッシュされたボタンID */
	private int pressedId;

	/** テキストレイアウト */
	private TextLayout textLayout;

	/** サブフォーム */
	private BillingForm subForm;
	/** ステップ番号 */
	private int stepIndex;

	/** 購入履歴リスト */
	private Vector consumeList;

	/** 注意点のページ */
	private int optionIndex;
	/** 内容の文字列 */
	public String[] options;

	/** 確認済みか */
	private boolean confirmed;
	/** 入力されたショップコード */
	private String inputText;

	/**
	 * [コンストラクタ]
	 */
	public BillingForm() {
		super(900);
		// While this stays true, draw() skips the whole layout. step() clears it on its first
		// call, so nothing form-specific appears before the first step.
		beforeFirstStep = true;
	}

	/**
	 * [コンストラクタ]
	 * @param mode タイプ
	 */
	public BillingForm(int mode) {
		super(900);
		// The mode argument becomes formType here, not the network mode field; it picks both the
		// layout in draw() and the input branch in step().
		formType = mode;
		selectedItem = 0;
		beforeFirstStep = true;
	}

	/**
	 * [コンストラクタ]
	 * @param task 完了を報告するタスク
	 */
	public BillingForm(ApplyTask task) {
		// Delegates to the type 4 (report) constructor. The task is applied through
		// MyBilling.applyPurchaseTask only when the report is dismissed after its animation.
		this(4);
		this.task = task;
	}

	/**
	 * [スレッド]
	 */
	@Override
	public void run() {
		// step() measures its 350 ms minimum hold for list fetches from this timestamp, so it is
		// taken on the worker thread at the moment work begins.
		startTime = System.currentTimeMillis();
		try {
			KairoService service = KairoService.getInstance();
			MyBilling billing = MyBilling.getInstance();
			// Mode 0 refreshes the inventory, mode 1 purchases the item field, and mode 2 fetches
			// result lines for inputText into codes. step() reads each result only after seeing
			// connectState 2.
			if (this.mode == 0) {
				// 商品一覧をロード
				billing.refreshInventory(true);
				if (formType == 2) {
					// The second load on the shop screen may fail silently; only the item list
					// load decides between connectState 2 and 3.
					try {
						billing.processTasks(true);
					} catch (Exception e) {
					}
				}
			} else if (mode == 1) {
				// 購入を実行
				billing.purchase(item);
			} else if (mode == 2) {
				// 追加コードを実行する
				codes = KairoService.fetchLines(inputText);
			}
			// Reached only when the selected call returned without throwing. Any Throwable skips
			// this line and goes to the error branch.
			connectState = 2;// 完了
		} catch (Throwable ex) {
			// Catches Throwable, so errors as well as exceptions end in connectState 3 rather than
			// leaving connectState at 1.
			errorMessage = ex.toString();
			connectState = 3;// エラー
			worker = null;
		} finally {
			// The worker reference is cleared on success and on failure alike, once run() is about
			// to return.
			worker = null;
		}
	}

	/**
	 * [スレッド開始]
	 * @param mode0 モード
	 */
	private void startFetch(int mode0) {
		// mode and connectState must be set before start(), because run() reads mode and the frame
		// loop must already see connectState 1.
		mode = mode0;
		connectState = 1;// 通信中
		errorMessage = null;
		connectFrames = 0;
		// A new Thread is made for each fetch, and this form is its Runnable. run() therefore
		// works directly on this form's fields (mode, item, inputText, codes).
		worker = new Thread(this);
		worker.start();
	}

	/**
	 * [スクロールを調整]
	 * @param count 行数
	 * @param pos   選択位置
	 */
	private void adjustScroll(int count, int pos) {
		// Keeps a 6-row window over count rows around pos. Example: scrollPos 0 and pos 7 gives
		// scrollPos 2, so rows 2 to 7 show with pos on the last row. The while loop then pulls the
		// window back so it never runs past the end: count 5 with scrollPos 1 drops to 0. A count
		// of 0 leaves scrollPos unchanged.
		if (count > 0) {
			// Six rows fit, matching the six rows drawn per page in the shop and history lists.
			int visibleLines = 5 + 1;
			if (pos >= scrollPos + visibleLines) {
				scrollPos = pos - 5;
			}
			if (pos < scrollPos) {
				scrollPos = pos;
			}
			while (scrollPos > 0 && count < scrollPos + visibleLines) {
				scrollPos--;
			}
		}
	}

	/**
	 * [グラデーションバー描画]
	 * @param g     グラフィック
	 * @param x     表示X
	 * @param y     表示Y
	 * @param width 幅
	 */
	private static void drawGradientBar(Graphics g, int x, int y, int width) {
		// Fills a band 52 px tall in 4 px stripes, 13 stripes in all. Blue stays at 255 while red
		// and green rise for each stripe. Red starts at 12 and reaches about 121 on the last
		// stripe; green starts at 175 and reaches about 220. The clamps keep both values within 0
		// to 255.
		if (width > 0) {
			int stripeHeight = 4;
			int top = y;
			int bottom = y + 52;
			double red = 0x0c;
			double green = 0xaf;
			while (top < bottom) {
				if (red > 255) {
					red = 255;
				}
				if (red < 0) {
					red = 0;
				}
				if (green > 255) {
					green = 255;
				}
				if (green < 0) {
					green = 0;
				}
				g.setColor(Graphics.rgb((int) red, (int) green, 255));
				int sectionY = top;
				int sectionHeight = stripeHeight;
				// Trims the final stripe if it would pass the bottom edge. With a 52 px height and
				// 4 px stripes, no trimming happens.
				if (sectionY + sectionHeight > bottom) {
					sectionHeight = bottom - sectionY;
				}
				g.fillRect(x, sectionY, width, sectionHeight);
				sectionY += sectionHeight;
				red += 9.142857142857142;
				green += 3.7857142857142856;
				top = sectionY;
			}
		}
	}

	/**
	 * [横点線描画]
	 * @param g    グラフィック
	 * @param x0   始点X
	 * @param y0   始点Y
	 * @param x1   終点X
	 * @param y1   終点Y
	 * @param rgb  色
	 */
	private static void drawHLines(Graphics g, int x0, int y0, int x1, int y1,
			int rgb) {
		g.setColor(rgb);
		// Draws a 2 px segment every 3 px from x0 up to, but not including, x1, which gives a
		// dotted line. y1 is the end height of each segment.
		for (int x = x0; x < x1; x += 3) {
			g.drawLine(x, y0, x + 1, y1);
		}
	}

	/**
	 * [矩形フレーム描画]
	 * @param g     グラフィック
	 * @param x     表示X
	 * @param y     表示Y
	 * @param w     幅
	 * @param h     高さ
	 * @param outer 枠の色
	 * @param inner 枠の色
	 * @param fill  背景の色
	 */
	private static void drawFrame(Graphics g, int x, int y, int w, int h,
			int outer, int inner, int fill) {
		// Draws two nested one-pixel outlines, then fills the inside inset by 2 px on each side.
		// Example: w 204 and h 18 give a fill of 200 by 14 starting at x+2, y+2.
		drawRectFrame(g, x, y, w - 1, h - 1, outer);
		drawRectFrame(g, x + 1, y + 1, w - 2 - 1, h - 2 - 1, inner);
		fillRect(g, x + 2, y + 2, w - 2 - 2, h - 2 - 2, fill);
	}

	/**
	 * [フォームで文字列描画]
	 * @param g     グラフィック
	 * @param text  描画文字列
	 * @param x     表示X（中心）
	 * @param y     表示Y（上）
	 * @param enabled 有効か
	 * @param anchor 位置
	 * @param selected 選択状態か
	 * @return 表示位置 {x,y,w,h}
	 */
	private int[] drawLabel(Graphics g, String text, int x, int y,
			boolean enabled,
			int anchor, boolean selected) {
		// Button drawing is delegated to appData.renderButton, which is given this form and the
		// tick counter for animation. Callers use the returned {x,y,w,h} as the touch rectangle.
		return appData.renderButton(g, text, x, y, enabled, anchor, selected, this, tick);
	}

	/**
	 * [矩形(枠のみ)描画]
	 */
	private static void drawRectFrame(Graphics g, int x, int y, int width,
			int height, int color) {
		g.setColor(color);
		g.drawRect(x, y, width, height);
	}

	/**
	 * [矩形を描画]
	 */
	private static void fillRect(Graphics g, int x, int y, int width,
			int height, int color) {
		g.setColor(color);
		g.fillRect(x, y, width, height);
	}

	/**
	 * [ステップ実行]
	 * @return 処理結果
	 * @throws IOException 入出力エラー
	 * @throws InterruptedException 待機中の割り込み
	 */
	private boolean step() throws IOException, InterruptedException {
		// This is the value tick() returns. Branches that call close() or openForm() put that
		// call's result here.
		boolean removeEnabled = true;

		KairoService service = KairoService.getInstance();
		// Clearing this lets draw() start painting from the next draw onward.
		beforeFirstStep = false;

		// A finished list fetch (mode 0, connectState 2 or 3) is held until 350 ms after startTime.
		// If the worker ended at 120 ms, this step sleeps 230 ms on the calling thread. Purchase and
		// code results are not held.
		if (connectState != 0 && connectState != 1 && mode == 0) {
			// フェッチ結果は開始から最低350ms待ってから処理する
			long wait = 350L - (System.currentTimeMillis() - startTime);
			if (wait > 0L) {
				Thread.sleep(wait);
			}
		}

		switch (connectState) {
		// While communicating, only frames are counted and keys are not read. The draw code uses
		// connectFrames: 1 calls FormManager once, and above 1 shows ConnectForm.
		case 1:// 通信中
			connectFrames++;
			return removeEnabled;
		case 2:// 通信完了
			// connectState is reset before the result is handled, so each finished fetch is
			// processed exactly once.
			connectState = 0;
			if (mode == 0) {// フェッチ
				if (formType == 2) {
					// Only the shop form rebuilds its list here. A type 3 form's list fetch just
					// returns to idle.
					loadItems();
				}
			} else if (mode == 1) {// 購入
				// A purchase that returned normally closes the confirmation form.
				return close();
			} else if (mode == 2) {
				BillingManager manager = BillingManager.getInstance();
				// 受け取ったコード分のタスクを作成・登録する
				for (int i = codes.length - 1; i >= 0; i--) {
					ApplyTask applyTask = new ApplyTask(codes[i]);
					if (applyTask.isValid()) {
						manager.addTask(applyTask);
					}
				}
				service.save();
				manager.processTasks(true);
				return removeEnabled;
			}
			break;
		case 3:// 通信エラー
			connectState = 0;
			if (mode == 0 && formType == 2 //
					&& !service.hasFlag(65536)) {
				openForm(SubForm.speakerDialog(KairoText
						.get("おっと…<br>本部との<co=60,100,200>通信に失敗</co>してしまいました。"),
						"", "販売員ワイロくん"));
				openForm(SubForm.speakerDialog(KairoText
						.get("電波や通信の状態を確認して<br>もう一回お店に来ると…"),
						"", "販売員ワイロくん"));
				openForm(SubForm.speakerDialog(
						KairoText.get("本来のステキな商品が陳列されますよ。"),
						"", "販売員ワイロくん"));
				openForm(SubForm.speakerDialog(
						KairoText.get("というわけで…<br>またお待ちしています。"),
						"", "販売員ワイロくん"));
				service.addFlags(65536);
				return close();
			}

			// A code-entry failure with Http.getLastError() equal to 210 shows the text from
			// Http.getLastErrorText() instead of the generic error form.
			if (mode == 2 && Http.getLastError() == 210) {
				return openForm(SubForm.message(Http.getLastErrorText()));
			}

			// For a list fetch, close() runs and execution continues, so the type 1 error form below
			// is still pushed.
			if (mode == 0) {
				close();
			}
			if (mode == 1) {
				return close();
			}

			// For fetch and code errors that reach this line, a type 1 error form is pushed on
			// top.
			return openForm(new BillingForm(1));
		default:
			break;
		}
		// キー処理
		int keyCount = 0;
		// If two or more of the four cursor bits are down together, keys.resetKeys() runs before
		// any of them is handled.
		if (keys.isHeld(131072)) {
			keyCount++;
		}
		if (keys.isHeld(524288)) {
			keyCount++;
		}
		if (keys.isHeld(65536)) {
			keyCount++;
		}
		if (keys.isHeld(262144)) {
			keyCount++;
		}
		if (keyCount > 1) {
			keys.resetKeys();
		}
		// The counter wraps back to 0 instead of overflowing: at Integer.MAX_VALUE - 1, adding one
		// and taking the remainder gives 0.
		tick = (tick + 1) % Integer.MAX_VALUE;
		// Animations 6 and 7 advance once per step in every form type. Animation 6 is the
		// selection cursor drawn in the shop and history lists.
		appData.parts.sebs[6].advance();
		appData.parts.sebs[7].advance();

		if (formType == 0) {
			// 注意点
			timer = (timer + 1) % Integer.MAX_VALUE;
			// 選択
			int previousIndex = optionIndex;
			if (keys.isTriggered(GameView.SELECT) || keys.isRepeated(262144)) {
				// Paging forward wraps around: with 3 option pages, index 2 goes to 0.
				optionIndex = (optionIndex + 1) % options.length;
			}
			if (keys.isRepeated(65536)) {
				// Adding options.length before subtracting keeps the value non-negative, so paging
				// back from 0 with 3 pages gives 2.
				optionIndex = (optionIndex + options.length - 1)
						% options.length;
			}
			if (previousIndex != optionIndex) {
				// The layout is rebuilt only when the page changed, and revealAll() shows the new
				// page at once.
				textLayout.setText(options[optionIndex]);
				textLayout.revealAll();
			}
			if (appData.isAnyPressed(3, GameView.SELECT)) {
				removeEnabled = close();
			}
		} else if (formType == 1) {
			// エラー通知
			if (keys.isTriggered(GameView.SELECT) || //
					appData.isPressed(3)//
			) {
				removeEnabled = close();
			}
		} else if (formType == 2) {
			// 購入画面
			if (subForm != null) {
				// 購入ステップの結果更新
				loadItems();
				subForm = null;
			}

			// stepIndex 0 queues the greeting dialogs. Flag bit 131072 picks the long first-visit
			// greeting or the short one. stepIndex 1 then starts the list fetch on the next step,
			// unless confirmed is set.
			if (stepIndex == 0) {
				stepIndex++;// ステップアップ

				if (!service.hasFlag(131072)) {
					openForm(SubForm.speakerDialog(
							KairoText
									.get("ここは、世界的に見て超レアな<br>｢チケット｣を売るお店ですよ。"),
							"", "販売員ワイロくん"));
					openForm(SubForm.speakerDialog(
							KairoText.get("なかなかの金額だからよく考えて買っていってくださいね。"),
							"", "販売員ワイロくん"));
					openForm(SubForm.speakerDialog(KairoText.get("フフフ。"), "",
							"販売員ワイロくん"));
					service.addFlags(131072);
					try {
						service.save();// 保存
					} catch (Exception ex) {
					}
				} else {
					openForm(SubForm
							.speakerDialog(KairoText.get("フフフ<br>いらっしゃい。"),
									"", "販売員ワイロくん"));
				}
			} else {

				if (stepIndex == 1) {
					stepIndex++;// ステップアップ
					// 未確認ならフェッチ
					if (!confirmed) {
						startFetch(0);
						return removeEnabled;
					}
				}

				// items stays null until loadItems() runs after a successful fetch, so the list
				// keys and the close key do nothing before then.
				if (items != null) {// 商品リスト読み込み済み
					int count = items.length;
					if (count > 0) {// アイテムあり
						// カーソル操作
						if (keys.isRepeated(131072)) {
							// Moving back wraps: with count 4, index 0 goes to 3.
							selectedItem = (selectedItem + count - 1) % count;
						} else if (keys.isRepeated(524288)) {
							selectedItem = (selectedItem + 1) % count;
						}
						adjustScroll(count, selectedItem);
					}
					// A static flag set outside this method starts shop code entry. It is cleared
					// first so entry runs once per request.
					if (purchaseRequested) {
						// ショップコード入力
						purchaseRequested = false;
						// The soft keys are blanked and pending presses cleared while the panel is
						// shown. The finally block restores this form's soft keys from positions
						// even if show() throws.
						setSoftKeys("", "");
						keys.clearPresses();
						inputText = null;
						try {
							String titleText = KairoText.get("サポート専用\nｼｮｯﾌﾟｺｰﾄﾞを入力して下さい");
							String helpText = KairoText.get("ｼｮｯﾌﾟｺｰﾄﾞ");
							int MAX_INPUT_COUNT = 12;
							inputText = new InputPanel(titleText, "",
									MAX_INPUT_COUNT, helpText).show(keys);
						} finally {
							GameView.getInstance().releaseTouch();
							int left = positions[formType][0];
							int right = positions[formType][1];
							setSoftKeys(AppData.softKeys[left],
									AppData.softKeys[right]);
						}

						// Null or empty input starts no fetch. Otherwise the code is sent through
						// mode 2.
						if (inputText != null && inputText.length() > 0) {
							// コード送信
							startFetch(2);
						}
						return removeEnabled;
					} else if (keys.isTriggered(GameView.SELECT)) {
						// Guards against selectedItem being -1, which loadItems() leaves when the
						// list is empty.
						if (selectedItem >= 0 && selectedItem < items.length) {
							// 購入アイテムが選択された場合
							BillingItem item0 = items[selectedItem];
							// getState() 1 is treated as sold out here. A sold-out pick shows a
							// dialog instead of opening the confirmation.
							if (item0.getState() == 1) {
								// 完売
								return openForm(SubForm
										.speakerDialog(KairoText
												.get("あー、残念ながら<br>そちらは<co=60,100,200>売り切れ</co>です。<br>他の商品もご覧下さいませ。"),
												String.valueOf(MyBilling.ticketLimit),
												"販売員ワイロくん"));
							}
							// A MyBilling.ticketLimit of -1 means no cap. Otherwise a ticket pack that would
							// push the held count above the cap is refused.
							if (//
									item0.getProductId().equals("ticket")//
											&& MyBilling.ticketLimit != -1//
											&& this.appData.tickets.get() + item0.getLevel() > MyBilling.ticketLimit) {
								// 最大値を超える
								String message = KairoText
										.get("チケットが最大の<0>枚を超えてしまいます。");
								// Formats the cap with commas every three digits, working from the
								// right. For example, 1500 becomes "1,500" and 1234567 becomes
								// "1,234,567". A negative value is formatted from its magnitude,
								// and the minus sign is added back when the dialog is built.
								long max = MyBilling.ticketLimit;
								boolean isNegative = max < 0;
								String maxDigits = "" + (isNegative ? -max : max);
								String maxString = "";
								int digitCount = 0;
								for (int i = maxDigits.length() - 1; i >= 0; i--) {
									if (digitCount > 0 && digitCount % 3 == 0) {
										maxString = "," + maxString;
									}
									maxString = maxDigits.charAt(i) + maxString;
									digitCount++;
								}
								return openForm(SubForm.dialog(-1, message, (isNegative ? "-"
										: "") + maxString));
							}
							// Flag bit 524288 limits the three purchase explanation dialogs to the
							// first item chosen. The flag is saved right away, and a save failure
							// is ignored.
							if (!service.hasFlag(524288)) {
								openForm(SubForm
										.speakerDialog(KairoText
												.get("おや、お目が高いですね。"),
												"", "販売員ワイロくん"));
								openForm(SubForm
										.speakerDialog(KairoText
												.get("こちらは<co=60,100,200>現実のお金で購入する</co>ステキな商品です。"),
												"", "販売員ワイロくん"));
								openForm(SubForm
										.speakerDialog(KairoText
												.get("ちびっこは、<co=60,100,200>保護者の方</co>に確認してから購入するようにして下さいね。フフフ。"),
												"", "販売員ワイロくん"));
								service.addFlags(524288);

								try {
									service.save();// 保存
								} catch (Exception ex) {
								}
							}
							// The confirmation form gets the chosen item and confirmed set to
							// true, so its enter() skips the list fetch. Keeping the reference in
							// subForm triggers the list reload when control returns.
							subForm = new BillingForm(3);
							subForm.item = item0;
							subForm.confirmed = true;
							return openForm(subForm);
						}
					} else if (appData.isPressed(3)) {
						// 閉じる
						if (!service.hasFlag(262144)) {
							openForm(SubForm.speakerDialog(
									KairoText
											.get("これからいつでもお店はありますからいつでも来て下さいね。"),
									"", "販売員ワイロくん"));
							service.addFlags(262144);
							try {
								service.save();// 保存
							} catch (Exception ex) {
							}
						}
						return close();
					} else if (appData.isPressed(44)) {
						// 外部ブラウザを開く
						try {
							// App data is saved before the browser opens for the terms URL. A save
							// failure does not stop the browser from opening.
							appData.save();
						} catch (Exception ignore) {
						}
						Canvas.openBrowser(Config.termsUrl);
						return removeEnabled;
					}
				}
				// pressedId and key 2048 come from onTouch(TouchEvent). Button 3 opens the history
				// form; button 2 opens Config.supportUrl.
				if (pressedId == 3 && keys.isTriggered(2048)) {
					// 購入履歴画面へ
					removeEnabled = openForm(new BillingForm(6));
				} else if (pressedId == 2 && keys.isTriggered(2048)) {
					// 外部ブラウザを開く
					try {
						appData.save();
					} catch (Exception ignore) {
					}
					Canvas.openBrowser(Config.supportUrl);
				}
			}
		} else if (formType == 3) {
			// 購入確認画面
			if (keys.isRepeated(131072)) {
				// Two choices, so both directions toggle between 0 and 1.
				selectedItem = (selectedItem + 2 - 1) % 2;
			} else if (keys.isRepeated(524288)) {
				selectedItem = (selectedItem + 1 + 2) % 2;
			}
			if (keys.isTriggered(GameView.SELECT)) {
				// Choice 0 opens a type 0 form, which opens the terms page and closes itself.
				// Choice 1 starts the purchase fetch; its success closes this form in the
				// connectState 2 branch.
				if (selectedItem == 0) {
					// 利用規約
					removeEnabled = openForm(new BillingForm(0));
				} else if (selectedItem == 1) {
					// 規約に同意して購入
					startFetch(1);
				}
			} else if (appData.isPressed(3)) {
				//キャンセル
				removeEnabled = close();
			}
		} else if (formType == 4) {
			// 購入完了
			if (timer == 0) {
				// Sound 11 plays on the first step, while timer is still 0.
				appData.playSe(11);
			}
			timer = (timer + 1) % Integer.MAX_VALUE;
			// Animation 10 runs only after 50 steps. A press before then jumps timer to 50, so a
			// second press is needed to apply the task and close.
			if (timer >= 50) {
				appData.parts.sebs[10].advance();
			}
			if (appData.isAnyPressed(3, GameView.SELECT)) {
				if (timer >= 50) {
					// 完了
					MyBilling.getInstance().applyPurchaseTask(task);
					removeEnabled = close();
				} else {
					timer = 50;
				}
			}
		} else if (formType == 5) {
			// 入店するお店の選択
			if (keys.isRepeated(131072)) {
				selectedItem = (selectedItem + 2 - 1) % 2;
			} else if (keys.isRepeated(524288)) {
				selectedItem = (selectedItem + 1 + 2) % 2;
			}
			if (keys.isTriggered(GameView.SELECT)) {
				// Choice 0 only closes this form. Choice 1 opens a type 2 shop form, then closes
				// this one.
				if (selectedItem != 0) {
					openForm(new BillingForm(2));
				}
				removeEnabled = close();
			} else if (appData.isPressed(3)) {
				//キャンセル
				removeEnabled = close();
			}
		} else if (formType == 6) {
			// 購入履歴画面
			timer = (timer + 1) % Integer.MAX_VALUE;
			// The history window is kept around selectedItem using the size of consumeList built
			// in enter().
			adjustScroll(consumeList.size(), selectedItem);
			if (keys.isTriggered(GameView.SELECT) && (selectedItem >= 0)) {
				int index = selectedItem;
			}
			// Key 2048 is also pressed by onTouch, but only for type 2 forms. Here it opens the
			// support URL after a save whose failure is ignored.
			if (keys.isTriggered(2048)) {
				// 外部ブラウザを開く
				try {
					appData.save();
				} catch (Exception ignore) {
				}
				Canvas.openBrowser(Config.supportUrl);
			}
			if (appData.isPressed(3)) {
				//キャンセル
				removeEnabled = close();
			}
		}

		return removeEnabled;
	}

	/**
	 * [表題を更新]
	 */
	private void updateTitle() {
		// While a fetch is running or its result is not yet handled, both soft keys use entry 0 of
		// AppData.softKeys instead of this type's pair.
		int left = positions[formType][0];
		int right = positions[formType][1];
		int shownLeft, shownRight;
		if (connectState != 0) {
			shownLeft = 0;
			shownRight = 0;
		} else {
			shownLeft = left;
			shownRight = right;
		}
		setSoftKeys(AppData.softKeys[shownLeft], AppData.softKeys[shownRight]);
	}

	/**
	 * [アイテムリストをロード]
	 */
	private void loadItems() {

		// Items whose serial getSequence() is not -1 share a group with every later item of the same getVariantKey()
		// that also has a serial. An item with serial -1 always forms its own group. Groups keep
		// the order of their first item.
		BillingItem[] fetchedItems = MyBilling.getInstance().getAvailableItems();
		// Group ids start at -1, meaning no group yet. Example: A with serial 1, B with serial -1,
		// then A with serial 2 gives ids 0, 1, 0, so two groups.
		int[] produceGroupIds = new int[fetchedItems.length];
		for (int i = 0; i < produceGroupIds.length; i++) {
			produceGroupIds[i] = -1;
		}
		int producesGroupCount = 0;
		for (int i = 0; i < fetchedItems.length; i++) {
			if (produceGroupIds[i] == -1) {
				if (fetchedItems[i].getSequence() != -1) {
					// 連番が-1でない同名アイテムを同じグループにまとめる
					for (int j = i + 1; j < fetchedItems.length; j++) {
						if (fetchedItems[j].getSequence() != -1) {
							if (fetchedItems[i].getVariantKey().equals(fetchedItems[j].getVariantKey())) {
								produceGroupIds[j] = producesGroupCount;
							}
						}
					}
				}
				// The item that opens a group takes the next id, whether or not it had partners.
				produceGroupIds[i] = producesGroupCount;
				producesGroupCount++;
			}
		}
		Vector vector = new Vector();
		for (int i = 0; i < producesGroupCount; i++) {
			// グループの範囲内でbase
			int baseSerial = Integer.MAX_VALUE;
			int lastSerial = Integer.MIN_VALUE;
			BillingItem base = null;
			BillingItem last = null;
			for (int j = 0; j < produceGroupIds.length; j++) {
				if (produceGroupIds[j] == i) {
					// ラストかベースかを選択
					BillingItem item = fetchedItems[j];
					// Each group shows its unsold (getState() 0) item with the lowest serial, or, if all
					// are sold, the sold one with the highest serial. Serials 1 sold, 2 and 3
					// unsold show 2; all three sold shows 3.
					if ((item.getState() == 0) && item.getSequence() < baseSerial) {
						base = item;
						baseSerial = item.getSequence();
					}
					if ((item.getState() != 0) && item.getSequence() > lastSerial) {
						last = item;
						lastSerial = item.getSequence();
					}
				}
			}
			// A group with no unsold item falls back to its highest-serial sold item. Since every
			// group has at least one member, one of the two is always set.
			if (base != null) {
				vector.addElement(base);
			} else if (last != null) {
				vector.addElement(last);
			}
		}
		// 表示リスト
		BillingItem[] sorted = new BillingItem[vector.size()];
		for (int i = 0; i < sorted.length; i++) {
			sorted[i] = (BillingItem) vector.elementAt(i);
		}
		items = sorted;
		// 選択アイテム修正
		if (selectedItem < 0) {
			selectedItem = 0;
		}
		if (selectedItem > items.length - 1) {
			selectedItem = items.length - 1;
		}
		adjustScroll(items.length, selectedItem);
	}

	/**
	 * [描画]
	 * 
	 * @param g
	 *            Graphics
	 */
	@Override
	public final void draw(Graphics g) {
		// Coordinates below are for a 240 by 240 layout, shifted by originX and originY plus the
		// corrections that follow.
		super.draw(g);
		int x = originX;
		int y = originY;

		// The extra vertical offset from positions (13 for every type) applies only when the
		// bottom form is the root form.
		if (forms.getForm(0) == appData.rootForm) {
			y += positions[formType][2];
		}
		// Centres the 240 by 240 layout on larger screens. For example, a 480 by 320 screen shifts
		// it by 120 right and 40 down.
		if ((screen.getWidth() > 240) || (screen.getHeight() > 240)) {
			// 240以上の場合 センタリング
			x += (screen.getWidth() - 240) / 2;
			y += (screen.getHeight() - 240) / 2;
		}
		g.setOrigin(x, y);
		// Every break draw jumps past the layout to the finally block, which restores the origin.
		// The status overlay after the block is still drawn.
		draw: try {
			if (beforeFirstStep) {
				break draw;
			}
			// When appData.isFront(this) is false, drawing continues only if the top form is a SubForm
			// (getType() 4) that passes isTransparent() or has a tabMode equal to formType. Every form
			// between it and this one must also be a SubForm passing isTransparent().
			if (!appData.isFront(this)) {
				FormBase top = forms.getTopForm();
				if ((top.getType() != 4)
						|| (!((SubForm) top).isTransparent() && (((SubForm) top).tabMode != formType))) {
					break draw;
				}
				for (int i = forms.getFormCount() - 2; i >= 0; i--) {
					FormBase form = forms.getForm(i);
					if (form == this) {
						break;
					}
					if (form.getType() != 4 || !((SubForm) form).isTransparent()) {
						break draw;
					}
				}
			}
			// Drawing also stops when the form reports it is not shown.
			if (!isShown()) {
				break draw;
			}

			// connectState 0 draws the layout for formType. Any other state draws the connecting
			// view instead.
			if (connectState == 0) {
				if (formType == 0) {
					//説明
					drawDialog(g, 180, 180, KairoText.get("購入の注意点") + " "
							+ (optionIndex + 1) + "/" + options.length, 7, 25,
							9, 3);
					{// 枠
						appData.drawPanel(g, 37, 55, 203, 202);
					}
					{// 本文
						textLayout.draw(g, 48.0F, 70.0F);
					}
				} else if (formType == 1) {
					// 1:エラーメッセージ
					{// 表題
						appData.drawTitle(g, 190, 180, 0, KairoText.get("メッセージ"));
					}
					{// 枠
						appData.drawPanel(g, 34, 54, 206, 181);
					}
					{// 本文
						textLayout.draw(g, 40.0F, 68.0F);
					}
					{// 閉じる
						drawLabel(g, KairoText.get("了解"), 120, 189, true, 1, true);

						// The error form sets touch layer 4 after drawing its single confirm
						// button.
						GameView.setTouchLayer(4);
					}
				} else if (formType == 2) {
					// 商品選択
					// 表題
					int[] region = drawDialog(g, 222, 191, KairoText.get("チケットショップ"), 9, 21,
							23, 0);
					{
						drawFrame(g, region[3] + 9, region[0] + 4, 204, 18,
								Graphics.rgb(28, 64, 0),
								Graphics.rgb(115, 196, 1),
								Graphics.rgb(55, 123, 0));
						String welcome = KairoText.get("いらっしゃいませ");
						g.setRgbColor(255, 251, 240);
						g.drawString(welcome, 120.0F, region[0] + 7, 2);
						// リストの下地
						boolean hasEmptyDesc = false;
						if (items != null) {
							for (int i = 0; i < items.length; i++) {
								// If any item has an empty getSummary(), no row shows its getSummary().
								if (items[i].getSummary().length() == 0) {
									hasEmptyDesc = true;
								}
							}
						}
						{
							drawFrame(g, region[3] + 8, region[0] + 23, 206, 110,
									Graphics.rgb(0xd4, 0xd8, 0xe7),
									Graphics.rgb(0xb0, 0xb9, 0xce),
									Graphics.rgb(0xff, 0xff, 0xff));
							// 商品一覧背景
							fillRect(g, region[3] + 133, region[0] + 25, 77, 106,
									Graphics.rgb(0xdd, 0xe0, 0xe4));
							int count = items != null ? items.length : 0;
							// The scrollbar touch carries {count, 6, 0x020000}. Id 0x040000 reads
							// and writes scrollPos through getValue() and setValue().
							if (count > 0) {
								// スクロールバー
								GameView.addTouch(g, 12, region[1] - 6,
										region[0] + 25, 3, 107, 0x040000,
										TouchOption.withValues(//
												new int[] { count, 6, 0x020000 }));
							}
							int height = 16;
							// 各商品描画
							int rowY = region[0] + 27;
							// Draws six rows starting at scrollPos. The highlight band is drawn
							// before the end-of-list check, and the loop stops at the first index
							// past the list.
							for (int i = scrollPos; i < scrollPos + 6; i++) {
								if (i == selectedItem) {
									// 選択枠
									fillRect(g, region[3] + 12, rowY, 198, height,
											Graphics.rgb(0x90, 0xe5, 0xc9));
								}

								if (items == null || i >= items.length) {
									break;
								}
								BillingItem item = items[i];
								if (item.getProductId().equals("ticket")) {
									// チケット
									int plusx = Language.isJapanese() ? 0 : 20;
									resources.drawImageFrame(g, region[3] + 20, rowY, 2, 0);
									// A ticket's getName() must hold at least two "|"-separated parts
									// here; the confirmation screen also uses a third.
									String[] text = StringUtil.split(item.getName(), "|");
									g.setRgbColor(79, 79, 79);
									g.drawString(TextFormat.parse(",+40,"), text[0],
											region[3] + 22 + 20, rowY + 2, 1);
									int numberX = region[3] + 121 - 73 + 22 + 20 + plusx;
									appData.drawNumber(g,
											380,
											item.getLevel(),
											(Language.isJapanese() ? 0 : -35) + numberX - 2,
											rowY + 3, 0, 4);
									g.setRgbColor(79, 79, 79);
									g.drawString(text[1], plusx + (region[3] + 50 + 22 + 20),
											rowY + 2, 1);
								} else {
									// 一般アイテム
									g.setRgbColor(79, 79, 79);
									g.drawString(item.getName(), region[3] + 22 + 20, rowY + 2, 1);
								}
								if (item.getState() != 0) {
									// 完売
									g.setRgbColor(255, 0, 0);
									g.drawString(KairoText.get("売り切れ"), region[3] + 192, rowY + 3, 4);
								} else {
									// 価格の表示
									g.setRgbColor(0xf8, 0xf8, 0xfb);
									// Prices or summaries appear only when this item's summary is
									// non-empty and no listed item has an empty one.
									if (item.getSummary().length() > 0 && !hasEmptyDesc) {
										g.drawBorderString(item.getSummary(), region[3] + 192, rowY + 3,
												Graphics.rgb(0x1d, 0x49, 0x9c), 4);
									}
								}
								// The low 16 bits carry the row index. getValue() and setValue() mask them off,
								// so any row touch goes to the 0x020000 handler.
								GameView.addTouch(g, 11, region[3] + 12, rowY, 198, height, 0x020000 | i, //
										TouchOption.create(16).setMargins(40, 0, 10, 10)); //
								if (i == selectedItem) {
									// カーソル描画
									appData.parts.sebs[6].draw(g, region[1] - 12, rowY + 10, appData.parts.images);
								}
								// Separators go under the first five rows only, so the sixth row
								// has none.
								if (i < 5) {
									//水平区切り
									drawHLines(g, region[3] + 12, rowY + height,
											region[1] - 13, rowY + height,
											Graphics.rgb(0xb2, 0xc6, 0xd5));
								}
								// Rows are 17 px apart: 16 px of height plus a 1 px gap.
								rowY += 17;
							}
							// 商品詳細の枠
							appData.drawPanel(g, region[3] + 8, region[0] + 117 + 17,
									region[3] + 8 + 205, region[0] + 117 + 37 + 17);
							// 商品詳細の欄
							String defaultExplain = KairoText.get("ﾌﾌﾌﾌ。どれにします");
							// Shows the selected item's description, or the default line when
							// nothing valid is selected or the description is empty.
							TextLayout.drawText(
									g,
									(items != null && selectedItem >= 0 && selectedItem < items.length //
									&& items[selectedItem].getDescription().length() > 0) ? items[selectedItem]//
											.getDescription() : defaultExplain, region[3] + 8,
									region[0] + 117 + 17 + 2, 190.0F, 19.0F,
									Graphics.rgb(37, 35, 54), 5, 34);
							if (Language.isJapanese()) {
								TextLayout.drawText(
										g,
										KairoText.get("購入したﾁｹｯﾄは有効期限6カ月です"),
										region[3] + 8 + 2, region[0] + 117 + 17 + 19 - 2,
										185.0F, 19.0F,
										Graphics.rgb(110, 105, 162), 5, 34);
							}
						}
						// The mascot image is clipped to 168 px below region[0], so it cannot
						// overlap the footer.
						g.setClip(0.0F, region[0], screen.getWidth(), 168.0F);
						resources.drawImageFrame(g, region[3] + 200, region[0] + 159 + 16, 0, 1);
						g.resetClip();
						// フッター
						SubForm.drawShopFooter(g, region[0] + 159 + 16 + 10, //
								screen.getHeight());
					}
				} else if (formType == 3) {
					// 購入
					// 表題
					int[] region = drawDialog(g, 222, 191, KairoText.get("アイテムの購入"),
							9, 21, 25, 4);
					{
						g.setRgbColor(55, 55, 55);
						// Both labels register touch ids in the 0x020000 family (0x020000 and
						// 0x020001). setValue() masks off the low bits, so a touch there writes
						// selectedItem.
						int[] regionAgree = drawLabel(g,
								KairoText.get("利用規約を読む(必読)"), 120, region[0] + 5,
								selectedItem == 0,
								10, selectedItem == 0);
						GameView.addTouch(g, 3, regionAgree[0], regionAgree[1],
								regionAgree[2], regionAgree[3], 0x020000, //
								TouchOption.create(256).setRect( //
										new int[] { regionAgree[0],
												regionAgree[1], regionAgree[2],
												regionAgree[3] }) //
										.setMargins(20, 20, 20, 20));
					}
					{
						int y0 = region[6] + 4 + 8;
						int frameW;
						int frameX;
						// Frame width and left edge depend on language: 197 at x 21 for
						// non-Japanese, 193 at x 23 for Japanese.
						if (!Language.isJapanese()) {
							frameW = 197;
							frameX = 21;
						} else {
							frameW = 193;
							frameX = 23;
						}
						// 土台
						g.setColor(Graphics.rgb(19, 73, 130));
						g.drawRect(frameX, y0, frameW - 1, 53.0F);
						// The gradient starts one pixel inside the outline and is two pixels
						// narrower than it.
						frameX++;
						drawGradientBar(g, frameX, y0 + 1, frameW - 2);
						g.setClip(0.0F, 0.0F, screen.getWidth(), y0 + 1 + 54 - 2);
						//画像
						resources.drawImage(g, region[9] + 68, region[6] + 64 + 10, 4);
						resources.drawImage(g, region[9] + 84, region[6] + 64 + 10, 3);
						resources.drawImageFrame(g, region[3] + 128, region[6] + 64 + 9, 0, 1);
						g.resetClip();
						// 商品欄
						int x1 = region[9] + 35;
						int y1 = 87;
						int w1 = 131;
						int h1 = 20;
						int borderColor = Graphics.rgb(0x4f, 0x4f, 0x4f);
						int colorBg = Graphics.rgb(0xec, 0xf1, 0xf9);
						drawRectFrame(g, x1, y1, w1, h1, borderColor);
						fillRect(g, x1 + 1, y1 + 1, w1 - 1, h1 - 1, colorBg);
						// チケット表示
						if (item.getProductId().equals("ticket")) {
							resources.drawImageFrame(g, x1 + 4, y0 + 6 + 9, 2, 0);
							String[] text = StringUtil.split(item.getName(), "|");
							appData.drawNumber(g, 380, item.getLevel(), x1 + 4 + 18 + 3,
									y0 + 3 + 6 + 9 + 1, 0, 1);
							g.setRgbColor(79, 79, 79);
							// The suffix moves right by 9 px per digit of getLevel(): 100 adds 27.
							g.drawString(TextFormat.parse("10,,+2"), text[2],
									(Language.isJapanese() ? 3 : 5)
											+ String.valueOf(item.getLevel()).length() * 9
											+ (x1 + 4 + 18),
									y0 + 3 + 6 + 9, 1);
						} else {
							g.setRgbColor(79, 79, 79);
							g.drawString(TextFormat.parse("10,+70,+3"), item.getName(),
									x1 + 4, y0 + 3 + 6 + 9, 1);
						}
						g.setRgbColor(0xf8, 0xf8, 0xfb);
						if (item.getSummary().length() > 0) {
							g.drawBorderString(item.getSummary(), region[9] + 162, y0 + 3 + 6 + 9,
									Graphics.rgb(0x1d, 0x49, 0x9c), 4);
						}
						int y2 = region[6] + 59 + 8;
						drawFrame(g, 23, y2, frameW, 46,
								Graphics.rgb(7, 57, 159),
								Graphics.rgb(206, 217, 152),
								Graphics.rgb(114, 140, 174));
						String moveText = KairoText.get("規約に同意してﾏｰｹｯﾄへ移動");
						g.setRgbColor(0xff, 0xfb, 0xf0);
						g.drawString(TextFormat.parse("10,,+1"), moveText, 120.0F,
								y2 + 8 + 14 - 5, 2);

						// 購入のボタン
						g.setRgbColor(55, 55, 55);

						// The button text depends on confirmed, which the shop sets when it opens
						// this form.
						int[] labelRegion = drawLabel(g, confirmed ? //
								KairoText.get("買いに行く") :// "
								KairoText.get("規約に同意して買いに行く"), 120, region[8] + 4 + 2,
								selectedItem == 1,
								10, selectedItem == 1);
						GameView.addTouch(g, 3, labelRegion[0], labelRegion[1],
								labelRegion[2], labelRegion[3], 0x020001,
								TouchOption.create(256).setRect( //
										new int[] { labelRegion[0],
												labelRegion[1], labelRegion[2],
												labelRegion[3] }) //
										.setMargins(20, 20, 20, 20));
					}
				} else if (formType == 4) {
					// 購入完了
					int[] region = drawDialog(g, 214, 118, KairoText
							.get("報告"), 6, 4, 7, 4);

					resources.drawImageFrame(g, region[9] + 4, region[6] + 6, 5, 0);
					//大きめの星（エフェクト）
					{
						int xc = region[9] + 46;
						int yc = region[6] + 70;
						// The large star animation holds frame 0 until timer 20, then cycles
						// through its frames using timer modulo the frame count.
						int frame = timer >= 20 ? timer : 0;
						final int len = resources.sebs[7].getFrameCount();
						resources.sebs[7].drawFrame(g, xc, yc, resources.images, frame % len);
					}
					{
						// 星
						int xa = region[9] + 14 + 10;
						int ya = region[6] + 15;
						resources.drawImage(g, xa, ya, 2);
						resources.drawImage(g, xa + 20, ya + 3, 8);
						// flash
						if (timer >= 4 && timer < 20) {
							int flashFrame = (timer - 4) / 4;
							xa += 8;
							resources.drawImageFrame(g, xa, ya + 8, 9, flashFrame);
							if (timer == 4) {
								appData.playSe(11);
							}
						}
					}
					{
						int textX = 0;
						int textY = region[6] + 41 - 25;
						g.setRgbColor(0, 128, 255);
						// For timer under 10, textX starts from Graph.interpolate(-80, 0, 10,
						// timer, -80); after that it starts at 0. In both cases 167 is added
						// before drawing.
						if (timer < 10) {
							textX = Graph.interpolate(-80, 0, 10, timer, -80);
						}
						g.setClip(117.0F, textY, 100.0F, 16.0F);
						String[] text = StringUtil.split(SecureString.toPlain(task.title), "|");
						// task.title gives one part shown as is, or two parts joined around task.count.
						if (text.length == 1) {// 表示のみ
							textX += 167;
							g.drawString(text[0], textX, textY, 2);
						} else {// 変換
							String full = KairoText.get(text[0]) + task.count
									+ KairoText.get(text[1]);
							textX += 167;
							g.drawString(full, textX, textY, 2);
						}
						g.resetClip();
					}

					// The message appears through a clip that grows 1 px per step after timer 25,
					// capped at the space left on screen. At timer 40 the clip is 15 px tall.
					if (timer >= 25) {
						int yLimit = region[6] + 41;
						int yoffset = timer - 25;
						int clipHeight = yoffset > screen.getHeight() - yLimit ? //
						screen.getHeight() - yLimit : yoffset;
						//矩形Clip
						g.setClip(0.0F, yLimit, screen.getWidth(), clipHeight);
						TextLayout.drawText(g,
								KairoText.get("アイテムが無事に\n届きました"),
								region[9] + 102 - 4,
								yLimit,
								100.0F,
								30.0F,
								Graphics.rgb(0x37, 0x37, 0x37),
								4,
								1);
						g.resetClip();
					}
					// 有効期限
					if (Language.isJapanese()) {
						Image image = appData.parts.images[379];
						int imageY = region[2];
						g.drawImage(image, 120 - image.getWidth() / 2, imageY);
						g.setRgbColor(255, 255, 255);
						g.drawString(
								TextFormat.parse("10"),
								KairoText
										.get("購入したﾁｹｯﾄは有効期限6カ月です"),
								120.0F,
								imageY + 4,
								2);
					}
					// The close marker appears once timer reaches 50, the same point at which
					// step() accepts dismissal.
					if (timer >= 50) {
						appData.parts.sebs[10].draw(g,
								region[1] - 17,
								region[2] - 14,
								appData.parts.images);
					}
					// The report sets touch layer 2 after drawing.
					GameView.setTouchLayer(2);
				} else if (formType == 5) {
					// 入店するお店の選択
					drawFrame(g, 33, 67, 174, 107,
							Graphics.rgb(0x96, 0x99, 0xe1),
							Graphics.rgb(0x55, 0x57, 0xab),
							Graphics.rgb(0xfd, 0xfd, 0xfd));
					{
						appData.drawPanel(g, 42, 91, 198, 168);
						g.setRgbColor(55, 55, 55);
						g.drawString(KairoText.get("どちらに入店しますか"),
								120.0F, 75.0F, 2);

					}
					String[] texts = new String[] {
							KairoText.get("パンプキン商会"),
							KairoText.get("チケットショップ") };
					int rowY = 102;
					// Two labels 37 px apart, at rows 102 and 139. Each registers touch id
					// 0x020000 plus its index.
					for (int i = 0; i < texts.length; i++) {
						String text = texts[i];
						g.setRgbColor(55, 55, 55);
						int[] region = drawLabel(g, text, 125, 2 + rowY, selectedItem == i,
								1, selectedItem == i);
						GameView.addTouch(g, 3, region[0], region[1], region[2],
								region[3], 0x020000 | i);
						// Each shop image is clipped to its row's bottom edge (rowY + 16).
						g.setClip(0.0F, 0.0F, screen.getWidth(), rowY + 16);
						if (i == 0) {
							resources.drawImageFrame(g, 55.0F, rowY + 24, 1, 0);
						} else {
							resources.drawImageFrame(g, 55.0F, rowY + 23, 1, 1);
						}
						g.resetClip();
						rowY += 37;
					}
				} else if (formType == 6) {
					// 購入履歴
					int[] region = drawDialog(g, 222, 191, KairoText.get("過去の購入履歴"),
							9, 21, 23, 0);
					{
						drawFrame(g, region[3] + 9, region[0] + 4, 204, 18,
								Graphics.rgb(28, 64, 0),
								Graphics.rgb(115, 196, 1),
								Graphics.rgb(55, 123, 0));
						// The header number is fixed at 10, which matches the 10-entry limit
						// applied when enter() builds consumeList.
						String text = KairoText.formatNumber("最新の<0>件", 10);
						g.setRgbColor(255, 251, 240);
						g.drawString(text, 120.0F, region[0] + 7, 2);
						if (items != null) {
							for (int i = 0; i < items.length; i++) {
								items[i].getSummary().length();
							}
						}
						g.setRgbColor(32, 32, 32);
						g.drawString(KairoText.get("購入日"), 170.0F,
								region[0] + 7 + 18, 2);
						// リストの下地
						drawFrame(g, region[3] + 8, region[0] + 23 + 16, 206,
								111, Graphics.rgb(0xd4, 0xd8, 0xe7),
								Graphics.rgb(0xb0, 0xb9, 0xce),
								Graphics.rgb(0xff, 0xff, 0xff));
						if (items != null) {
							BillingItem[] shownItems = items;
						}
						// スクロールバー
						appData.drawPager(g, 223, 79, 110,
								scrollPos, consumeList.size() - 1, 6);

						// 購入履歴リスト
						ConsumeInfo selectedInfo = null;
						{
							Calendar now = appData.getCalendar(appData.now());
							int nowYear = now.get(Calendar.YEAR);
							int nowMonth = now.get(Calendar.MONTH);
							int nowDay = now.get(Calendar.DAY_OF_MONTH);
							int rowY = region[0] + 47;
							// Draws up to six history rows from scrollPos, stopping early at the
							// end of consumeList.
							for (int i = scrollPos; i < scrollPos + 6
									&& i < consumeList.size(); i++) {
								ConsumeInfo info = (ConsumeInfo) consumeList
										.elementAt(i);
								if (i == selectedItem) {
									selectedInfo = info;
								}
								BillingItem boughtItem = info.item;
								String name = boughtItem.getName();
								// Ticket entries replace the item name with a formatted line whose
								// level is left-padded to 3 characters, so 5 becomes "  5".
								if (boughtItem.getProductId().equals("ticket")) {
									name = KairoText.format("ﾁｹｯﾄ <0>枚ｾｯﾄ",
											StringUtil.padLeft("" + boughtItem.getLevel(), 3, ' '));
								}
								Calendar date = appData.getCalendar(info.getTime());
								int year = date.get(Calendar.YEAR);
								// Calendar months count from 0, so 1 is added. Month and day are
								// zero-padded to two digits in the year/MM/DD string.
								int month = date.get(Calendar.MONTH) + 1;
								int day = date.get(Calendar.DAY_OF_MONTH);
								int hour = date.get(Calendar.HOUR_OF_DAY);
								int minute = date.get(Calendar.MINUTE);
								int second = date.get(Calendar.SECOND);
								String dateString = "";
								dateString += year + "/";
								dateString += StringUtil.padLeft(month + "", 2, '0')
										+ "/";
								dateString += StringUtil.padLeft(day + "", 2, '0');
								if (i == selectedItem) {
									// 選択枠
									fillRect(g, 25, rowY - 3, 190, 16, //
											Graphics.rgb(0x90, 0xe5, 0xc9)//
									);
								}
								{
									// Entries where isRecordable() is true turn grey once getCount() reaches 0 or
									// below.
									if (info.isRecordable()) {
										g.setColor((info.getCount() > 0 ? Graphics.rgb(0x10, 0x10, 0x10) : //
										Graphics.rgb(0x80, 0x80, 0x80)));
									} else {
										g.setColor(Graphics.rgb(0x10, 0x10, 0x10));
									}
									g.drawString(name, 38.0F, rowY);

									g.drawString(dateString, 168.0F, rowY, 2);
									if (i == selectedItem) {
										appData.parts.sebs[6].draw(g, region[1] - 12, rowY + 10, appData.parts.images);
									}
									GameView.addTouch(g, 11, //
											25, rowY - 3, 190, 16, //
											0x020000 | i, //
											TouchOption.create());
									rowY += 17;
								}
							}
							// An empty history shows a single message across the region instead of
							// the detail panel.
							if (consumeList.size() == 0) {
								TextLayout.drawText(g,
										KairoText.get("ﾁｹｯﾄの購入履歴はありません"),
										region[3],
										region[0],
										region[4],
										region[5],
										Graphics.rgb(0x10, 0x10, 0x10),
										5,
										34);
								g.setColor(Graphics.rgb(0x10, 0x10, 0x10));
							} else {
								//詳細
								appData.drawPanel(g,
										region[3] + 8,
										region[0] + 117 + 17 + 17,
										region[3] + 8 + 205,
										region[0] + 117 + 37 + 17);
								if (selectedInfo != null) {
									String remainText = KairoText.formatNumber("残り <0>枚", selectedInfo.getCount());
									// A count of zero or less replaces the remaining-count text
									// with the used-up text.
									if (selectedInfo.getCount() <= 0) {
										remainText = KairoText.get("使用済み");
									}
									TextLayout
											.drawText(g,
													remainText,
													region[3] + 8 + 7,
													region[0] + 117 + 17 + 19,
													95.0F,
													17.0F,
													Graphics.rgb(37, 35, 54),
													5,
													33);
									TextLayout.drawText(g,
											KairoText.get(selectedInfo.getOrderId()),
											region[3] + 8 + 7 + 95,
											region[0] + 117 + 17 + 19,
											95.0F,
											17.0F,
											Graphics.rgb(37, 35, 54),
											5,
											36);
								}
							}
						}
						// フッター
						SubForm.drawHistoryFooter(g, region[0] + 159 + 16 + 10, //
								screen.getHeight());
					}
				}
			} else {
				// [通信中の場合]
				if (connectFrames == 1) {
					FormManager.getInstance().requestFullRedraw();
				} else if (connectFrames > 1) {
					ConnectForm.show(g);
				}
				if (connectFrames > 1) {
					break draw;
				}
				// When connectFrames is 0 or 1, the drawing thread yields and sleeps 50 ms.
				// Interruption or other exceptions from the sleep are ignored.
				try {

					Thread.yield();
					Thread.sleep(50);
				} catch (Exception ex) {
				}
			}
		} catch (Exception e) {
		} finally {
			g.setOrigin(0, 0);
		}

		// ステータス描画
		GameForm.setStatusMode(1);
		GameForm.drawOverlay(g);
		if (!GameForm.hideStatus) {
			int savedX = g.getTranslateX();
			int savedY = g.getTranslateY();
			g.setOrigin(0, 0);
			AppData.getInstance();
			AppData.parts.drawImageFrame(g, 185.0F, 26.0F, 156, 0);
			AppData.getInstance();
			AppData.drawNumber(g, 93, appData.getTicketCount(), 232, 30, 4);
			AppData.getInstance();
			AppData.parts.drawImageFrame(g, 132.0F, 26.0F, 156, 1);
			AppData.getInstance();
			AppData.drawNumber(g, 93, appData.getTicketTotal(), 179, 30, 4);
			g.setOrigin(savedX, savedY);
		}
	}

	/**
	 * [初期化]
	 * 
	 * @return 処理成功
	 * @throws IOException
	 *             入出力エラー
	 */
	@Override
	public final boolean enter() throws IOException {
		super.enter();
		// Resources are loaded only when the shared field is null, so later forms reuse the first
		// successful load.
		if (resources == null) {
			try {
				resources = new ResourceManager().disableLabels();
				resources.loadFromBytes(Storage.load("billing.dat"));
			} catch (Exception ex) {
				resources = null;
			}
		}
		boolean addReturn = false;
		// Every enter() resets the animation timer and returns the network state to idle, whatever
		// earlier use left behind.
		timer = 0;
		connectState = 0;
		new Vector();

		int left = positions[formType][0];
		int right = positions[formType][1];
		// Soft keys come from the left and right entries of positions for this formType.
		setSoftKeys(AppData.softKeys[left],
				AppData.softKeys[right]);

		// A type 0 form only opens the language-specific terms page. It queues a failure message
		// if the browser did not open, then closes itself, so it is never shown as a list.
		if (formType == 0) {
			// 利用規約を外部ブラウザで開く
			boolean opened = false;
			if (Language.isJapanese()) {
				opened = Canvas
						.openBrowser("http://www.app-policy.example/android/policy/app_gm91_kiyaku.html");
			} else {
				opened = Canvas
						.openBrowser("http://www.app-policy.example/android/policy/en/app_gm91_kiyaku.html");
			}
			if (!opened) {
				openForm(SubForm.message(
						KairoText.get("通信に失敗しました")));
			}
			addReturn = close();
		} else {
			// The error text is laid out in a 166 by 124 area and fully revealed at once; draw()
			// for type 1 relies on this layout.
			if (formType == 1) {
				String message = KairoText
						.get("通信を許可し電波を確認して再起動してください。\n通信OFFの場合は一部の機能がご利用頂けない場合がございます。");
				textLayout = new TextLayout();
				textLayout.setSize(166.0F, 124.0F);
				textLayout.setLineSpacing(6);
				textLayout.setColor(Graphics.rgb(30, 30, 30));
				textLayout.setText(message);
				textLayout.revealAll();
			} else if (formType == 3) {

				final KairoService ralrarex = KairoService.getInstance();
				// With a pending purchase, the first entry sets flag bit 1048576 and saves it. A
				// later entry that finds the flag set starts the purchase immediately and returns
				// before anything else.
				if (MyBilling.getInstance().hasPendingPurchase()) {
					if (ralrarex.hasFlag(1048576)) {
						// 購入を実行
						startFetch(1);
						updateTitle();
						return true;
					}
					ralrarex.addFlags(1048576);
					ralrarex.save();// 保存
				}
				// An item with id 0 starts a purchase fetch when needsRetry was set by leave().
				// Otherwise the list is fetched unless confirmed, and the cursor starts on the buy
				// button.
				if (item.getId() == 0 && needsRetry) {
					// 再問い合わせ
					startFetch(1);
				} else {
					// ロードする
					if (!confirmed) {
						startFetch(0);
					}
					selectedItem = 1;
				}
			} else if (formType == 6) {
				// 購入履歴
				consumeList = new Vector();
				Vector list = MyBilling.getInstance().consumeInfos;
				final int size = 10;
				for (int i = 0; i < size && i < list.size(); i++) {
					ConsumeInfo info = ((ConsumeInfo) list.elementAt(i));
					if (info.isVerified()) {
						consumeList.insertElementAt(info, 0);
					}
				}
			}
			updateTitle();
			addReturn = true;
		}
		// Type 0 returns its close() result. Every other type returns true.
		return addReturn;
	}

	/**
	 * [タッチイベント取得]
	 * @param e タッチイベント
	 */
	@Override
	public final boolean onTouch(TouchEvent e) {
		// Events outside the shop's kind 4 components are reported as consumed without any other
		// effect.
		boolean consumed = true;
		TouchComponent component = e.component;
		// Only type 2 forms handle components with kind equal to 4. Events 1 and 2 record the
		// button, but only event 1 sets key 2048, and such events are reported as not consumed.
		if (formType == 2 && component.kind == 4) {
			switch (e.action) {
			case 1:
			case 2:
				pressedId = component.tag;
				if (e.action == 1) {
					keys.press(2048);
				}
				break;
			default:
				break;
			}
			consumed = false;
		}
		return consumed;
	}

	/**
	 * [更新]
	 * 
	 * @return 処理結果
	 * @throws IOException
	 *             入出力エラー
	 * @throws InterruptedException
	 *             待機中の割り込み
	 */
	@Override
	public final boolean tick() throws IOException,
			InterruptedException {
		super.tick();
		// step() runs before updateTitle(), so the soft keys reflect any connectState change made
		// in this step.
		boolean ret = step();
		updateTitle();
		return ret;
	}

	/**
	 * [復帰]
	 * 
	 * @return 処理成功
	 */
	@Override
	public final boolean resume() {
		// Resuming adds nothing beyond the base behaviour and always reports success.
		super.resume();
		return true;
	}

	/**
	 * [開放]
	 */
	@Override
	public final boolean leave() {
		super.leave();
		// 購入確認画面を閉じる場合は次回再問い合わせする
		if (formType == 3 && item.getId() == 0) {
			needsRetry = true;
		}
		return true;
	}

	/**
	 * [オプション値を取得]
	 * @param id    ID
	 * @param index インデックス
	 */
	@Override
	public final int getValue(int id, int index) {
		int ret = 0;
		// Only the high bits pick the value. For example, 0x020005 masks to 0x020000 and returns
		// selectedItem. Ids not handled here pass to the base class already masked.
		int optionFilter = ~0xffff & id;
		switch (optionFilter) {
		case 0x020000:
			ret = selectedItem;
			break;
		case 0x040000:
			ret = scrollPos;
			break;
		default:
			ret = super.getValue(optionFilter, index);
			break;
		}
		return ret;
	}

	/**
	 * [オプション値を設定]
	 * @param id  ID
	 * @param value 値
	 */
	@Override
	public final void setValue(int id, int value) {
		// Uses the same masking as getValue(), so 0x020000 plus any row index sets selectedItem to
		// the given value.
		int optionFilter = ~0xffff & id;
		switch (optionFilter) {
		//選択項目を設定
		case 0x020000:
			selectedItem = value;
			break;
		//スクロール状態を設定
		case 0x040000:
			scrollPos = value;
			break;
		// Opens Config.supportUrl in the external browser. An exception from appData.save() is
		// ignored.
		case 0x150000: {
			// 外部ブラウザを開く
			try {
				appData.save();
			} catch (Exception ignore) {
			}

			Canvas.openBrowser(Config.supportUrl);
			break;
		}
		default:
			super.setValue(optionFilter, value);
			break;
		}
	}

	@Override
	public String toString() {
		// Includes formType, for example "BillingForm:2" for the shop form.
		return "BillingForm" + ":" + formType;
	}

}
