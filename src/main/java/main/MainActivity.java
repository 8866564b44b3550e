package main;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import form.FormManager;
import net.pelratra.android.okashi_en.R;
import ralrarex.android.ad.AdMobView;
import ralrarex.android.io.Storage;
import ralrarex.android.ui.IApplication;
import surface.GameView;
import system.KairoService;
import system.billing.MyBilling;
import system.billing.ui.BillingManager;
import system.friend.MyFriend;
import system.friend.ui.FriendData;
import system.install.MyInstall;
import system.surface.GameBanner;

/**
 * The program's start: the launcher Activity. Its game thread starts the service with the
 * server set in the resources, builds the game data and surfaces, puts the root and title forms
 * on the stack and runs the form loop until the app ends.
 */
public class MainActivity extends IApplication implements Runnable {

    /** Time of one frame, in ms. */
    private static final int FRAME = 33;
    /** The game thread of the last Activity; a new one waits for it to end. */
    private static Thread gameThread;
    private Thread previousThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        formManager = FormManager.getInstance();
        addContentView(new AdMobView(this), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AdMobView.getDefaultHeight(), Gravity.BOTTOM));
        previousThread = gameThread;
        gameThread = new Thread(this, "game");
        gameThread.start();
    }

    public void run() {
        try {
            if (previousThread != null) {
                previousThread.join();
            }
            // The loop belongs to the thread that last ran mainLoop; one pass makes it this one,
            // so changes to the form list from here need no pause handshake.
            formManager.mainLoop();
            KairoService service = KairoService.getInstance();
            String host = getString(R.string.server_host);
            service.start(host, host, Storage.load(KairoService.SERVICE_FILE), 0);
            MyFriend.prepare();
            MyFriend.getInstance();
            MyInstall.getMyInstall().initialize();
            // the billing items exist before load() restores their block
            MyBilling.getInstance().setupItems();
            service.load();
            try {
                service.ensureReady();
                // the friend shops and the friend bonuses over the root form read the friend list
                MyFriend.getInstance().syncFriends();
            } catch (Exception e) {
                Log.w("game", "no server session", e);
            }
            AppData appData = AppData.getInstance();
            view.getSurfaceManager().addSurface(GameView.getInstance());
            // The banner takes the ad's band at the bottom of the screen.
            GameBanner banner = GameBanner.getInstance();
            int bannerHeight = AdMobView.getDefaultHeight() * 100 / getScalePercent();
            banner.setBounds(0, getHeight() - bannerHeight, getWidth(), bannerHeight);
            view.getSurfaceManager().addSurface(banner);
            // Forms left by an earlier Activity of this process are closed.
            formManager.removeForm(appData.rootForm);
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MyInstall.getMyInstall().onActivityResult(requestCode, resultCode, data);
        BillingManager.getInstance().handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (FriendData.getInstance() != null) {
            FriendData.getInstance().onResume();
        }
    }

    @Override
    protected void onPause() {
        if (FriendData.getInstance() != null) {
            FriendData.getInstance().onPause();
        }
        super.onPause();
    }
}
