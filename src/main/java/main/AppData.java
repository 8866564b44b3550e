package main;

import form.GameForm;
import form.TitleForm;

/**
 * The game's shared data: the root form (index 0 of the form stack) and the title form.
 */
public class AppData {

    private static AppData instance;

    public GameForm rootForm;
    public TitleForm titleForm;

    public static AppData getInstance() {
        return instance;
    }

    /** Creates the game data and its forms. */
    public static void init() {
        instance = new AppData();
        instance.rootForm = new GameForm();
        instance.titleForm = new TitleForm();
    }
}
