/*
 * Process-wide singleton holding volume and mute settings for two channels, four playback slots
 * shared by all sounds, and the list of active looping sounds that setting changes are pushed to.
 * Sounds call findFreeSlot, stopSlot and assignSlot while starting and stopSound while stopping.
 * suspendSounds stops every sound and remembers the active ones, and resumeSounds replays them
 * once the app has focus and the lock screen is gone. The constructor depends on
 * IApplication.getInstance() and registers for ringer mode changes.
 */
package ralrarex.android.ui;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import ralrarex.android.util.FastVector;

/**
 * 同時発音管理<br>
 * 4つの発音スロットを優先度に従って割り当てます。
 */
public class SoundPlayer extends BroadcastReceiver {
	private static SoundPlayer instance = null;

	/**
	 * インスタンスを返します。
	 */
	public static SoundPlayer getInstance() {
		if (instance == null) {
			instance = new SoundPlayer();
		}
		return instance;
	}

	/**
	 * チャンネルごとの音量
	 */
	private int[] volumes = new int[2];
	/**
	 * チャンネルごとのミュート
	 */
	private boolean[] mutes = new boolean[2];

	/**
	 * 音量・ミュートの反映対象サウンド一覧
	 */
	private FastVector activeSounds = null;

	/**
	 * サスペンド用
	 */
	private SoundBase[] suspendedSounds;

	/**
	 * サスペンド状態フラグ (ON=true, OFF=false)
	 */
	private boolean suspended;

	/**
	 * サイレントモードフラグ (ON=true, OFF=false)
	 */
	private boolean ringerMuted = false;
	/**
	 * 同時発音スロット
	 */
	private SoundBase[] channelSlots;

	private SoundPlayer() {
		activeSounds = new FastVector();

		// 音量とミュートの状態
		volumes[0] = 0x7f;
		// Both channels start at volume 127, unmuted.
		volumes[1] = 0x7f;
		mutes[0] = false;
		mutes[1] = false;

		// 発音スロットの生成
		channelSlots = new SoundBase[4];

		// 初期化
		IApplication app = IApplication.getInstance();
		IntentFilter filter = new IntentFilter();
		filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
		app.registerReceiver(this, filter);

		ringerMuted = false;
	}

