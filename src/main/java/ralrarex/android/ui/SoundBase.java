/*
 * Base class for playable sounds. Every constructed instance registers in the static allSounds
 * list, which SoundPlayer.suspendSounds walks to stop everything, and release removes it again.
 * Subclasses supply play, stop, setVolume and getState. The channel picks which of SoundPlayer's
 * two volume and mute settings apply, loopMode marks looping sounds, and priority decides which
 * sound gets evicted from a full slot table.
 */
package ralrarex.android.ui;

import ralrarex.android.util.FastVector;

/**
 * サウンドベースクラス
 */
public abstract class SoundBase {

	/**
	 * 生成済みのサウンドベースインスタンス一覧
	 */
	protected static FastVector allSounds = new FastVector();

	// ---------------------------------------------------------------------------------------------

	// サウンド固有データ
	protected String name = "";

	/**
	 * Player object owned by the subclass (a MediaPlayer in SoundOGG); null means nothing is
	 * loaded or playing.
	 */
	protected Object handle; // 再生用ハンドル

	/**
	 * チャンネル
	 */
	protected int channel;

	/**
	 * ループフラグ (0, -1)
	 */
	protected int loopMode;

	/**
	 * 発音スロット確保時の優先度
	 */
	protected int priority;

	// ---------------------------------------------------------------------------------------------

	public SoundBase(Object handle) {
		this.handle = handle; // 再生用ハンドル
		this.channel = 1; // チャンネル
		this.loopMode = 0; // ループなし
		// SoundPlayer.findFreeSlot() evicts lower priorities first.
		this.priority = 1; // 優先度
		// Registration happens in the constructor, so every instance stays in allSounds until
		// release is called.
		allSounds.addElement(this);
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * サウンド演奏状態を返します。
	 *
	 * @return 演奏状態
	 */
	public abstract int getState();

	// ---------------------------------------------------------------------------------------------

	/**
	 * サウンド音量を設定します。
	 *
	 * @param volume = 音量 mutes = ミュートの場合はtrue
	 */
	public abstract void setVolume(int volume, boolean mutes);

	// ---------------------------------------------------------------------------------------------

	/**
	 * サウンド演奏を行います。
	 *
	 * @param volume = 音量 mutes = ミュートの場合はtrue
	 */
	public abstract void play(int volume, boolean mutes);

	// ---------------------------------------------------------------------------------------------

	/**
	 * サウンド演奏を停止します。
	 */
	public abstract void stop();

	// ---------------------------------------------------------------------------------------------

	/**
	 * サウンドチャネルを指定します。
	 *
	 * @param ch チャンネル
	 */
	public final void setChannel(int ch) {
		this.channel = ch;
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * ループmodeに無限ループを指定します
	 */
	public final void setLoopInfinite() {
		// Any nonzero loopMode makes SoundOGG restart the sound on completion, keep it in
		// SoundPlayer's active list, and play it at priority 2.
		loopMode = -1;
	}

	/**
	 * サウンド名を設定します。
	 *
	 * @param name サウンド名
	 */
	public final void setName(String name) {
		this.name = name;
	}

	// ---------------------------------------------------------------------------------------------

	@Override
	public String toString() {
		return "[" + name + "] " + super.toString();
	}

	// ---------------------------------------------------------------------------------------------

	/**
	 * サウンドの資源と再生情報を解放します。
	 */
	public void release() {
		// Clears the player and resets the channel to 0 before the instance leaves allSounds.
		handle = null;
		channel = 0;
		this.channel = 0;
		allSounds.removeElement(this);
	}

}
