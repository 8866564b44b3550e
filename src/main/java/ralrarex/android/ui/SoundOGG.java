/*
 * Plays an OGG resource through a MediaPlayer created fresh on each play from a resource ID looked
 * up by name. stop releases that player and sets state 3, so every play after a stop builds a new
 * one. play asks SoundPlayer for a slot by priority. Looping sounds register with SoundPlayer so
 * that volume and mute changes reach them, and onCompletion restarts them by running run on a new
 * thread.
 */
package ralrarex.android.ui;

import android.media.MediaPlayer;
import android.os.Build;

import ralrarex.android.util.Log;

/**
 * OGGサウンド.
 * <p>
 * 実装:Androidの{@link android.media.MediaPlayer}
 * <br>
 * stop()でMediaPlayerを解放します。
 */
public class SoundOGG extends SoundBase implements MediaPlayer.OnCompletionListener, Runnable {
	/**
	 * 停止待ちあり判定
	 */
	private static int needsStopRetry = -1;
	private int resId;
	private int playState;

	private SoundOGG() {
		super(null);
		playState = 0;

		// The check runs once per process: 0 for the listed device models, where MediaPlayer.stop
		// is skipped, and 1 elsewhere, where stop is retried.
		if (needsStopRetry == -1) {
			// 一覧の機種ではMediaPlayer#stop()を呼ばない。
			String[] models = new String[] { "Nexus 4", "Nexus 5", "Nexus 7", "Nexus 10" };
			boolean matched = false;
			for (int i = 0; i < models.length; i++) {
				if (Build.MODEL.equals(models[i])) {
					matched = true;
					break;
				}
			}
			needsStopRetry = matched ? 0 : 1;
		}
	}

	public static SoundOGG loadFromResource(String resName) {
		int resId = ResourceManager.getResourceId(resName);
		// A 0 ID is only logged; the sound is still created, and the failure shows up only when
		// play runs.
		if (resId == 0) {
			Log.warn("リソース【" + resName + "】からIDへの変換に失敗しました。");
		}
		SoundOGG sound = new SoundOGG();
		sound.resId = resId;
		return sound;
	}

	@Override
	public final void stop() {
		try {
			final SoundPlayer manager = SoundPlayer.getInstance();
			// stopSlot empties the slot before calling stop, so this nested stop finds no slot and
			// does not recurse.
			manager.stopSound(this);
			if (loopMode != 0) {
				manager.removeSound(this);
			}
			if (handle != null) {
				MediaPlayer mp = (MediaPlayer) handle;
				if (needsStopRetry == 1) {
					// 停止待ち必須
					int retryCount = 0;
					// On IllegalStateException, stop is retried after a yield up to 10 times, then
					// the player is released anyway.
					while (true) {
						try {
							mp.stop();
							break;
						} catch (IllegalStateException ise) {
							retryCount++;
							if (retryCount <= 10) {
								Thread.yield();
								continue;
							}
							break;
						}
					}
				}
				mp.setOnCompletionListener(null);
				mp.release();
			}
		} catch (Throwable e) {
			// サウンド停止エラーは握りつぶす
		} finally {
			// However stop ends, the handle is dropped and the state becomes 3, even when an error
			// was swallowed.
			handle = null;
			playState = 3;
		}
	}

	/**
	 * サウンドを演奏します。
	 *
	 * @param volume = 音量 mutes = ミュートの場合はtrue
	 */
	@Override
	public final void play(int volume, boolean mutes) {
		SoundPlayer manager = SoundPlayer.getInstance();
		try {
			MediaPlayer mp = null;
			// While the current player is still playing, it is rewound with the new volume instead
			// of being rebuilt.
			if (handle != null && playState == 2) {
				mp = (MediaPlayer) handle;
				if (mp.isPlaying()) {
					// 再生中なら音量を更新して先頭に戻す
					this.setVolume(volume, mutes);
					mp.seekTo(0);
					return;
				}
			}

			// 一度停止
			stop();

			// A muted channel 1 creates no player, while a muted channel 0 still plays at volume
			// 0.
			if (channel == 1 && mutes) {
				return;
			}

			// Looping sounds take priority 2, one-shot sounds on channel 0 take 1, and other
			// one-shot sounds take 0.
			if (loopMode != 0) {
				this.priority = 2;
			} else {
				if (channel == 0) {
					this.priority = 1;
				} else {
					this.priority = 0;
				}
			}

			int slot;
			// With no slot available nothing plays, and the state stays 3 from the stop above.
			if ((slot = manager.findFreeSlot(this.priority)) != -1) {
				// スロットを開放
				manager.stopSlot(slot);

				// MediaPlayerを生成
				mp = MediaPlayer.create(IApplication.getInstance(), resId);

				// ハンドルをセット
				handle = mp;
				this.setVolume(volume, mutes);

				if (loopMode != 0) {
					manager.addSound(this);
				}

				mp.setOnCompletionListener(this);

				// The state and slot are set before start, so the sound is already in its slot
				// when playback begins.
				playState = 2;
				manager.assignSlot(slot, this);
				mp.start();
			}

		} catch (Throwable e) {
			// サウンド再生エラーは握りつぶす
			this.stop();
		}
	}

	/**
	 * サウンドの資源と再生情報を解放します。
	 */
	@Override
	public final void release() {
		this.stop();

		super.release();
	}

	/**
	 * サウンド音量を設定します。
	 *
	 * @param volume = 音量 mutes = ミュートの場合はtrue
	 */
	@Override
	public final void setVolume(final int volume, final boolean mutes) {
		if (handle == null) {
			return;
		}
		try {
			final MediaPlayer player = (MediaPlayer) handle;
			if (mutes) {
				player.setVolume(0f, 0f);
			} else {
				// Volume 0 to 255 maps linearly to 0 to 1; SoundPlayer's default of 127 gives
				// about 0.5.
				final float level = volume / 255f;
				player.setVolume(level, level);
			}
		} catch (Throwable e) {
			this.stop();
		}
	}

	@Override
	public final int getState() {
		return playState;
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		if (loopMode == 0) {
			stop();
		} else {
			try {
				// A looping sound restarts on a new thread, so the completion callback returns at
				// once.
				new Thread(this).start();
			} catch (Throwable e) {
				stop();
			}
		}
	}

	@Override
	public void run() {
		try {
			MediaPlayer mp = (MediaPlayer) handle;
			if (mp != null) {
				mp.seekTo(0);

				// 初回は一度yieldしてからstartする
				int retryCount = 0;
				while (true) {
					try {
						if (retryCount == 0) {
							throw new IllegalStateException();
						}
						mp.start();
						break;
					} catch (IllegalStateException ise) {
						retryCount++;
						// After more than 10 failed starts the thread gives up without stopping
						// the sound.
						if (retryCount <= 10) {
							Thread.yield();
							continue;
						}
						break;
					}
				}
			}
		} catch (Throwable e) {
			// まだ破棄されていなければ停止する
			if (handle != null) {
				stop();
			}
		}
	}
}
