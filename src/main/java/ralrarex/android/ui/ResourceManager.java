/*
 * Loads a resource set from a Jar archive, given by path or by raw bytes, into three arrays of
 * images, SEB images and sounds, and draws SEBs by index. Both load and loadFromBytes open a
 * JarInflater, call loadEntries to read each listed inf file into one row of entries, then call
 * loadResources, which strips optional leading numeric IDs, loads each category, moves images,
 * SEBs and entry rows to their ID positions, and sets initialized. The first load handles only
 * entries without a path separator, and a later load while initialized handles only entries that
 * contain one. release frees everything and calls init so that a fresh load can run.
 */
package ralrarex.android.ui;

import android.content.res.Resources;

import java.io.IOException;
import java.lang.reflect.Array;

import ralrarex.android.util.JarInflater;
import ralrarex.android.util.Log;
import ralrarex.android.util.StringUtil;
import ralrarex.common.cfg.Config;

/**
 * <p>
 * リソースマネージャのクラスです。
 * <p>
 * 画像とSoundを管理します。
 */
public class ResourceManager {
	/**
	 * エントリ総数
	 */
	protected int entryCount;
	/**
	 * ロード進捗
	 */
	protected int loadProgress;
	/**
	 * 既にロード済みか否か
	 */
	protected boolean initialized;

	/**
	 * 画像リソースマネージャ
	 */
	public Image[] images;
	/**
	 * SEB画像リソースマネージャ
	 */
	public Seb[] sebs;
	/**
	 * サウンドリソースマネージャ
	 */
	public SoundBase[] sounds;

	/**
	 * 仮想ファイル名
	 */
	protected static String[] fileNames;

	/**
	 * リソースエントリの配列
	 */
	public String[][] entries;

	/**
	 * ラベル設定(bit0=画像、bit1=SEB画像、bit2=サウンド)
	 */
	protected int labelFlags = 0xff;

	/**
	 * サウンドの拡張子配列
	 */
	private static final String[] soundExtensions = new String[] {
			"mld", "mmf",
			"spf", "mid",
			"wav", "jet",
			"ogg"
	};

	/**
	 * エントリファイルの拡張子配列
	 */
	private static final String[] infFileNames = new String[] {
			"img.inf", "seb.inf",
			"snd.inf", "fig.inf",
			"act.inf", "tex.inf",
			"grp.inf"
	};

	/**
	 * コンストラクタ
	 */
	public ResourceManager() {
		// システムのリソースエントリファイル名を設定する。
		fileNames = new String[infFileNames.length];
		// fileNames is static, so constructing any instance resets it for every instance to the
		// seven default inf names; rows 0, 1 and 2 feed images, SEBs and sounds in loadResources.
		System.arraycopy(infFileNames, 0, fileNames, 0, infFileNames.length);

		// リソースマネージャの各メンバを初期化する。
		init();
	}

	/**
	 * Jarアーカイブからリソースエントリ一覧を読み込みます。
	 *
	 * @param je Jarアーカイブ
	 * @throws IOException 入出力例外
	 */
	private void loadEntries(JarInflater je) throws IOException {
		// Entries are read only before the first completed load; release frees any earlier
		// resources, and its init call leaves seven empty rows here.
		if (!initialized) {
			this.release();
			this.entryCount = 0;
			for (int i = 0; i < fileNames.length; i++) {
				// An empty file name leaves that row empty.
				if (fileNames[i].length() == 0) {
					continue;
				}
				// エントリファイルを行単位で読み込む
				String[] lines = StringUtil.readLines(je, fileNames[i]);
				// When readLines gives null, the row keeps the empty array set by init, so the
				// trim loop and the count below see zero lines.
				if (lines != null) {
					this.entries[i] = lines;
				}
				// トリム処理
				for (int j = 0; j < this.entries[i].length; j++) {
					this.entries[i][j] = this.entries[i][j].trim();
				}
				// エントリ数を加算
				this.entryCount += this.entries[i].length;
			}
		}
	}

