package main;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import ralrarex.android.ui.IApplication;

/**
 * The program's set-up without its game loop: an IApplication and AppData.init() as
 * MainActivity's game thread runs it, so a test draws and plays alone.
 */
public final class Boot {

    /** MainActivity without the game thread it starts. */
    public static class App extends IApplication {
    }

    private Boot() {
    }

    public static ActivityController<App> start() {
        // Robolectric's MediaPlayer decodes nothing: each sound is taken as 50 ms long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(50, 0));
        ActivityController<App> app = Robolectric.buildActivity(App.class).setup().windowFocusChanged(true);
        AppData.init();
        return app;
    }
}
