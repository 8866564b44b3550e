package system;

import java.io.IOException;

import ralrarex.android.io.Storage;
import ralrarex.android.system.RalrarexBase;

/**
 * The game's service session. The service block (serialize) and the game block (serializeFlags)
 * are kept in Storage; the start hands the service block to start() and load() restores the game
 * block.
 */
public class KairoService extends RalrarexBase {

    public static final String SERVICE_FILE = "service.dat";
    public static final String GAME_FILE = "game.dat";

    public static KairoService getInstance() {
        if (instance == null) {
            instance = new KairoService();
        }
        return (KairoService)instance;
    }

    private KairoService() {
    }

    @Override
    public void save() {
        Storage.save(SERVICE_FILE, serialize());
        try {
            Storage.save(GAME_FILE, serializeFlags());
        } catch (IOException e) {
        }
    }

    @Override
    public void load() throws IOException {
        restore(Storage.load(GAME_FILE));
    }
}