	/**
	 * リソースの相対パスから識別子を返します。
	 *
	 * @param rscname リソース・ファイルの相対パス
	 * @return リソースの識別子
	 */
	public static int getResourceId(String rscname) {
		// Turns a relative path into an Android resource ID: the last segment of the mapped path,
		// minus its extension, becomes the name, and the segment before it becomes the type. For
		// example "a/drawable/bg.png" looks up "bg" of type "drawable", and a bare "bg.png" looks
		// up "bg" of type "raw"; getIdentifier returns 0 when nothing matches.
		IApplication app = IApplication.getInstance();
		Resources res = app.getResources();

		// パスを変換します。
		rscname = Config.mapAssetPath(rscname);

		// ファイル名とディレクトリ名に分解します。
		String name;
		String dname = "raw";
		int start, index = rscname.lastIndexOf('/');
		if (index != -1) {
			name = rscname.substring(index + 1);
			// 親ディレクトリの名前を取得します。
			index--;
			// Stepping back one character from the final slash finds the slash before the parent
			// directory, or -1 when there is none, so start becomes 0.
			start = rscname.lastIndexOf('/', index) + 1;
			dname = rscname.substring(start, rscname.indexOf('/', start));
		} else {
			name = rscname;
		}
		// 拡張子を取り除きます。
		index = name.lastIndexOf('.');
		name = index != -1 ? name.substring(0, index) : name;

		// アプリケーション・コンテキストからリソースの識別子を取得します。
		return res.getIdentifier(name, dname, app.getPackageName());
	}

