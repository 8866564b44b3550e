package ralrarex.android.ui;

import android.content.res.AssetFileDescriptor;
import android.media.JetPlayer;

import ralrarex.android.util.Log;

/**
 * JETサウンド.
 * <p>
 * 実装:Androidの{@link android.media.JetPlayer}
 * <br>
 * The JET file's first segment is queued and played (looped when loopMode is set). JetPlayer is
 * one per process, so a JET sound that starts stops the one playing. JetPlayer has no volume
 * control: a muted channel or volume 0 mutes every track, any other volume plays at full level.
 */
public class SoundJET extends SoundBase implements JetPlayer.OnJetEventListener {
	/**
	 * JetPlayerを使用中のサウンド
	 */
	private static SoundJET playing;
	private int resId;
	private int playState;

	private SoundJET() {
		super(null);
		playState = 0;
	}

	public static SoundJET loadFromResource(String resName) {
		int resId = ResourceManager.getResourceId(resName);
		if (resId == 0) {
			Log.warn("リソース【" + resName + "】からIDへの変換に失敗しました。");
		}
		SoundJET sound = new SoundJET();
		sound.resId = resId;
		return sound;
	}

	@Override
	public final void stop() {
		try {
			final SoundPlayer manager = SoundPlayer.getInstance();
			manager.stopSound(this);
			if (loopMode != 0) {
				manager.removeSound(this);
			}
			if (handle != null) {
				JetPlayer jet = (JetPlayer) handle;
				jet.setEventListener(null);
				jet.pause();
				jet.clearQueue();
				jet.closeJetFile();
			}
		} catch (Throwable e) {
			// サウンド停止エラーは握りつぶす
		} finally {
			handle = null;
			playState = 3;
		}
	}

	@Override
	public final void play(int volume, boolean mutes) {
		SoundPlayer manager = SoundPlayer.getInstance();
		try {
			stop();
			if (playing != null) {
				playing.stop();
			}

			if (channel == 1 && mutes) {
				return;
			}

			// The same priorities as SoundOGG.
			if (loopMode != 0) {
				this.priority = 2;
			} else {
				this.priority = channel == 0 ? 1 : 0;
			}

			int slot;
			if ((slot = manager.findFreeSlot(this.priority)) != -1) {
				manager.stopSlot(slot);

				JetPlayer jet = JetPlayer.getJetPlayer();
				AssetFileDescriptor afd = IApplication.getInstance().getResources().openRawResourceFd(resId);
				try {
					jet.loadJetFile(afd);
				} finally {
					afd.close();
				}
				handle = jet;
				playing = this;
				this.setVolume(volume, mutes);

				if (loopMode != 0) {
					manager.addSound(this);
				}

				jet.setEventListener(this);
				jet.queueJetSegment(0, -1, loopMode != 0 ? -1 : 0, 0, 0, (byte) 0);

				playState = 2;
				manager.assignSlot(slot, this);
				jet.play();
			}
		} catch (Throwable e) {
			this.stop();
		}
	}

	@Override
	public final void release() {
		this.stop();

		super.release();
	}

	@Override
	public final void setVolume(int volume, boolean mutes) {
		if (handle == null) {
			return;
		}
		try {
			((JetPlayer) handle).setMuteFlags(mutes || volume == 0 ? -1 : 0, false);
		} catch (Throwable e) {
			this.stop();
		}
	}

	@Override
	public final int getState() {
		return playState;
	}

	/**
	 * The queue empties when the segment has played to its end.
	 */
	public void onJetNumQueuedSegmentUpdate(JetPlayer player, int nbSegments) {
		if (nbSegments == 0 && loopMode == 0) {
			stop();
		}
	}

	public void onJetEvent(JetPlayer player, short segment, byte track, byte channel, byte controller, byte value) {
	}

	public void onJetUserIdUpdate(JetPlayer player, int userId, int repeatCount) {
	}

	public void onJetPauseUpdate(JetPlayer player, int paused) {
	}
}
