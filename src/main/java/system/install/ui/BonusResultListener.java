package system.install.ui;

// Hands the install bonus result to the manager waiting for it.
public class BonusResultListener implements IbHelper.OnIbBonusFinishedListener {
    private final InstallManager manager;

    public BonusResultListener( InstallManager manager ) {
        this.manager = manager;
    }

    @Override
    public void onBonusFinished( IbResult result, BonusItem item ) {
        // The bonus first: the manager stops waiting as soon as the result is set.
        this.manager.pendingBonus = item;
        this.manager.result = result;
    }
}
