/*
 * Game-side install bonus manager, created as the shared singleton. It sets the common mode,
 * reward name and payout limit, and supplies its own threshold table. On each granted bonus it
 * shows a bonus form and credits tickets, then leaves the bookkeeping to InstallManager.
 */
package system.install;

import ext.util.ExInt;

import form.SubForm;

import ralrarex.android.util.Language;

import system.install.ui.BonusItem;
import system.install.ui.InstallManager;

public class MyInstall extends InstallManager {
	
	private MyInstall() {
		mode = 0;
		rewardName = "ﾁｹｯﾄ";
		bonusLimit = new ExInt( 1 * 100 );
	}
	
	public static MyInstall getMyInstall() {
		if ( instance == null ) {
			instance = new MyInstall();
		}
		return (MyInstall) instance;
	}

	// applies the given Item and shows its form.
	@Override
	public final boolean applyBonus( BonusItem item ) {
		// The form shows the capped amount; e.g. amount 250 with limit 100 shows 100.
		// super.applyBonus then caps the item itself and calls this class's commitBonus, so the
		// tickets credited match the form.
		formManager.addForm( SubForm.createBonusForm( Math.min( item.getAmount(), bonusLimit.getInt() ) ) );
		return super.applyBonus( item );
    }
    
    // Threshold pairs sent with the bonus request.
    @Override
    protected final int[][] getThresholds() { 
        return Language.isJapanese() ? new int[][]{ { 0, 1 * 100 }, { 100, 40 } } 
			: new int[][]{ { 0, 10 * 100 }, { 100, 6 * 100 } };
    }
	
	@Override
	public final void commitBonus( BonusItem item ) {
		appData.addTickets( item.getAmount() );
		super.commitBonus( item );
	}

    @Override
    public final void initialize() {
        super.initialize();
    } 
}
