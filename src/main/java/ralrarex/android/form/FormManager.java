/*
 * Keeps a stack of forms and advances their lifecycle one step per call to mainLoop, which records
 * its calling thread as the owner. Each call either runs one form callback (resume, leave, enter
 * or tick) and returns false, or handles input, requests and surfaces, draws a frame and returns
 * true. Forms move through integer states: being added sets 0, a successful enter gives 1,
 * prepareForm moves the top form to 2, a finished tick gives 3, and closing sets 4 until leave
 * lets the form be removed. Threads other than the owner pause it through a volatile request and
 * acknowledge handshake before they push, replace or close forms. A separate run loop can repaint
 * currentForm with the overlay until mainLoop clears it.
 */
package ralrarex.android.form;

import android.app.KeyguardManager;
import android.content.Context;

import java.io.IOException;
import java.util.Vector;

import ralrarex.android.surface.SurfaceBase;
import ralrarex.android.surface.SurfaceManagerBase;
import ralrarex.android.system.RalrarexBase;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Dialog;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.SoundPlayer;
import ralrarex.android.util.FastVector;

public class FormManager implements Runnable
{
  /**
   * Bottom form at index 0, top form last; the top one is ticked, drawn last and supplies the
   * soft-key labels.
   */
  protected FastVector forms;
  /**
   * Form whose callback is running, set around each draw, enter, leave, tick and resume and
   * cleared in finally, so getCurrentForm falls back to the top form afterwards.
   */
  protected FormBase processingForm;
  /**
   * Thread that last entered mainLoop; pushForm, removeForm and closeForm called from any other
   * thread handshake with it first, and while it is null none do.
   */
  protected Thread ownerThread;
  /**
   * Set once an exit is confirmed; pushForm and removeForm then return true without changing
   * anything, while closeForm still works.
   */
  protected boolean locked;
  protected boolean finished;
  /**
   * When true, drawForms paints every open form instead of only the top one, then clears it.
   */
  protected boolean dirty;
  protected boolean skipFrame;
  /**
   * Limits ralrarex.processRequests to once per update cycle: set before the call and cleared only
   * after idleUpdate, so a step that ends early because the top form changed does not process
   * requests again on the next call.
   */
  protected boolean updating;
  /**
   * Set by a thread in handshakePause and cleared in its finally block; the loop thread answers
   * through pauseAcknowledged and waits until this drops.
   */
  protected volatile boolean pauseRequested;
  protected volatile boolean pauseAcknowledged;
  // The thread whose pause is in force, so that its own nested pushForm does not ask again.
  protected volatile Thread pauseHolder;
  protected boolean exitRequested;
  /**
   * While true, mainLoop skips request processing and the top form's tick and goes straight to
   * idle update and drawing.
   */
  protected boolean suspended;
  /**
   * Time of the last drawing-cache rebuild; it starts at zero, so until the first rebuild every
   * frame counts as past the stall limit.
   */
  protected long lastFrameTime;
  /**
   * Slow frames seen past the stall limit; the third one rebuilds the drawing cache.
   */
  protected int slowFrameCount;
  /**
   * Rebuilds since the last fast frame; from 2 on, the stall limit grows from 4 s to 60 s.
   */
  protected int slowFrameStreak;
  protected boolean clearPending;
  protected boolean fullRedrawPending;
  /**
   * Zero at start, so the first idleUpdate collects garbage.
   */
  protected long lastGcTime;
  /**
   * Milliseconds the last collection took; longer collections push the next one further out.
   */
  protected long gcDuration;

  /**
   * Form drawn by run(); mainLoop sets it to null, which ends that drawing loop.
   */
  protected FormBase currentForm;
  protected FormBase overlayForm;
  protected Thread loopThread;

  /**
   * dirty and clearPending start true so the first drawForms paints every form and the first
   * idleUpdate processes input.
   */
  protected FormManager()
  {
    forms = new FastVector();
    finished = false;
    dirty = true;
    skipFrame = false;
    clearPending = true;
  }

