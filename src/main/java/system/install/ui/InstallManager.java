/*
 * Holds install bonus state and runs the blocking flow that asks an external activity for a bonus.
 * A subclass creates the static singleton and sets the shared statics. initialize must run first,
 * and load may then restore kind, peak value, stage and per-slot entries. runInstallBonus encodes
 * that state into a request, launches it through IbHelper, polls until a result is set, then
 * applies and commits the bonus and saves. saveState writes the same fields back in the layout
 * load reads.
 */
package system.install.ui;

import android.content.Intent;

import ext.util.ExByte;
import ext.util.ExInt;
import ext.util.ExLong;
import ext.util.IntentUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import ralrarex.android.form.FormManager;
import ralrarex.android.system.RalrarexBase;
import ralrarex.android.system.RalrarexClub;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.SecureProperty;
import ralrarex.android.util.SecureString;
import ralrarex.android.util.StreamUtil;

import main.AppData;

import system.KairoService;
import system.form.InstallForm;

public abstract class InstallManager {
	// defers creation to subclass, and provides defaults.
    
	protected static InstallManager instance = null;

    /**
     * These are set by initialize, not the constructor, so formManager and appData are null until
     * it runs.
     */
    protected static IApplication application;
    protected static FormManager formManager;
    protected static AppData appData;
    protected static int mode = 0;
    public static String rewardName = "ﾎﾞｰﾅｽ";
    protected static ExInt bonusLimit = new ExInt( 1 * 100 );
    
    // internal use only.
    public static final SecureProperty[] emptyProps = new SecureProperty[0];
    public static final int[] zeroInts = new int[]{ 0 };
    public static final long[] emptyLongs = new long[0];
    public static final String[] emptyStrings = new String[0];
    /**
     * One empty row, so property.byteArrays[0] exists. saveState stores the serialized state
     * there, and load treats an empty row as no saved state.
     */
    public static final byte[][] emptyByteRows = new byte[1][ 0 ];
    
    protected InstallManager() {}
    
    public static InstallManager getInstance() {
    	return instance;
    }
    
    public static void reset() {
    }
    
    public static void release() {
    }
    
    /**
     * Always returns a zero-length array. Its lasting effect is adding the 1024*1024*2 flag to
     * KairoService, skipping the add when the flag is already present.
     */
    public static byte[] allocateBuffer() throws IOException {
    	ByteArrayOutputStream dummy = null;
    	try {
			dummy = new ByteArrayOutputStream();
			final KairoService service = KairoService.getInstance();
			if ( !service.hasFlag( 1024 * 1024 * 2) ) {
				service.addFlags( 1024 * 1024 * 2 );
			}
			return dummy.toByteArray();
		} finally {
			if ( dummy != null ) {
				dummy.close();
			}
		}    	
    }
    
    // install bonus stuff, at protected level.
    
    protected ExByte kind;
    protected ExLong peakValue;

    private IbHelper ibHelper;
    
    /**
     * volatile so that a write from another thread ends the polling loop in awaitResult; null
     * means no outcome yet.
     */
    volatile IbResult result;
    /**
     * The bonus waiting to be committed. commitBonus only updates state for this exact object,
     * then clears it.
     */
    BonusItem pendingBonus;
    /**
     * initialize sets -1; commitBonus moves -1 to 0 and leaves other values alone.
     */
    private ExInt stage;
    /**
     * One BonusEntry per slot, holding the latest total seen for it. Insertion order is kept in
     * both the saved and the sent bytes.
     */
    private Vector<BonusEntry> entries;
    // fetches a running install bonus Helper, which can then be used to try get an install bonus.
    private IbHelper getIbHelper() {
        // Create the helper lazily, clearing any previous result.
        if ( this.ibHelper == null ) {
        	// Cleared only when the helper is first created; later calls keep any existing result.
        	result = null;
            this.ibHelper = new IbHelper();
            // For Debugging - suppress logMessages.
            this.ibHelper.disableLogging();
        }
        return this.ibHelper;
    }
    
    
    // The property list holds the saved install bonus state as a serialized byte array.
    protected SecureProperty property = new SecureProperty( emptyProps, zeroInts, emptyLongs, emptyStrings, emptyByteRows );
    
    public final void load( byte[] buffer ) throws IOException {
    	// Replacing property first drops any previously loaded values before buffer is parsed.
    	property = new SecureProperty( emptyProps, zeroInts, emptyLongs, emptyStrings, emptyByteRows );
    	property.load( buffer );
    	
    	// No saved state: kind, peakValue, stage and entries keep what initialize set, so
    	// initialize must come first when the data is empty.
    	if ( property.byteArrays[ 0 ] == null || property.byteArrays[ 0 ].length == 0 ) {
    		return;
    	}
    	
    	final ByteArrayInputStream in = new ByteArrayInputStream( property.byteArrays[ 0 ] );
    	if ( in.available() > 0 ) {
    		// Read order (byte, long, int, then entries) mirrors saveState. Changing one side
    		// without the other misreads every later field.
    		this.kind = new ExByte( StreamUtil.readByte( in ) );
    		this.peakValue = new ExLong( StreamUtil.readLong( in ) );
    		this.stage = new ExInt( StreamUtil.readInt( in ) );
    		this.readEntries( in );
    	}
    	in.close();
    }
    