	/**
	 * Jarアーカイブからリソースを読み込みます。
	 *
	 * @param je Jarアーカイブ
	 * @throws IOException 入出力例外
	 */
	private void loadResources(JarInflater je) throws IOException {
		int[][] ids = null;
		if (!initialized) {
			// 群画像、画像、SE
			loadProgress = 0;

			// リソースIDを抜き出す。
			ids = new int[entries.length][];
			for (int i = 0; i < entries.length; i++) {
				ids[i] = new int[entries[i].length];
				for (int j = 0; j < entries[i].length; j++) {
					// An entry of the form "id<TAB>name" keeps its number in ids and is replaced
					// by the name alone; any other entry gets -1 and is given a free ID after
					// loading. A non-numeric first field makes parseInt throw out of load.
					ids[i][j] = -1;
					// エントリからIDに使われている番号を抜き出す。
					String[] script = StringUtil.splitTrimmed(entries[i][j], "\t");
					if (script.length >= 2) {
						ids[i][j] = Integer.parseInt(script[0]);
						entries[i][j] = script[1];
					}
				}
			}
		}

		// Entry数取得確定後、フレーム配列確保
		if (!initialized) {
			// The arrays are sized by line count here; the ID remap below enlarges images and sebs
			// to the highest ID plus one.
			images = new Image[entries[0].length]; // 画像
			sebs = new Seb[entries[1].length]; // Seb画像
			sounds = new SoundBase[entries[2].length]; // サウンド
		}

		// ---------------------------------------------------------------------------
		// 画像データ群ロード

		for (int f = 0; f < entries[0].length; f++) {
			if (isPlainName(entries[0][f])) {
				// ファイル名とパラメータに分解します。
				String[] param = StringUtil.splitTrimmed(stripPath(entries[0][f]), ",");

				String name = param[0]; // ファイル名
				String pal = null; // pal パレットファイル名
				boolean isBin = false; // bin バイナリファイル
				boolean isRes = false; // res リソースファイル

				// Options after the file name work as follows: "p" is ignored, "bin" and "res"
				// pick the load path, and any option ending in ".pal" names a palette file. For
				// example "bg.gif,bin,x.pal" reads bg.gif as bytes with x.pal applied.
				for (int p = 1; p < param.length; p++) {
					if (param[p].equalsIgnoreCase("p")) {
						// p 指定は読み飛ばす
						continue;
					} else if (param[p].equalsIgnoreCase("bin")) {
						isBin = true;
					} else if (param[p].equalsIgnoreCase("res")) {
						isRes = true;
					} else if (param[p].toLowerCase().endsWith(".pal")) {
						pal = param[p];
					}
				}

				try {
					if (isBin) {
						/*画像データのロード（バイナリ形式） */
						if (!initialized || je.exists(name)) {
							byte[] data = Image.applyPalette(je.read(name), pal != null ? je.read(pal) : null);
							images[f] = new Image(data);
						}
					} else if (isRes) {
						/* リソースからの画像読出しの場合 */
						String resourcePath = je.getBasePath() + name;
						// A res image is built from the archive base path plus the name rather
						// than read from the archive, and the palette name is passed through
						// unread.
						images[f] = new Image(resourcePath, pal);
					} else {
						/* 画像データのロード */
						if (!initialized || je.exists(name)) {
							byte[] data = Image.applyPalette(je.read(name), pal != null ? je.read(pal) : null);
							images[f] = Image.decodeWithRetry(data);
						}
					}

					// 画像ファイル名のラベル指定
					if (((labelFlags & 0x01) != 0) && images[f] != null) {
						images[f].setLabel(name);
					}
				} catch (Exception e) {
					// A failure is logged per image and loading goes on with the next entry,
					// leaving this slot unfilled.
					Log.error("loadImageに失敗:" + name, e);
				}
			}
			/* ロード中状態 */
			loadProgress++;
		}

		// ---------------------------------------------------------------------------
		// SEBロード
		String[] loadedNames = new String[entries[1].length]; // 読み込み済みファイル名

		for (int f = 0; f < entries[1].length; f++) {
			if (isPlainName(entries[1][f])) {
				// ファイル名とパラメータに分解します。
				String[] param = StringUtil.splitTrimmed(stripPath(entries[1][f]), ",");

				boolean wrapx = false, wrapy = false;
				int splitCount = 0;

				// iterate over parameters
				for (int p = 1; p < param.length; p++) {
					// "u" and "v" turn on horizontal and vertical wrapping, and "cN" sets the
					// split count; for example "map.seb,u,c4" wraps horizontally and splits into
					// 4.
					switch (param[p].charAt(0)) {
					case 'u': // 横ループ
						wrapx = true;
						break;
					case 'v': // 縦ループ
						wrapy = true;
						break;
					case 'c':
						splitCount = Integer.parseInt(param[p].substring(1)); // 分割数取得
						break;
					}
				}

				String name = param[0];
				loadedNames[f] = name;

				Seb original = null;
				try {
					// check whether it is already available in other seb
					for (int ff = 0; ff < f; ff++) {
						if (name.equals(loadedNames[ff])) {
							original = sebs[ff];
							break;
						}
					}

					if (original == null) {
						sebs[f] = new Seb(je.read(name));
					} else {
						// copy other
						sebs[f] = new Seb(original);
					}

					// ラベル指定
					if (((labelFlags & 0x02) != 0)) {
						sebs[f].setLabel(name);
					}

					// Each SEB keeps a back reference to this manager.
					sebs[f].manager = this;
					sebs[f].setWrap(wrapx, wrapy);

					if (splitCount > 0) { /* 分割数指定有り */
						sebs[f].setSplitCount(splitCount);
					}

				} catch (Exception e) {
					Log.error("loadSebに失敗:" + name, e);
				}
			}
			loadProgress++; // ロード進捗更新
		}

		// ---------------------------------------------------------------------------
		// サウンドロード

		for (int f = 0; f < entries[2].length; f++) {
			if (isPlainName(entries[2][f])) {
				// check extension
				String mappedPath = Config.mapAssetPath(entries[2][f].toLowerCase());
				int ext = -1;

				// The extension is matched against the lowercased mapped path, taking the first
				// hit in soundExtensions order; "bgm.ogg" gives 6. Only jet (5) and ogg (6) create
				// a sound, other listed extensions store null, and an unlisted extension leaves
				// the slot untouched.
				for (int e = 0; e < soundExtensions.length; e++) {
					if (mappedPath.endsWith(soundExtensions[e])) {
						ext = e;
						break;
					}
				}

				// load sound
				if (ext != -1) {
					String name = stripPath(entries[2][f]);
					try {
						String mappedName = Config.mapAssetPath(name);

						SoundBase sound;
						switch (ext) {
						case 5: // jetファイル
							sound = SoundJET.loadFromResource(mappedName);
							break;
						case 6: // oggファイル
							sound = SoundOGG.loadFromResource(mappedName);
							break;
						default:
							sound = null;
						}
						sounds[f] = sound;

						// サウンドファイル名のラベル指定
						if (sound != null && (labelFlags & 0x04) != 0) {
							sounds[f].setName(name);
						}
					} catch (Exception e) {
						Log.error("loadSoundに失敗:" + name, e);
					}
				}
			}
			loadProgress++; // ロード進捗更新
		}
		// ---------------------------------------------------------------------------
		// IDの処理をする。
		if (!initialized) {
			// IDの数を見つける。
			for (int j = 0; j < ids.length; j++) {
				// count starts at the row length and is raised to the largest explicit ID plus
				// one; three entries with IDs 5, -1 and -1 give a count of 6.
				int count = ids[j].length;
				for (int i = 0; i < ids[j].length; i++) {
					if (ids[j][i] + 1 > count) {
						count = ids[j][i] + 1;
					}
				}
				// IDを割り当てる。
				for (int i = 0; i < ids[j].length; i++) {
					int id = 0;
					// Each -1 takes the smallest ID that no entry in the row uses, rescanning from
					// 0; with IDs 5, -1 and -1, the second entry gets 0 and the third gets 1.
					while (ids[j][i] == -1) {
						boolean overlap = false;
						for (int k = 0; k < ids[j].length; k++) {
							if (ids[j][k] == id) {
								overlap = true;
							}
						}
						if (!overlap) {
							ids[j][i] = id;
						}
						id++;
					}
				}
				// IDの割り当て先で置きかえる。
				String[] mapped = new String[count];
				for (int i = 0; i < entries[j].length; i++) {
					mapped[ids[j][i]] = entries[j][i];
				}
				entries[j] = mapped;

				// Only images and SEBs are moved to ID positions; sounds stay in line order.
				if (j == 0) {
					Image[] mappedImages = new Image[count];
					for (int i = 0; i < images.length; i++) {
						mappedImages[ids[j][i]] = images[i];
					}
					images = mappedImages;

				} else if (j == 1) {
					Seb[] mappedSebs = new Seb[count];
					for (int i = 0; i < sebs.length; i++) {
						mappedSebs[ids[j][i]] = sebs[i];
					}
					sebs = mappedSebs;
				}
			}
		}

		// 画像ごとのoptファイルがあれば読み込む
		if (images != null) {
			for (int i = 0; i < images.length; i++) {
				if (images[i] != null) {
					String name = stripPath(entries[0][i]);
					final String[] param = StringUtil.splitTrimmed(name, ",");
					name = param[0];
					name = name.substring(0, name.length() - 3) + "opt";

					if (je.exists(name)) {
						images[i].loadFrames(je.read(name), images);
					}
				}
			}
		}

		// This is set even when individual items failed, so later loads skip entry reading and ID
		// remapping.
		this.initialized = true;
	}