  // Asks the loop thread to pause and waits until it has acknowledged the request.
  private synchronized void handshakePause()
  {
    // Waits out any earlier handshake, request and acknowledgement both, so two threads never
    // share one pause; the synchronized modifier keeps this check and the request below atomic
    // among callers.
    while (pauseRequested || pauseAcknowledged)
      try
      {
        Thread.sleep(1L);
      } catch (Exception e) {
      }
    pauseAcknowledged = false;
    pauseRequested = true;
    // Acknowledgement is set only at the wait point in mainLoop's frame stage, so this spins until
    // the loop thread reaches it.
    while (!pauseAcknowledged)
      try
      {
        Thread.sleep(1L);
      } catch (Exception e) {
      }
    // Recorded after the pause is granted so a nested pushForm on this thread skips a second
    // handshake; the caller's finally clears it together with pauseRequested.
    pauseHolder = Thread.currentThread();
  }

  /**
   * Origin and clip are reset so the overlay draws in full screen coordinates whatever an earlier
   * layer left; exceptions from its draw are dropped.
   */
  private void drawOverlay(Graphics graphics) {
    graphics.setOrigin(0, 0);
    graphics.resetClip();
    try
    {
      overlayForm.draw(graphics);
    }
    catch (Exception e) {
    }
  }

  /**
   * Adds child, or moves it if already present, just above spawnOwner when that owner is listed
   * and neither new nor closed, otherwise on top. A newly added child gets state 0 so mainLoop
   * enters it next; a moved child keeps its state. Example: with [A, B, C], pushForm(A, D) puts D
   * at index 1, giving [A, D, B, C], and C's soft labels stay in force. It returns true in every
   * case, also when locked makes it a no-op.
   */
  private boolean pushForm(FormBase spawnOwner, FormBase child)
  {
    if (locked) {
      return true;
    }
    // Only other threads pause the loop, once. On the loop thread itself nobody would acknowledge,
    // and a thread already holding the pause (removeForm) would wait for itself.
    boolean crossThread = (ownerThread != null) && (ownerThread != Thread.currentThread()) && (pauseHolder != Thread.currentThread());
    if (crossThread) {
      handshakePause();
    }
    try
    {
      // Removing an existing entry first means spawnOwner's index is measured in the shortened
      // list, so the insert position stays right.
      int existIdx = forms.indexOf(child);
      if (existIdx != -1)
        forms.removeElementAt(existIdx);
      int spawnIdx;
      if ((spawnOwner == null) || (spawnOwner.state == 0) || (spawnOwner.state == 4))
      {
        spawnIdx = -1;
      }
      else
      {
        spawnIdx = forms.indexOf(spawnOwner);
      }

      if (existIdx == -1)
      {
        child.state = 0;
      }
      if (spawnIdx != -1)
        forms.insertElementAt(child, spawnIdx + 1);
      else {
        forms.addElement(child);
      }

      dirty = true;

      if ((forms.size() == 1) || (((FormBase)forms.firstElement()).state == 4))
      {
        Canvas.getInstance().setSoftLabels("", "");
      }

      FormBase topForm = getTopForm();
      Canvas.getInstance().setSoftLabels(topForm.softKeyLeft, topForm.softKeyRight);

      child.owner = this;
    }
    finally
    {
      // Only the call that made the handshake releases the pause; a nested call on the holding
      // thread has crossThread false and leaves it in place.
      if (crossThread) {
        pauseHolder = null;
        pauseRequested = false;
      }
    }
    return true;
  }

  /**
   * Any state other than 4 counts as active, new forms included.
   */
  public static boolean isActive(FormBase form) {
    return form.state != 4;
  }

  public final int indexOf(FormBase target) {
    return forms.indexOf(target);
  }

  /**
   * Paints forms bottom to top, skipping new and closed ones; unless dirty, only the top form is
   * painted. An exception ends the pass early and is swallowed, and dirty is still cleared.
   */
  public final void drawForms(Graphics graphics) {
    try {
      for (int i = 0; i < forms.size(); i++) {
        FormBase form = (FormBase)forms.elementAt(i);
        if ((dirty) || (i == forms.size() - 1))
          try {
            processingForm = form;
            if ((form.state != 0) && (form.state != 4)) {
              form.draw(graphics);
            }
          }
          finally
          {
            processingForm = null;
          }
      }
    } catch (Exception e) {
    }
    dirty = false;
  }

