/*
 * Launches an external activity for the install bonus and turns its activity result into one
 * callback. launch builds an explicit intent carrying the encoded query, records the request code
 * and listener, and starts the activity for result. handleResult later matches that request code,
 * sorts the outcome into an IbResult code and, on success, parses the returned data into a
 * BonusItem. Each path notifies the listener at most once, and passes an item only on success.
 * Failures to start the activity go through the same listener.
 */
package system.install.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.List;

import ralrarex.android.system.RalrarexClub;
import ralrarex.android.util.SecureString;

public class IbHelper {
	// intent names
    public static final SecureString ACTION_INSTALL_BONUS = new SecureString("net.pelratra.android.INSTALL_BONUS");

    // Response ID is returned as a response code by the Activity.
    public static final SecureString EXTRA_RESPONSE = new SecureString("net.pelratra.android.Response");

    // Extras sent with the install bonus request: data version and data.
    public static final SecureString EXTRA_DATA_VERSION = new SecureString("net.pelratra.android.InstallBonusDataVersion");
    public static final SecureString EXTRA_DATA = new SecureString("net.pelratra.android.InstallBonusData");


    // Install bonus flow result codes (local constants).
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = -3;
    public static final int RESULT_ERROR = -4;
    public static final int RESULT_EXCEPTION = -5;

    /**
     * These complete the negative codes used in IbResult. Their values overlap Android's Activity
     * result values (-1 is Activity.RESULT_OK), so never compare an IbResult response with a
     * resultCode.
     */
    public static final int RESULT_BAD_RESPONSE = -1;
    public static final int RESULT_ILLEGAL_STATE = -2;

    // Activity request codes for Install Bonus.
    private static final int RALRAREX_BONUS_REQUEST_CODE_BASE  = 11000;

    /**
     * Request code of the last launch; handleResult ignores results carrying any other code. It
     * stays 0 until launch runs.
     */
    private int requestCode;

    // Debugging
    private boolean logEnabled = false;
    private String tag = "IbHelper";

    private void logDebug( final String msg ) {
        if ( this.logEnabled ) {
            Log.d( this.tag, msg );
        }
    }

    private void logError( final String msg ) {
        if ( this.logEnabled ) {
            Log.e( this.tag, "Install bonus error: " + msg );
        }
    }

    /**
     * Logging already starts off and this keeps it off, so logDebug, logError and the stack traces
     * stay silent.
     */
    public final void disableLogging() {
        this.logEnabled = false;
    }

    /**
     * Receives the outcome of the current launch. handleResult reads this stored listener, while
     * the catch paths in launch use the argument directly.
     */
    private OnIbBonusFinishedListener listener;

    // Starts the activity for the bonus flow.
    public final void launch( Activity act, SecureString bonusQuery, OnIbBonusFinishedListener listener ) {
    
        try {
            // The action plus an explicit class name target one activity, whose package and class
            // names come from constants. The extras carry data version 100 and the encoded query
            // text.
            final Intent intent = new Intent(ACTION_INSTALL_BONUS.getText());
            intent.setClassName( RalrarexClub.PACKAGE_NAME.getText(), RalrarexClub.ACTIVITY_NAME.getText() );
            
            intent.putExtra( EXTRA_DATA_VERSION.getText(), 100 );
            intent.putExtra( EXTRA_DATA.getText(), bonusQuery.getText() );

            logDebug( "Launching ralrarex bonus intent for install bonus. Request code: " + IbHelper.RALRAREX_BONUS_REQUEST_CODE_BASE );
            // Stored before the activity starts, so the later result is matched against this code
            // and listener.
            this.requestCode = IbHelper.RALRAREX_BONUS_REQUEST_CODE_BASE;
            this.listener = listener;

            // check for existence of Kairobonus activity.
            List<ResolveInfo> activities = act.getPackageManager().queryIntentActivities( intent, 0);
            // An empty query means nothing can handle the intent. Throwing routes it into the
            // catch below, which reports RESULT_ILLEGAL_STATE instead of a generic exception.
            if ( activities.isEmpty() ) {
                throw new ActivityNotFoundException();
            } else {
                act.startActivityForResult( intent, IbHelper.RALRAREX_BONUS_REQUEST_CODE_BASE );
            }
        } catch ( ActivityNotFoundException e ) {
            // we couldn't find kairobonus
            logError( "ActivityNotFoundException while launching ralrarex bonus flow for install bonus" );
            // InstallManager.runInstallBonus checks for this code to show its notice form.
            final IbResult errorResult = new IbResult( IbHelper.RESULT_ILLEGAL_STATE, "Activity not found exception while starting bonus flow" );
            if ( listener !=null ) {
                listener.onBonusFinished( errorResult, null );
            }
            
        } catch ( Exception e ) {
            logError( "Exception while launching ralrarex bonus flow for install bonus" );
            if ( this.logEnabled ) {
                e.printStackTrace();
            }
            // Any other failure while building or starting the intent maps to RESULT_EXCEPTION,
            // with no item.
            final IbResult errorResult = new IbResult( IbHelper.RESULT_EXCEPTION, "Exception while starting bonus flow" );
            if ( listener != null ) {
                listener.onBonusFinished( errorResult, null );
            }
        }
        
    }

