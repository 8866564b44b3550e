package form;

/**
 * The game's form manager: the one instance IApplication.getFormManager() returns.
 */
public class FormManager extends ralrarex.android.form.FormManager {

    private static FormManager instance;

    public static FormManager getInstance() {
        if (instance == null) {
            instance = new FormManager();
        }
        return instance;
    }
}