  public final boolean switchForm(FormBase parentForm, FormBase childForm) {
    return pushForm(parentForm, childForm);
  }

  public final FormBase getForm(int idx) {
    return (FormBase)forms.elementAt(idx);
  }

  /**
   * After this, each mainLoop call only offers the top form resume, returning false, until resume
   * returns true.
   */
  public void finish()
  {
    finished = true;

    Canvas canvas = Canvas.getInstance();
    SurfaceManagerBase surfMgr = canvas.getSurfaceManager();
    if (surfMgr != null) {
      surfMgr.sync();
    }
    canvas.requestRepaint();
  }

  /**
   * Closes every form except childForm and leaves childForm on top: an existing one is moved there
   * keeping its state, a new one is appended with state 0 through pushForm, which sees the pause
   * already held and does not ask again.
   */
  public final boolean removeForm(FormBase childForm)
  {
    if (locked) {
      return true;
    }
    boolean crossThread = (ownerThread != null) && (ownerThread != Thread.currentThread());
    if (crossThread) {
      handshakePause();
    }
    try
    {
      int existIdx = forms.indexOf(childForm);

      if (existIdx != -1) {
        forms.removeElementAt(existIdx);
      }
      for (int i = 0; i < forms.size(); i++) {
        FormBase form = (FormBase)forms.elementAt(i);

        form.state = 4;
      }
      if (existIdx == -1)
        pushForm(null, childForm);
      else {
        forms.addElement(childForm);
        Canvas.getInstance().setSoftLabels(childForm.softKeyLeft, childForm.softKeyRight);
      }
    }
    finally
    {
      if (crossThread) {
        pauseHolder = null;
        pauseRequested = false;
      }
    }
    return true;
  }

  protected void prepareForm()
  {
  }

  public final boolean addForm(FormBase childForm)
  {
    return pushForm(null, childForm);
  }

  /**
   * Runs between frames: canvas input and events, canvas state, and sometimes a forced collection.
   * gcBudget is a tenth of the last collection's milliseconds, compared as seconds: after a 200 ms
   * collection the next comes after more than 40 s, or after more than 15 s when free heap is
   * below 2 MiB.
   */
  protected void idleUpdate() {
    Canvas canvas = Canvas.getInstance();
    if (clearPending) {
      canvas.processInput();
    }
    clearPending = true;

    Canvas.dispatchEvents();

    canvas.updateState();

    long now = System.currentTimeMillis();
    long elapsedSec = (now - lastGcTime) / 1000L;
    long gcBudget = gcDuration * 100L / 1000L;
    if ((elapsedSec > 20L + gcBudget) || ((elapsedSec > gcBudget / 2L + 5L) && (Runtime.getRuntime().freeMemory() < 2097152L)))
    {
      long gcStart = System.currentTimeMillis();
      System.gc();
      gcDuration = (System.currentTimeMillis() - gcStart);
      lastGcTime = now;
    }
  }

  /**
   * Marks targetForm, or the top form when null, closed (state 4); mainLoop calls its leave and
   * removes it later. An empty stack makes this a no-op, and locked does not stop it.
   */
  public final boolean closeForm(FormBase targetForm)
  {
    if (forms.size() == 0) {
      return true;
    }
    boolean crossThread = (ownerThread != null) && (ownerThread != Thread.currentThread());
    if (crossThread) {
      handshakePause();
    }
    try
    {
      if (targetForm == null)
        targetForm = (FormBase)forms.lastElement();
      targetForm.state = 4;

      dirty = true;

      // The highest form still open supplies the soft labels, and a finished tick (state 3) goes
      // back to 1 so it is prepared and ticked again once on top.
      if (forms.size() > 1) {
        Canvas canvas = Canvas.getInstance();
        for (int i = forms.size() - 1; i >= 0; i--) {
          FormBase form = (FormBase)forms.elementAt(i);
          if (form.state != 4) {
            canvas.setSoftLabels(form.softKeyLeft, form.softKeyRight);

            if (form.state == 3)
              form.state = 1;
            break;
          }
        }
      }
    }
    finally {
      if (crossThread) {
        pauseHolder = null;
        pauseRequested = false;
      }
    }
    return true;
  }