    // Handles activity result to extract install bonus information
    public final boolean handleResult( int requestCode, int resultCode, Intent data ) {
        // check result is required.
        if ( requestCode != this.requestCode ) {
            // false tells the caller the result is not an install bonus, and
            // InstallManager.onActivityResult passes that through. Every other path returns true.
            return false;
        }

        // check data is present.
        // Should get result code and install bonus data back.
        if ( data == null ) {
            logError( "Received data is null." );
            final IbResult errorResult = new IbResult( IbHelper.RESULT_BAD_RESPONSE, "Received data is null." );
            if ( this.listener != null ) {
                this.listener.onBonusFinished( errorResult, null );
            }
            return true; // Handled.
        }

        // Get response code and record data.
        final int response = data.getIntExtra(IbHelper.EXTRA_RESPONSE.getText(), 0);
        final String installBonusData = data.getStringExtra(IbHelper.EXTRA_DATA.getText());


        //  Check for success.
        if ( resultCode == Activity.RESULT_OK && response == IbHelper.RESULT_OK ) {
            logDebug( "Successful resultcode from kairobonus activity." );
            logDebug( "Install bonus data: " + installBonusData );
            logDebug( "Extras: " + data.getExtras() );
            // Success still needs the data extra; without it the outcome is RESULT_EXCEPTION
            // rather than success.
            if ( installBonusData == null ) {
                logError( "BUG: either install bonus data is null." );
                logDebug( "Extras: " + data.getExtras() );
                final IbResult errorResult = new IbResult( IbHelper.RESULT_EXCEPTION, "RalrarexBonus returned null install bonus data" );
                if (this.listener != null) {
                    this.listener.onBonusFinished( errorResult, null );
                }
                return true; // Handled.
            }
            
            BonusItem item = null;
            try {
                // Parse failures from BonusItem's decoding become RESULT_BAD_RESPONSE with no
                // item.
                item = new BonusItem( installBonusData );
            } catch ( Exception e ) {
                logError( "Failed to read install bonus data." );
                if ( this.logEnabled ) {
                    e.printStackTrace();
                }
                final IbResult errorResult = new IbResult( IbHelper.RESULT_BAD_RESPONSE, "Failed to read install bonus data." );
                if ( this.listener != null ) {
                    this.listener.onBonusFinished( errorResult, null );
                }
                return true; // Handled.
            }
            
            // Got it.
            if ( this.listener != null ) {
                // The only path that hands the listener an item.
                this.listener.onBonusFinished( new IbResult( IbHelper.RESULT_OK, "Success" ), item );
            }
            
        } else if ( resultCode == Activity.RESULT_OK ) {
            logDebug( "Result code was OK but ralrarex club response was not OK: " + response );
            if ( this.listener != null ) {
                // The other app's nonzero response is passed on as the IbResult code. For example,
                // response 7 arrives as code 7, not as one of the constants here.
                final IbResult errorResult = new IbResult( response, "Problem install bonus." );
                this.listener.onBonusFinished( errorResult, null );
            }
            
        } else if ( resultCode == Activity.RESULT_CANCELED ) {
            logDebug( "Install bonus canceled - Response: " + response );
            // Canceled maps to RESULT_USER_CANCELED, whatever the response extra holds.
            final IbResult errorResult = new IbResult(IbHelper.RESULT_USER_CANCELED, "User canceled.");
            if (this.listener != null) {
                this.listener.onBonusFinished( errorResult, null );
            }
            
        } else {
            logError( "Install bonus failed. Result code: " + Integer.toString( resultCode ) + ". Response: " + response );
            // Any other result code, such as a custom value from the activity, maps to
            // RESULT_ERROR.
            final IbResult errorResult = new IbResult( RESULT_ERROR, "Unknown install bonus response." );
            if ( this.listener != null ) {
                this.listener.onBonusFinished( errorResult, null ); 
            }

        }

        return true; // Handled. Call back gotten and listener notified.
    }

    // Callback interface on initial bonus retrieval completion.
    public static interface OnIbBonusFinishedListener {
        // Called to notify that an install bonus has finished processing.
        public abstract void onBonusFinished( IbResult result, BonusItem item );
    }
}