	/**
	 * フリースロットインデックスを取得します
	 *
	 * @param priority 優先度
	 */
	protected final int findFreeSlot(int priority) {
		// An empty slot is always preferred over evicting a sound.
		for (int i = 0; i < channelSlots.length; i++) {
			if (channelSlots[i] == null) {
				return i;
			}
		}
		// Reached only when all four slots are occupied. Lower priorities are tried first, and only
		// up to the caller's. Priorities {2,0,1,2} with priority 1 give slot 1; with priority 0 and
		// no priority-0 slot, the result is -1.
		for (int level = 0; level <= priority; level++) {
			for (int i = 0; i < channelSlots.length; i++) {
				if (channelSlots[i].priority != level) {
					continue;
				}
				// 優先度の低いスロットを使う
				return i;
			}
		}
		return -1;
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * サウンドボリューム設定要求
	 */
	public final void setVolume(int channel, int volume) {
		// Stores the level and pushes it to active sounds on that channel; channel must be 0 or 1.
		volumes[channel] = volume;

		for (int i = 0; i < activeSounds.size(); i++) {
			SoundBase sound = (SoundBase) activeSounds.elementAt(i);
			if (channel == sound.channel) {
				sound.setVolume(volumes[channel], mutes[channel]);
			}
		}
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * 演奏スロットを割り当てます
	 *
	 * @param index スロットインデックス
	 * @param sound 割り当てるサウンド
	 */
	protected final void assignSlot(int index, SoundBase sound) {
		// Any sound still occupying the slot is stopped before being replaced.
		if (channelSlots[index] != null) {
			// 既存スロット解放
			stopSlot(index);
		}
		channelSlots[index] = sound;
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * サウンドミュート設定要求
	 */
	public final void setMute(int channel, boolean mute) {
		mutes[channel] = mute;

		for (int i = 0; i < activeSounds.size(); i++) {
			SoundBase sound = (SoundBase) activeSounds.elementAt(i);
			if (channel == sound.channel) {
				sound.setVolume(volumes[channel], mutes[channel]);
			}
		}
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * 利用サウンドリストに登録します
	 */
	protected final void addSound(SoundBase sound) {
		// The list holds no duplicates, so repeated plays of a looping sound register it once.
		if (!activeSounds.contains(sound)) {
			activeSounds.addElement(sound);
		}
	}

	/**
	 * Pushes the stored levels again to every active sound on both channels.
	 */
	public final void reapplyLevels() {
		// すべて音量、ミュートを復活させます。
		setVolume(0, volumes[0]);
		setMute(0, mutes[0]);
		setVolume(1, volumes[1]);
		setMute(1, mutes[1]);
	}

	/**
	 * 演奏スロットの演奏を停止させます
	 */
	protected final void stopSlot(int index) {
		if (channelSlots[index] != null) {
			try {
				SoundBase sound = channelSlots[index];
				// The slot is cleared before stop, so the sound's own stopSound call finds nothing
				// to stop here.
				channelSlots[index] = null;
				sound.stop();
			} catch (Exception e) {
				// 止め損ねるので握りつぶし
			}
		}
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * 利用サウンドリストから外します
	 */
	protected final void removeSound(SoundBase sound) {
		activeSounds.removeElement(sound);
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * バックグランドからフォーカスへ切り替わった際に、サウンドの再生を再開します。
	 */
	public final void resumeSounds() {
		IApplication app = IApplication.getInstance();
		KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);

		// Resuming needs both app focus and the device not being in keyguard-restricted input
		// mode.
		boolean focused = !keyguard.inKeyguardRestrictedInputMode() && app.isFocused();
		if (focused && suspended) {
			suspended = false;
			if (suspendedSounds != null) {
				for (int j = 0; j < suspendedSounds.length; j++) {
					SoundBase sound = suspendedSounds[j];
					// Each remembered sound replays from the start with its channel's current
					// settings.
					sound.play(volumes[sound.channel], mutes[sound.channel]);
				}
				suspendedSounds = null;
			}
		}
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * サウンドを設定内音量とミュートの状態で再生します。
	 *
	 * @param sound そのチャンネルを使用したいSoundBase実装を指定します
	 */
	public final void applyVolume(SoundBase sound) {
		// Plays the sound with its channel's settings, unless ringerMuted is set.
		if (!ringerMuted) {
			sound.play(volumes[sound.channel], mutes[sound.channel]);
		}
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * フォーカスが外れたときに呼ばれ、サウンド再生を中断します。
	 */
	public final void suspendSounds() {
		// A repeated call returns early, so the snapshot is not replaced by the emptied active
		// list.
		if (suspended) {
			return;
		}
		suspended = true;

		// The snapshot is taken first because stopping a looping sound removes it from
		// activeSounds.
		suspendedSounds = new SoundBase[0];
		if (activeSounds != null) {
			suspendedSounds = new SoundBase[activeSounds.size()];
			// クローン
			for (int j = 0; j < suspendedSounds.length; j++) {
				suspendedSounds[j] = (SoundBase) activeSounds.elementAt(j);
			}
		}

		// stop leaves allSounds unchanged (only release removes entries), so walking it by index
		// stays valid while each sound is stopped.
		for (int i = 0; i < SoundBase.allSounds.size(); i++) {
			SoundBase sound = (SoundBase) SoundBase.allSounds.elementAt(i);
			try {
				sound.stop();
			} catch (Exception e) {
			}
		}
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * 指定サウンドが使用しているスロットを停止します。
	 */
	protected final void stopSound(SoundBase sound) {
		// All four slots are checked, so a sound held in more than one slot is cleared from each.
		for (int i = 0; i < channelSlots.length; i++) {
			// 演奏終了
			if (channelSlots[i] == sound) {
				stopSlot(i);
			}
		}
	}

	// ---------------------------------------------------------------------------------------------

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