  /**
   * Returns true only when show() answers Dialog.YES; mainLoop calls it after requestExit.
   */
  protected boolean confirmExit()
  {
    Dialog dialog = new Dialog(3, "確認");
    dialog.setMessage("ゲームを終了します");
    return dialog.show() == Dialog.YES;
  }

  public final boolean closeTopForm() {
    return closeForm(null);
  }

  /**
   * Returns false only right after a form callback (resume, leave, enter or tick); true means a
   * frame was finished or there was nothing to do. Checks run in order: resume after finish,
   * closed forms top down, new forms bottom up, exit confirmation, request processing and ticking
   * of the top form, then idle update and drawing.
   */
  public final boolean mainLoop() throws IOException, InterruptedException {
    RalrarexBase ralrarex = RalrarexBase.getInstance();
    try
    {
      ownerThread = Thread.currentThread();

      Canvas canvas = Canvas.getInstance();
      IApplication app = IApplication.getInstance();

      if (forms.size() == 0)
      {
        return true;
      }

      if (app.isTerminating()) {
        forms.removeAllElements();
        return true;
      }
      SoundPlayer player = SoundPlayer.getInstance();
      KeyguardManager keyguardMgr = (KeyguardManager)app.getSystemService(Context.KEYGUARD_SERVICE);
      // While the keyguard is up or the app inactive, sounds are suspended and the step sleeps 100
      // ms; lacking only window focus sleeps without suspending sound.
      if ((keyguardMgr.inKeyguardRestrictedInputMode()) || (!app.isActive()))
      {
        player.suspendSounds();
        IApplication.sleep(100);
        return true;
      }
      if (!app.hasWindowFocus())
      {
        IApplication.sleep(100);
        return true;
      }
      player.resumeSounds();
      SurfaceManagerBase surfMgr = canvas.getSurfaceManager();

      if (finished) {
        FormBase rootForm = (FormBase)forms.lastElement();
        try
        {
          processingForm = rootForm;
          if (rootForm.resume())
            finished = false;
        }
        finally {
          processingForm = null;
        }
        return false;
      }

      // closed forms are dropped once they agree to leave
      for (int i = forms.size() - 1; i >= 0; i--) {
        FormBase form = (FormBase)forms.elementAt(i);
        if (form.state == 4) {
          try {
            processingForm = form;
            if ((form.leave()) && (form.state == 4))
              forms.removeElementAt(i);
          }
          finally {
            processingForm = null;
          }
          // After a leave or enter, surfaces marked lost are restored before the repaint request.
          if (surfMgr != null) {
            Vector<SurfaceBase> list = surfMgr.getSurfaces();
            for (int idx = 0; idx < list.size(); idx++) {
              SurfaceBase surf = list.elementAt(idx);
              if (surf.isLost()) {
                surf.restore();
              }
            }
          }
          canvas.requestRepaint();
          return false;
        }
      }

      // newly added forms are entered one per call
      for (int i = 0; i < forms.size(); i++) {
        FormBase form = (FormBase)forms.elementAt(i);
        if (form.state == 0) {
          app.setInputEnabled(false);
          try {
            processingForm = form;
            if ((form.enter()) && (form.state == 0))
              form.state = 1;
          }
          finally {
            app.setInputEnabled(true);
            processingForm = null;
          }

          if (surfMgr != null) {
            Vector<SurfaceBase> list = surfMgr.getSurfaces();
            for (int idx = 0; idx < list.size(); idx++) {
              SurfaceBase surf = list.elementAt(idx);
              if (surf.isLost()) {
                surf.restore();
              }
            }
          }
          canvas.requestRepaint();
          return false;
        }
      }

      // Clearing currentForm ends run()'s drawing loop; with no loopThread set, this thread calls
      // leave on that form itself, ignoring exceptions.
      if (currentForm != null)
      {
        if (loopThread == null) {
          if (currentForm != null) {
            try {
              currentForm.leave();
            }
            catch (Exception e) {
            }
          }
        }
        currentForm = null;
        if (currentForm != null) {
          try {
            currentForm.enter();
          }
          catch (Exception e) {
          }
        }
      }

      if (app.isTerminating()) {
        forms.removeAllElements();
        return true;
      }
      // A confirmed exit locks the manager and marks every form closed; their leave calls and
      // removal follow in later calls.
      if (exitRequested)
      {
        exitRequested = false;
        if (confirmExit())
        {
          locked = true;
          closeAllForms();
          return true;
        }
      }

      if (surfMgr != null) {
        surfMgr.commit();
      }
      if (surfMgr != null)
        surfMgr.update();
      if (surfMgr != null) {
        surfMgr.commit();
      }
      if (!suspended)
      {
        if (!updating) {
          updating = true;
          FormBase currentTopForm = getTopForm();
          if (ralrarex != null) {
            ralrarex.processRequests();
          }
          // A top form changed by processRequests ends the step so the next call handles the
          // changed stack.
          if (currentTopForm != getTopForm()) {
            return true;
          }
        }
        // Only the top form keeps counting frames; frameCount of every form below is reset each
        // step.
        for (int i = 0; i < forms.size() - 1; i++)
        {
          FormBase form = (FormBase)forms.elementAt(i);
          form.frameCount = 0;
        }
        FormBase form = (FormBase)forms.lastElement();
        // The top form is prepared once (1 to 2), then ticked once per call while at 2; tick
        // returning true moves it to 3, which lets the next call reach idle update and drawing.
        if (form.state == 1) {
          prepareForm();
          form.state = 2;
        }
        if (form.state == 2) {
          try {
            processingForm = form;
            if ((form.tick()) && (form.state == 2))
              form.state = 3;
          }
          finally
          {
            processingForm = null;
          }
          form.frameCount += 1;
          return false;
        }
      }
      idleUpdate();
      updating = false;
      if (surfMgr != null) {
        surfMgr.commit();
      }

      // The loop repeats only to serve a pause request; a normal pass draws once and returns true.
      while (true)
      {
        // hold here while another thread changes the form list
        if (pauseRequested) {
          pauseAcknowledged = true;
          while (pauseRequested)
            try {
              Thread.sleep(1L);
            } catch (Exception e) {
            }
          // After the pause the list is checked again, as the other thread may have added forms.
          pauseAcknowledged = false;
          try {
            Thread.yield();
            Thread.sleep(10L);
          } catch (Exception e) {
          }
          continue;
        }

        for (int i = 0; i < forms.size(); i++) {
          FormBase form = (FormBase)forms.elementAt(i);
          // A form added during the pause ends the step before drawing so it is entered first.
          if (form.state == 0) {
            return true;
          }
        }

        if (surfMgr != null) {
          surfMgr.sync();
        }
        if (!skipFrame) {
          if (surfMgr != null) {
            surfMgr.prepare();
          }

          long frameStart = System.currentTimeMillis();
          Graphics graphics = canvas.lockGraphics();
          if (graphics != null) {
            // A full redraw request becomes dirty only here, when graphics were obtained for this
            // frame.
            if (fullRedrawPending) {
              dirty = true;
              fullRedrawPending = false;
            }
            if (surfMgr != null) {
              surfMgr.drawBackground(graphics);
            }
            if (surfMgr != null) {
              surfMgr.drawBackLayer(graphics);
            }
            if (overlayForm != null) {
              drawOverlay(graphics);
            }
            if (surfMgr != null) {
              surfMgr.drawFrontLayer(graphics);
            }
            if (surfMgr != null) {
              surfMgr.drawForeground(graphics);
            }
            canvas.unlockGraphics();

            long frameEnd = System.currentTimeMillis();
            long frameWork = frameEnd - frameStart;

            if (frameWork < 100L) {
              slowFrameStreak = 0;
            }
            // A frame taking 100 ms or more counts as slow only once the time since the last
            // rebuild exceeds the limit; the third such frame rebuilds the drawing cache, collects
            // garbage, pauses and restarts the window. Example: with lastFrameTime at zero, three
            // slow frames in a row trigger the first rebuild at once.
            long stallLimit = 4000L;
            if (slowFrameStreak >= 2) {
              stallLimit = 60000L;
            }
            if (frameEnd - lastFrameTime > stallLimit)
            {
              if (frameWork < 100L) {
                slowFrameCount = 0;
              }
              else if (++slowFrameCount >= 3) {
                // rebuild the drawing cache after repeated slow frames
                try {
                  canvas.setDrawingCacheEnabled(false);
                  canvas.setDrawingCacheEnabled(true);
                  canvas.buildDrawingCache();
                  canvas.destroyDrawingCache();
                  canvas.setDrawingCacheEnabled(false);
                  System.gc();
                  Thread.sleep(50L);
                  Thread.yield();
                }
                catch (Exception e) {
                }
                lastFrameTime = frameEnd;
                slowFrameStreak += 1;
                slowFrameCount = 0;
              }
            }
          }
        }

        FormBase topForm = (FormBase)forms.lastElement();
        // The top form drops back to 1 after each frame, so the next step prepares and ticks it
        // again.
        if ((topForm.state != 0) && (topForm.state != 4))
          topForm.state = 1;
        skipFrame = false;
        if (app.isTerminating())
          forms.removeAllElements();
        if (surfMgr != null)
          surfMgr.commit();
        return true;
      }
    }
    catch (Exception e)
    {
      // Re-enables ralrarex before rethrowing, so the finally block below still runs a pending save
      // or load.
      if (ralrarex != null) {
        if (!ralrarex.enabled)
          ralrarex.enabled = true;
      }
      throw e;
    }
    catch (Error e)
    {
      if (ralrarex != null) {
        if (!ralrarex.enabled)
          ralrarex.enabled = true;
      }
      throw e;
    }
    finally
    {
      // pending save or load request, retried up to three times
      if ((ralrarex != null) && (ralrarex.enabled) && (ralrarex.accessLevel != 0)) {
        int request = ralrarex.accessLevel;
        // The level is cleared before trying; 1 saves, 2 loads and any other value stops without
        // action.
        ralrarex.accessLevel = 0;
        for (int attempt = 0; attempt < 3; attempt++) {
          try {
            if (request == 1) {
              ralrarex.save();
              break;
            }
            if (request != 2) break;
            ralrarex.load();
            break;
          }
          catch (Throwable th) {
            // after the last attempt the request stays for the next pass
            if (attempt == 2)
              ralrarex.raiseLevel(request == 2);
            // An interrupt during this sleep leaves mainLoop as InterruptedException.
            System.gc();
            Thread.sleep(500L);
          }
        }
      }
    }
  }

