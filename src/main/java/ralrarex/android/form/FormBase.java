package ralrarex.android.form;

import java.io.IOException;

import ralrarex.android.surface.TouchEvent;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;

/**
 * A form on the FormManager stack. FormManager drives the lifecycle: enter() once after it is
 * added, tick() once per frame while it is on top, draw() when drawn, resume() after finish(),
 * leave() once it is closed. state: 0 new, 1 ready, 2 tick pending, 3 ticked, 4 closing.
 */
public class FormBase {

    public int state;
    /** Left and right soft-key labels. */
    public String softKeyLeft = "";
    public String softKeyRight = "";
    public FormManager owner;
    public int frameCount;
    private final int type;

    public FormBase(int type) {
        this.type = type;
    }

    public final int getType() {
        return type;
    }

    public void draw(Graphics g) {
    }

    public boolean enter() throws IOException {
        return true;
    }

    public boolean tick() throws IOException, InterruptedException {
        return true;
    }

    public boolean resume() {
        return true;
    }

    public boolean leave() {
        return true;
    }

    /** Option value by id (the high 16 bits choose the option). */
    public int getValue(int id, int index) {
        return 0;
    }

    public void setValue(int id, int value) {
    }

    /** A touch on one of this form's touch areas; true when consumed. */
    public boolean onTouch(TouchEvent e) {
        return true;
    }

    public final void setSoftKeys(String left, String right) {
        softKeyLeft = left;
        softKeyRight = right;
        // a closing form (state 4) leaves the labels to the form that the close uncovered
        if (owner != null && owner.getTopForm() == this && state != 4) {
            Canvas.getInstance().setSoftLabels(left, right);
        }
    }

    public final boolean close() {
        return owner.closeForm(this);
    }

    /** Opens form just above this one. */
    public final boolean openForm(FormBase form) {
        return owner.switchForm(this, form);
    }

    /** Entered and not closing. */
    public final boolean isShown() {
        return state != 0 && state != 4;
    }

    /** Not closing. */
    public final boolean isActive() {
        return FormManager.isActive(this);
    }

    public final int getState() {
        return state;
    }

    /** A message to this form: an option id and its value, as setValue takes them. */
    public final void sendMessage(int id, int value) {
        setValue(id, value);
    }
}
