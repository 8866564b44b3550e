/*
 * Throttles save requests per slot. requestSave maps a one-bit id to a slot index and ignores
 * slots whose mode is 0. It limits id 8 (slot 3) to one request per 5 seconds, and if the
 * subclass's canSave agrees, it checks each target named by the slot mode against a 2 second
 * interval per target and calls acquireLock for each target that is due. Subclasses set the static
 * instance that getInstance returns.
 */
package ralrarex.android.ui;

/**
 * セーブ・ロードのバックエンド制御用のクラスです。
 */
public abstract class SaveRecorder {
	/**
	 * 排他制御スレッドオブジェクト
	 */
	private Thread lockOwner;
	/**
	 * 排他制御カウンタ
	 */
	private int lockCount;
	/**
	 * セーブスロットモード配列
	 */
	private int[] slotModes;
	/**
	 * 各スロット最終セーブ処理時刻配列
	 */
	private long[] lastSaveTimes;
	/**
	 * 保存先ごとの最終書き込み時刻配列
	 */
	private long[] lastWriteTimes;

	/**
	 * インスタンス
	 */
	protected static SaveRecorder instance;

	/**
	 * インスタンスを返します。
	 *
	 * @return インスタンス
	 */
	public static SaveRecorder getInstance() {
		return instance;
	}

	/**
	 * @param slotModes スロットごとのセーブモード(0:保存しない 1:保存先0 2:保存先1 3:両方)
	 */
	protected SaveRecorder(int[] slotModes) {
		this.slotModes = slotModes;
		this.lastSaveTimes = new long[slotModes.length];
		this.lastWriteTimes = new long[2];
	}

	/**
	 * 排他制御のスレッドロックを試みます。
	 */
	private synchronized void acquireLock() {
		// Waits in 10 ms sleeps while another thread holds a count, then records the current
		// thread; the count is raised and lowered within the same call, and the owner is cleared
		// once the count reaches zero. Interruptions are ignored.
		Thread current = Thread.currentThread();
		while (this.lockCount > 0 && this.lockOwner != current) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException ex) {
			}
		}
		this.lockOwner = Thread.currentThread();
		this.lockCount++;
		this.lockCount--;
		if (this.lockCount <= 0) {
			this.lockCount = 0;
			this.lockOwner = null;
		}
	}

	/**
	 * 自動セーブを要求します。
	 *
	 * @param id セーブするスロットのビット
	 */
	public final void requestSave(final int id) {
		/* 保存領域番号を探す。 */
		int index = -1;
		for (int i = 0; i < slotModes.length; i++) {
			// id must be exactly one bit: 1 gives slot 0 and 4 gives slot 2; 0, several bits or a
			// bit beyond slotModes find nothing and return.
			if ((1 << i) == id) {
				index = i;
				break;
			}
		}
		if (index == -1 || slotModes[index] == 0) {
			return;
		}

		long now = System.currentTimeMillis(); // 時刻

		if (id == 8) {
			// セーブ実行間隔判定
			long elapsed = System.currentTimeMillis() - lastSaveTimes[index];
			// 前回から5秒以内なら保存しない
			if (0 < elapsed && elapsed < 5000) {
				return;
			}
		}

		// セーブ時刻最終記録
		lastSaveTimes[index] = now;

		try {
			if (canSave()) {
				int mode = slotModes[index];

				// 保存先ごとの保存
				final int len = 2;
				for (int i = 0; i < len; i++) {
					// Mode 1 selects target 0, mode 2 selects target 1, and mode 3 selects both.
					if (i == 0 && !(mode == 1 || mode == 3)) {
						continue;
					}
					if (i == 1 && !(mode == 2 || mode == 3)) {
						continue;
					}
					long elapsed = now - lastWriteTimes[i];
					// 前回から2秒を超えたか、時刻が戻っていれば保存する
					if (elapsed < 0 || 2000 < elapsed) {
						lastWriteTimes[i] = now;
						acquireLock();
					}
				}
			}

		} catch (Throwable e) {
			// また次回呼び出しに望む。
			return;
		}
	}

	/**
	 * Subclass gate that decides whether any target is processed at all.
	 */
	protected abstract boolean canSave();
}