  /**
   * Makes the next drawForms paint every open form rather than only the top one.
   */
  public final void requestRedraw()
  {
    dirty = true;
  }

  public final void forceRedraw() {
    dirty = true;
  }

  public final int getFormCount() {
    return forms.size();
  }

  public final FormBase getTopForm() {
    return forms.size() == 0 ? null : (FormBase)forms.lastElement();
  }

  /**
   * Only marks forms closed, without any pause handshake; leave and removal happen in later
   * mainLoop calls.
   */
  public final boolean closeAllForms() {
    for (int i = 0; i < forms.size(); i++) {
      FormBase form = (FormBase)forms.elementAt(i);

      form.state = 4;
    }
    return true;
  }

  /**
   * Inside a form callback this is the form being called, which may lie below the top; otherwise
   * the top form, or null when empty.
   */
  public final FormBase getCurrentForm() {
    return processingForm == null ? getTopForm() : processingForm;
  }

  public final void requestExit() {
    exitRequested = true;
  }

  public final boolean isExitRequested() {
    return exitRequested;
  }

  public final boolean isSuspended() {
    return suspended;
  }

  /**
   * Deferred: dirty is set only when the next frame obtains graphics.
   */
  public final void requestFullRedraw()
  {
    fullRedrawPending = true;
  }

  /**
   * Repaints currentForm and the overlay about every 50 ms on the calling thread until currentForm
   * becomes null, swallowing exceptions per frame, then calls leave on the starting form and
   * clears loopThread.
   */
  @Override
  public void run() {
    FormBase startForm = currentForm;
    while (currentForm != null) {
      try {
        Canvas canvas = Canvas.getInstance();
        Graphics graphics = canvas.lockGraphics();
        currentForm.draw(graphics);
        if (overlayForm != null) {
          drawOverlay(graphics);
        }
        canvas.unlockGraphics();
        Thread.sleep(50L);
      } catch (Exception e) {
      }
    }
    if (startForm != null) {
      try {
        startForm.leave();
      } catch (Exception e) {
      }
    }
    loopThread = null;
  }
}
