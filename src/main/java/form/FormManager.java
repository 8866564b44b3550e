package form;

import ralrarex.android.ui.Canvas;
import system.friend.ui.FriendData;

/**
 * The game's form manager: the one instance IApplication.getFormManager() returns.
 */
public class FormManager extends ralrarex.android.form.FormManager {

    private static FormManager instance;

    /** The keys have been updated since the last form's tick began. */
    private boolean keysUpdated;

    public static FormManager getInstance() {
        if (instance == null) {
            instance = new FormManager();
        }
        return instance;
    }

    @Override
    protected void idleUpdate() {
        super.idleUpdate();
        keysUpdated = true;
    }

    /**
     * A form that has just come to the top, or back to it, ticks before the keys are next
     * updated, so the keys it would see were meant for the form that ticked before: they are
     * dropped.
     */
    @Override
    protected void prepareForm() {
        if (!keysUpdated) {
            Canvas.getInstance().resetKeys();
        }
        keysUpdated = false;
    }

    /** The per-frame step of the game's shared state: the play time counted for the friends. */
    public static void update() {
        FriendData.getInstance().tickPlayTime();
    }
}
