package surface;

import ralrarex.android.surface.SurfaceBase;

/**
 * The surface of the touch effects. The game's files only take its instance (GameBanner keeps
 * it); none shows an effect, so it draws nothing.
 */
public class TouchEffectManager extends SurfaceBase {

    private static TouchEffectManager instance;

    public static TouchEffectManager getInstance() {
        if (instance == null) {
            instance = new TouchEffectManager();
        }
        return instance;
    }

    private TouchEffectManager() {
    }
}
