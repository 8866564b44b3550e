package form;

import ralrarex.android.form.FormBase;
import ralrarex.android.ui.Canvas;
import system.friend.ui.FriendData;

/**
 * The game's form manager: the one instance IApplication.getFormManager() returns.
 */
public class FormManager extends ralrarex.android.form.FormManager {

    private static FormManager instance;

    /** The form that started the last frame. */
    private FormBase top;

    public static FormManager getInstance() {
        if (instance == null) {
            instance = new FormManager();
        }
        return instance;
    }

    /**
     * A form that has just come to the top ticks before the keys are next updated, so the keys
     * it would see were meant for the form before it: they are dropped.
     */
    @Override
    protected void prepareForm() {
        FormBase form = getTopForm();
        if (form != top) {
            top = form;
            Canvas.getInstance().l();
        }
    }

    /** The per-frame step of the game's shared state: the play time counted for the friends. */
    public static void update() {
        FriendData.getInstance().tickPlayTime();
    }
}
