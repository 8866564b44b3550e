package main;

import android.os.Bundle;
import android.util.Log;

import form.FormManager;
import net.pelratra.android.okashi_en.R;
import ralrarex.android.io.Storage;
import ralrarex.android.ui.IApplication;
import surface.GameView;
import system.KairoService;

/**
 * The program's start: the launcher Activity. Its game thread starts the service with the
 * server set in the resources, builds the game data and surfaces, puts the root and title forms
 * on the stack and runs the form loop until the app ends.
 */
public class MainActivity extends IApplication implements Runnable {

    /** Time of one frame, in ms. */
    private static final int FRAME = 33;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        formManager = FormManager.getInstance();
        new Thread(this, "game").start();
    }

    public void run() {
        try {
            KairoService service = KairoService.getInstance();
            String host = getString(R.string.server_host);
            service.start(host, host, Storage.load(KairoService.SERVICE_FILE), 0);
            service.load();
            AppData.init();
            AppData appData = AppData.getInstance();
            view.getSurfaceManager().addSurface(GameView.getInstance());
            formManager.addForm(appData.rootForm);
            formManager.addForm(appData.titleForm);
        } catch (Exception e) {
            Log.e("game", "start failed", e);
            exit();
            return;
        }
        while (!isTerminating()) {
            long frameStart = System.currentTimeMillis();
            try {
                if (formManager.mainLoop()) {
                    long rest = FRAME - (System.currentTimeMillis() - frameStart);
                    if (rest > 0) {
                        sleep((int)rest);
                    }
                }
            } catch (Exception e) {
                Log.e("game", "frame failed", e);
            }
        }
    }
}