    public final boolean onActivityResult( int requestCode, int resultCode, Intent data) {
        try {
            // pass the result to the install bonus Helper, which will tell us if the activity result was for
            // an install bonus or not.
            return this.getIbHelper().handleResult( requestCode, resultCode, data);
        } catch ( Exception e ) {
        	return false;
        }
    }   
    
    // applies the given Item.
    public boolean applyBonus( BonusItem item ) {
    	// By default, the amount is capped at bonusLimit.
    	if ( item.getAmount() > bonusLimit.getInt() ) {
    		item.capAmount( bonusLimit.getInt() );
    	}
    	this.commitBonus( item );
    	return true;
    }
    
    // Threshold pairs sent with the bonus request.
    protected int[][] getThresholds() {
        return new int[][]{ { 0 * 1, 1 * 100 }, { 100, 3 * 100 } }; 
    }
   
    
    public void commitBonus( BonusItem item ) {
    	// State changes only when item is the very object in pendingBonus: BonusItem defines no
    	// equals, so equals compares identity. raiseLevel runs on every call regardless.
    	if ( this.pendingBonus != null && item != null ) {
    		// are we the same bonus?
    		if ( item.equals( this.pendingBonus ) ) {
    			// update peak value
    			if ( this.pendingBonus.getTotal() > this.peakValue.getLong() ) {
    				// Peak keeps the largest total seen; e.g. peak 80 with total 50 stays 80.
    				this.peakValue.setLong( this.pendingBonus.getTotal() );
    			}
    			// Set stage to zero.
    			if ( this.stage.getInt() == -1 ) {
    				 this.stage.setInt( 0 );
    			}
    			// Update entries. Find slot.
    			int slot = this.pendingBonus.getSlot();
    			BonusEntry entry = null;
    			// entry is reset to null after each mismatch, so it is non-null after the loop
    			// only when a slot matched.
    			for ( int i = 0; i < this.entries.size(); i++ ) {
    				entry = this.entries.elementAt( i );
    				if ( entry.index.getInt() == slot ) {
    					break;
    				}
    				entry = null;
    			}
    			// If we found nothing, create new.
    			if ( entry == null ) {
    				// A new slot is appended, while a known slot has its amount replaced, not
    				// added to. For example, slot 2 holding 50 with total 80 ends at 80.
    				entry = new BonusEntry( this.pendingBonus.getSlot(), this.pendingBonus.getTotal() );
    				this.entries.add( entry );
    			} else {
    				// if found, update.
    				entry.amount.setLong( this.pendingBonus.getTotal() );
    			}
    			// cleanup
    			this.pendingBonus = null;
    		}
    	}
    	RalrarexBase.getInstance().raiseLevel( true );	
    }
   
    
    /**
     * Resets per-instance state and binds the shared statics. kind starts at 1, peakValue is a
     * no-argument ExLong, stage is -1 and there are no entries.
     */
    public void initialize() {
    	// initializes defaults.
    	
    	application = IApplication.getInstance();
        formManager = application.getFormManager();
        appData = AppData.getInstance();
        
        this.kind = new ExByte( (byte) 1 );
        this.peakValue = new ExLong();
        this.result = null;
        this.pendingBonus = null;
        this.stage = new ExInt( -1 );
        this.entries = new Vector<BonusEntry>();
    } 
      
