package system;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import ralrarex.android.io.Storage;
import ralrarex.android.system.RalrarexBase;
import ralrarex.android.util.SecureInt;
import ralrarex.android.util.StreamUtil;

import form.FormManager;
import main.AppData;
import system.billing.ui.BillingManager;
import system.form.FriendForm;
import system.friend.ui.FriendData;
import system.install.ui.InstallManager;

/**
 * The game's service session. save() keeps two files in Storage: the service block (serialize),
 * which the start hands to start(), and the game file, which load() reads back: its blocks, each
 * an int length (-1 = none) and the bytes, in this order: the flags block (serializeFlags), the
 * FriendData block, the InstallManager block (saveState), the BillingManager blocks (its state and
 * its tasks; the manager is set up before the start's load()), then the tickets held (an int); a
 * block missing from an older file is read as none. The game file is written only once load() has read
 * it, so the saves start() makes cannot overwrite it.
 */
public class KairoService extends RalrarexBase {

    public static final String SERVICE_FILE = "service.dat";
    public static final String GAME_FILE = "game.dat";

    private boolean loaded;

    public static KairoService getInstance() {
        if (instance == null) {
            instance = new KairoService();
        }
        return (KairoService)instance;
    }

    private KairoService() {
    }

    @Override
    public synchronized void save() {
        Storage.save(SERVICE_FILE, serialize());
        if (!loaded) {
            return;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            StreamUtil.writeByteArray(out, serializeFlags(), true);
            StreamUtil.writeByteArray(out, FriendData.getInstance().save(), true);
            InstallManager install = InstallManager.getInstance();
            StreamUtil.writeByteArray(out, install == null ? null : install.saveState(), true);
            BillingManager billing = BillingManager.getInstance();
            StreamUtil.writeByteArray(out, billing == null ? null : billing.saveState(), true);
            StreamUtil.writeByteArray(out, billing == null ? null : billing.saveTasks(), true);
            StreamUtil.writeInt(out, AppData.getInstance().tickets.get());
            Storage.save(GAME_FILE, out.toByteArray());
        } catch (IOException e) {
        }
    }

    /**
     * Reads the game file once, at the start. After that the game in memory is the newest, so a
     * later load() (the access level raised after a usable task or an install bonus) writes it out
     * instead of reading the file back over it.
     */
    @Override
    public synchronized void load() throws IOException {
        if (loaded) {
            save();
            return;
        }
        try {
            byte[] data = Storage.load(GAME_FILE);
            ByteArrayInputStream in = new ByteArrayInputStream(data == null ? new byte[0] : data);
            restore(in.available() > 0 ? StreamUtil.readByteArray(in) : null);
            FriendData.getInstance().load(in.available() > 0 ? StreamUtil.readByteArray(in) : null);
            byte[] install = in.available() > 0 ? StreamUtil.readByteArray(in) : null;
            if (install != null && InstallManager.getInstance() != null) {
                InstallManager.getInstance().load(install);
            }
            byte[] billingState = in.available() > 0 ? StreamUtil.readByteArray(in) : null;
            byte[] billingTasks = in.available() > 0 ? StreamUtil.readByteArray(in) : null;
            BillingManager billing = BillingManager.getInstance();
            if (billing != null && billingState != null) {
                billing.restoreState(billingState);
            }
            if (billing != null && billingTasks != null) {
                billing.restoreTasks(billingTasks);
            }
            if (in.available() >= 4) {
                AppData.getInstance().tickets = new SecureInt(StreamUtil.readInt(in));
            }
        } finally {
            loaded = true;
        }
    }

    /**
     * Each frame: counts the play time and, over the root form, opens the friend bonus that is
     * due (play time of friends, then new friends) unless it was put off.
     */
    @Override
    public void processRequests() {
        FormManager.update();
        FriendData friends = FriendData.getInstance();
        FormManager forms = FormManager.getInstance();
        if (forms.getTopForm() == AppData.getInstance().rootForm) {
            if (friends.getRate() > 0 && !friends.playBonusDeclined) {
                forms.addForm(new FriendForm(12));
            }
            else if (friends.friendRecords.size() > 0 && !friends.friendBonusDeclined) {
                forms.addForm(new FriendForm(14));
            }
        }
    }
}
