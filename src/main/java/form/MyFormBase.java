package form;

import main.AppData;
import ralrarex.android.form.FormBase;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.IApplication;
import surface.GameView;

/**
 * Base of the game's forms: the shared objects every form uses.
 */
public class MyFormBase extends FormBase {

    protected AppData appData = AppData.getInstance();
    protected Canvas keys = Canvas.getInstance();
    protected FormManager forms = FormManager.getInstance();
    protected IApplication screen = IApplication.getInstance();
    protected GameView view = GameView.getInstance();

    public MyFormBase(int type) {
        super(type);
    }
}