	/**
	 * リソースマネージャの各メンバを初期化します。
	 */
	private void init() {
		// Empty arrays and seven empty entry rows, one per inf name, let release and the loops run
		// safely before any load.
		this.images = new Image[0];
		this.sebs = new Seb[0];
		this.sounds = new SoundBase[0];

		this.entries = (String[][]) Array.newInstance(String.class, new int[] { infFileNames.length, 0 });

		this.loadProgress = 0;
		this.entryCount = 0;
		this.initialized = false;
	}

	/**
	 * エントリを今回のロード対象とするか判定します。
	 *
	 * @param rscname エントリ文字列
	 * @return パス区切りを含まない場合は未ロード時に、含む場合はロード済み時に true
	 */
	private boolean isPlainName(String rscname) {
		// Null or empty entries never load. An entry containing "\" or "/" loads only once
		// initialized, and any other entry loads only before that, so each entry belongs to
		// exactly one of the two phases.
		boolean ret = false;
		if (rscname == null || rscname.length() == 0) {
			ret = false;
		} else if (rscname.indexOf("\\") != -1 || rscname.indexOf("/") != -1) {
			if (initialized) {
				ret = true;
			}
		} else if (!initialized) {
			ret = true;
		}
		return ret;
	}

	/**
	 * パスからファイル名のみを返します。
	 *
	 * @param path ファイル名付きパス
	 * @return ファイル名のみ
	 */
	private static String stripPath(String path) {
		// Both separator kinds are stripped in turn, so "C:\a/b.png" gives "b.png".
		int index = path.lastIndexOf('\\');
		if (index != -1) {
			path = path.substring(index + 1);
		}
		index = path.lastIndexOf('/');
		if (index != -1) {
			path = path.substring(index + 1);
		}
		return path.trim();
	}

