package main;

import java.io.IOException;

import form.GameForm;
import form.TitleForm;
import ralrarex.android.ui.ResourceManager;
import ralrarex.android.ui.SoundPlayer;
import ralrarex.android.util.Log;

/**
 * The game's shared data: the root form (index 0 of the form stack), the title form and the
 * shared sprite set (parts.dat: the cursor, markers, digit fonts, icons and the sound effects).
 */
public class AppData {

    private static AppData instance;

    /** The shared sprites and sounds. */
    public static ResourceManager parts;

    public GameForm rootForm;
    public TitleForm titleForm;

    public static AppData getInstance() {
        return instance;
    }

    /** Creates the game data and its forms. */
    public static void init() {
        instance = new AppData();
        parts = new ResourceManager().resetAlpha();
        try {
            parts.load("parts.dat");
        } catch (IOException e) {
            Log.error("parts.dat", e);
        }
        instance.rootForm = new GameForm();
        instance.titleForm = new TitleForm();
    }

    /** Plays sound effect id of the shared set. */
    public void playSe(int id) {
        SoundPlayer.getInstance().applyVolume(parts.sounds[id]);
    }
}