    /**
     * Blocks the calling thread: for one second when the form shows, then in awaitResult until
     * result is set. It must therefore run on a thread other than the one that delivers the
     * result.
     */
    public final boolean runInstallBonus() throws IOException, InterruptedException {
        final RalrarexBase base = RalrarexBase.getInstance();
        final IbHelper helper = this.getIbHelper();            
        
        try {
            base.setEnabled( false );

            // Show the install form briefly when Ralrarex Club is available.
            if ( RalrarexClub.isInstalled() ) {
                formManager.addForm( new InstallForm( 2 ) );
                formManager.forceRedraw();
                Thread.sleep( 1000 );
                InstallForm.waiting = true;
                formManager.closeTopForm();
            }
            
            // Cleared before launch so that awaitResult waits for this run's outcome, not a
            // previous one.
            this.result = null;
            this.pendingBonus = null;
            final KairoService service = KairoService.getInstance();
            
            // write out data/stats, prepare to launch.
            ByteArrayOutputStream bonusBuffer = new ByteArrayOutputStream();
            // Field order is the request's byte layout: leading int 0x5b, package name,
            // thresholds, reward name, kind, peak, mode, session byte (0 when a session is active,
            // else 1), stage, limit, then entries.
            StreamUtil.writeInt( bonusBuffer, 0x5b );
            StreamUtil.writeString( bonusBuffer, application.getPackageName() );
            StreamUtil.writeIntTable( bonusBuffer, this.getThresholds() );
            StreamUtil.writeString( bonusBuffer, rewardName );
			StreamUtil.writeByte( bonusBuffer, this.kind.getByte() );
			StreamUtil.writeLong( bonusBuffer, this.peakValue.getLong() );
			StreamUtil.writeInt( bonusBuffer, mode );
			StreamUtil.writeByte( bonusBuffer, (byte)( service.isSessionActive() ?  0 : 1 ) );
			StreamUtil.writeInt( bonusBuffer, this.stage.getInt() );
			StreamUtil.writeInt( bonusBuffer, bonusLimit.getInt() );
			this.writeEntries( bonusBuffer );

            // The encoded bytes travel as the EXTRA_DATA string of IbHelper's intent.
            final SecureString bonusQuery = IntentUtil.encode( bonusBuffer.toByteArray() );
            
            // launch bonus flow.
            helper.launch( IApplication.getInstance(), bonusQuery, new BonusResultListener( this ) );
            
            // wait for it.
            try {
            	this.awaitResult();
            } catch ( IOException e ) {
                // Is this an illegal state? kairobonus is missing.
                if ( this.result != null && this.result.getResponse() == IbHelper.RESULT_ILLEGAL_STATE ) {
                    // RESULT_ILLEGAL_STATE means launch found no activity, so a notice form is
                    // queued before the exception is handled.
                    formManager.addForm( new InstallForm( 1 ) );
                }
                // no pending bonus?
                if ( this.pendingBonus == null ) {
                    // Without a pending bonus the failure propagates to the caller, and finally
                    // still saves.
                    throw e;
                }
                // otherwise a bonus arrived; it is applied below.
            }

            // we got a bonus, so we apply it.
            this.applyBonus( this.pendingBonus );
        } finally {
            // save instantly
            base.save(); 
            
            // Reached on both normal and exceptional exits once save returns.
            base.setEnabled( true );
        }

        return true;
    }
    
    public final byte[] saveState() throws IOException {
        final KairoService service = KairoService.getInstance();
        // Adds flag 1 to KairoService when it is absent.
        if ( !service.hasFlag( 1 ) ) {
            service.addFlags( 1 );
        }

        ByteArrayOutputStream out = null;
        try {
			 out = new ByteArrayOutputStream();

			 StreamUtil.writeByte( out, this.kind.getByte() );
			 StreamUtil.writeLong( out, this.peakValue.getLong() );
			 StreamUtil.writeInt( out, this.stage.getInt() );
			 this.writeEntries( out );
			 this.property.byteArrays[ 0 ] = out.toByteArray();
			 out.close();
		} finally {
			if ( out != null ) {
				out.close();
			}
		}

        return this.property.toByteArray(); // Returns saved data
    }
    
    private void writeEntries( OutputStream out ) throws IOException {
    	// Each entry takes 12 bytes after the 2-byte count. The count must fit in a short (at most
    	// 32767) for readEntries to read it back.
    	StreamUtil.writeShort( out , (short) this.entries.size() ); // two bytes for the counter
    	for ( int i = 0; i < this.entries.size(); i++ ) {
    		BonusEntry entry = this.entries.elementAt( i );
    		StreamUtil.writeInt( out, entry.index.getInt() );
    		StreamUtil.writeLong( out, entry.amount.getLong() );
    	}
    }
    
    private void readEntries( InputStream in ) throws IOException { 
    	// Replaces the list rather than appending, so loading twice does not duplicate entries.
    	this.entries = new Vector<BonusEntry>();
        short len = StreamUtil.readShort( in );
        for ( int i = 0; i < len; i++ ) {
        	BonusEntry entry = new BonusEntry();
        	entry.index = new ExInt( StreamUtil.readInt( in ) );
        	entry.amount = new ExLong( StreamUtil.readLong( in ) );
        	this.entries.add( entry );	
        }
    }
    
    private void awaitResult() throws IOException {
    	// Ends only when result becomes non-null; an interrupted sleep is ignored and the loop
    	// goes on.
    	while ( this.result == null ) {
			try {
				// 10 ms.
				Thread.sleep( 10 );
				Thread.yield();
			} catch ( Exception e ) {}
    	}

    	if ( !this.result.isSuccess() ) {
    		// A failure reaches runInstallBonus as an IOException whose message is the response
    		// code, a comma, then the message.
    		throw new IOException( this.result.getResponse() + "," + this.result.getMessage() );
    	}
    }
    
    final class BonusEntry {
    	private ExInt index;
    	private ExLong amount;
    	
    	private BonusEntry() {
    		this( 0, 0 );
    	}
    	private BonusEntry( int index, long amount ) {
    		this.index = new ExInt( index );
    		this.amount = new ExLong( amount );
    	}
    }
}