	/**
	 * リソースマネージャの各メンバを解放します。
	 */
	public final void release() {
		// Sounds are stopped, SEBs released and images reset, each slot being cleared, before init
		// replaces the arrays.
		for (int i = sounds.length - 1; i >= 0; i--) {
			if (sounds[i] != null) {
				sounds[i].release();
			}
			sounds[i] = null;
		}
		for (int i = sebs.length - 1; i >= 0; i--) {
			if (sebs[i] != null) {
				sebs[i].release();
			}
			sebs[i] = null;
		}
		for (int i = images.length - 1; i >= 0; i--) {
			if (images[i] != null) {
				images[i].reset();
			}
			images[i] = null;
		}
		init();
	}

	/**
	 * 指定されたパスのJarアーカイブからリソースをロードします。
	 *
	 * @param fileName リソースをロードするファイル(Jarアーカイブ)のパス
	 * @throws IOException ファイル入出力例外
	 */
	public final void load(final String fileName) throws IOException {
		// The archive name is the path without its extension; "data.jar" gives "data", and a base
		// name of "sound" is redirected to "/res/raw".
		String dbFileName = null; // リソースDBファイル名
		final int dot = fileName.lastIndexOf('.');
		if (dot != -1) {
			dbFileName = fileName.substring(0, dot);
		} else {
			dbFileName = fileName;
		}

		if (dbFileName.equals("sound")) {
			dbFileName = "/res/raw";
		}

		JarInflater je = null;
		try {
			je = new JarInflater(dbFileName);
			loadEntries(je);
			loadResources(je);
		} finally {
			if (je != null) {
				je.close();
				je = null;
			}
		}
	}

	/**
	 * SEBを描画します。
	 *
	 * @see Seb#draw(Graphics, float, float, Image[])
	 */
	public final void drawImage(Graphics g, float x, float y, int id) {
		// id indexes the SEB array after ID remapping, and the whole image array is passed for the
		// SEB to draw from.
		sebs[id].draw(g, x, y, images);
	}

	/**
	 * SEB id + frame index
	 */
	public final void drawImageFrame(Graphics g, float x, float y, int id, int index) {
		final Seb seb = sebs[id];
		// The frame index wraps by the frame count, so 7 with 5 frames gives 2; a negative index
		// stays negative under Java's %, and a count of 0 throws ArithmeticException.
		index = index % seb.getFrameCount();
		seb.drawFrame(g, x, y, images, index);
	}

	/**
	 * SEB id + frame index
	 */
	public final void drawImageFrameAlpha(Graphics g, float x, float y, int id, int index, int alpha) {
		final Seb seb = sebs[id];
		index = index % seb.getFrameCount();
		seb.drawFrameAlpha(g, x, y, images, index, alpha);
	}

	/**
	 * Jarアーカイブの配列からリソースをロードします。
	 *
	 * @param archive リソースをロードするファイル(Jarアーカイブ)の配列
	 * @throws IOException ファイル入出力例外
	 */
	public final void loadFromBytes(byte[] archive) throws IOException {
		JarInflater je = null;
		try {
			je = new JarInflater(archive);
			loadEntries(je);
			loadResources(je);
		} finally {
			if (je != null) {
				je.close();
				je = null;
			}
		}
	}

	/**
	 * ラベル設定をすべて無効にします。
	 *
	 * @return このインスタンス
	 */
	public final ResourceManager disableLabels() {
		// Clearing all three bits stops labels from being set by any later load; it returns this
		// for chaining.
		this.labelFlags = 0;
		return this;
	}
}
