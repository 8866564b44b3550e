/*
 * Keeps the app's record of in-app items bought through an IabHelper and turns ownership changes
 * into deferred apply tasks. initItems must run first: it builds the id-indexed item table, the
 * list of items other than id 0, and the groups that share a variant key. refreshInventory and
 * purchase set each item's purchase and state, log PurchaseRecords and send unreported ones to the
 * server. processTasks then calls updateItems to queue enable or cancel tasks and applies them one
 * at a time. saveState/restoreState and saveTasks/restoreTasks write items, tasks and records into
 * two separate byte buffers, split by whether a task is usable.
 */
package system.billing.ui;

import android.content.Intent;

import com.android.vending.licensing.util.Base64;

import ext.util.Lib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import ralrarex.android.io.Http;
import ralrarex.android.system.RalrarexBase;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.SecureString;
import ralrarex.android.util.StreamUtil;

import system.KairoService;
import system.billing.util.IabException;
import system.billing.util.IabHelper;
import system.billing.util.IabResult;
import system.billing.util.Inventory;
import system.billing.util.Purchase;
import system.billing.util.SkuDetails;

/**
 * GooglePlayからアイテムを購入し適用するためのクラスです。
 */
public abstract class BillingManager
{
	/** 遅延適用処理 */
	private Vector applyTasks;
	
	/** ID 0 のアイテムもふくめた課金アイテム一覧 */
	private BillingItem[] allItems;
	/** Google Play上のアイテムに対応したアイテムの一覧 */
	private Vector skuItems;
	
	/** タスクと共に保存されるフラグ */
	private boolean needsSync;
	/** リセット処理中か */
	private boolean resetting;
	
	/** 購入記録 */
	private Vector purchaseRecords;
	
	/** 同じバリアントキーを持つアイテムのグループ */
	private BillingItem[][] itemGroups;
	
	/**
	 * 公開鍵を保持します。
	 */
	protected static SecureString publicKey = new SecureString( "" );
	
	/** シングルトン */
	protected static BillingManager instance ;
	
	/**
	 * ヘルパーです。ConsumeRunnable also consumes through it.
	 */
	IabHelper helper ;
	
	/**
	 * 購入イベントの最新の結果です。
	 */
	Purchase lastPurchase ;
	
	/**
	 * setupまたは購入処理の結果です。
	 */
	IabResult setupResult ;
	
	/**
	 * インスタンスを生成します。
	 */
	protected BillingManager()
	{
	}
	
	/**
	 * 処理結果を待ち、失敗していれば例外を投げます。
	 */
	private void awaitSetup() throws IOException
	{
		//	結果を待つ
		while ( setupResult == null )
		{
			// Polls every 10 ms until setupResult is assigned elsewhere, and swallows interrupts;
			// there is no time limit, so the calling thread stays blocked until a result arrives.
			try
			{
				Thread.sleep( 10 ) ;
				Thread.yield() ;
			}
			catch ( Exception e )
			{
			}
		}
		
		// A result whose c() is false becomes an IOException whose message joins a() and b() with
		// a comma. The result stays in setupResult either way, so callers such as purchase can
		// still read its a() code after the throw.
		if ( !setupResult.c() )
		{
			throw new IOException( setupResult.a() + "," + setupResult.b() ) ;
		}
	}
	
	/**
	 * 指定キーを持つ購入記録を追加またはアップデートします。
	 * @return 新規に追加された場合、true
	 */
	private boolean recordPurchase( String key, int logDir, Purchase purchase )
	{
		PurchaseRecord record = null ;
		
		// With no purchase, orderID is null: the search then takes the newest record with this key
		// whatever its order, and no new record can be created. With a purchase, both key and
		// order must match.
		String orderID = purchase != null ? purchase.b() : null ;
		
		//	既存の記録を取得
		for ( int i = purchaseRecords.size() - 1 ; i >= 0 ; --i )
		{
			// Scans from the end, so the most recently added matching record wins.
			PurchaseRecord existing = ( PurchaseRecord )purchaseRecords.elementAt( i ) ;
			
			if ( existing.key.equals( key ) && ( orderID == null || existing.orderId.equals( orderID ) ) )
			{
				record = existing ;
				break ;
			}
		}
		
		boolean added = false ;
		
		//　既存の記録がなければ新規作成
		if ( record == null && orderID != null )
		{
			// A record is created only for an order not yet logged; the true return lets callers
			// run registerItem once per new order.
			record = new PurchaseRecord( key, orderID ) ;
			purchaseRecords.addElement( record ) ;
			added = true ;
		}
		
		if ( record != null )
		{
			// New and existing records both get the logDir code: callers pass 0 after purchase or
			// inventory sync, 1 after UI-thread handling or cancel, and 2 when an enable task is
			// applied.
			record.update( logDir, purchase );
		}
		
		return added ;
	}
	
	/**
	 * 指定されたItemのタスクを適用すべきかを取得します。
	 * @param type タスクの種類
	 */
	private boolean shouldApply( BillingItem item, int type )
	{
		// An item qualifies only if no task of the same type is queued for it and, if it has flag
		// 2, a reset is in progress. For type 0 it also needs a non-zero state or the used mark,
		// plus flag 1 or a disabled state. For any other type it must lack flag 1, have a state
		// other than 1 and be enabled. Example: an enabled item without flag 1 whose state falls
		// to 0 fails the type 0 test but passes the other one.
		return item != null
				&& indexOfTask( item, type ) == -1
				&& ( !item.hasFlag( 2 ) || isUpdating() )
				&& ( ( type == 0 )
					? ( item.state.get() != 0 || item.used )
						&& ( item.hasFlag( 1 )
								|| !item.enabled )
					: ( !item.hasFlag( 1 ) )
							&& ( item.state.get() != 1 )
							&& item.enabled ) ;
	}
	
	/**
	 * 遅延適用リストのインデックスを取得します。
	 * @return 遅延適用リストのインデックス 存在しない場合、-1
	 */
	private int indexOfTask( BillingItem item, int type )
	{
		// Items are compared by identity, so tasks for the same item with different types are
		// separate entries; the first match is returned.
		for ( int i = 0; i < applyTasks.size(); ++i )
		{
			ApplyTask task = ( ApplyTask )applyTasks.elementAt( i );
			if ( task.item == item && task.type == type )
			{
				return i ;
			}
		}
		return -1 ;
	}
	
	/**
	 * ヘルパーを生成します。
	 */
	private IabHelper ensureHelper() throws IOException
	{
		IabHelper helper ;
		
		// The helper is built lazily and then reused; dispose clears it, so the next call builds
		// and sets up a fresh one.
		if ( this.helper != null )
		{
			helper = this.helper ;
		}
		else
		{
			// Cleared before the listener is registered so that awaitSetup waits for this setup
			// and not for an older result.
			setupResult = null ;
			// The helper is stored before setup finishes; if awaitSetup throws, this.helper stays
			// set and later calls return it without repeating setup.
			this.helper = new IabHelper( IApplication.getInstance(), publicKey.getText() ) ;
			
			this.helper.a() ;
			
			this.helper.a( new SetupFinishedListener( this ) ) ;
			
			awaitSetup() ;
			
			helper = this.helper ;
		}
		
		return helper ;
	}
	
	/**
	 * UIスレッドでアイテムを処理し、その結果を返します。
	 */
	private boolean executeItemOnUi( BillingItem item )
	{
		// With no purchase there is nothing to hand to the UI thread, so the answer is just the
		// used mark.
		if ( item.getPurchase() == null )
		{
			return ( item.used ) ;
		}
		
		// pendingItem and purchaseSucceeded are the hand-off to the posted ConsumeRunnable. This
		// thread spins until pendingItem is cleared, then reads the flag. If it ran on the
		// handler's own thread, the posted runnable could not run while it waits.
		pendingItem = item ;
		purchaseSucceeded = false ;
		
		IApplication.getInstance().getHandler().post(
			new ConsumeRunnable( this )
		) ;
		
		//	スレッド跨ぎ処理の同期
		while ( pendingItem != null )
		{
			try
			{
				Thread.sleep( 10 ) ;
				Thread.yield() ;
			}
			catch ( Exception e )
			{
			}
		}
		
		return purchaseSucceeded ;
	}
	
	/**
	 * Reset to false before each hand-off, so only a true value written during that hand-off
	 * counts as success.
	 */
	boolean purchaseSucceeded ;
	/**
	 * Non-null while a hand-off to the UI thread is in flight.
	 */
	BillingItem pendingItem ;
	
	/**
	 * Sends the key, the purchase's b() and f() values and the item's level to recordPayment.
	 * Items with no key or no purchase are skipped, and any failure is only logged.
	 */
	private static void registerItem( BillingItem item )
	{
		if ( item.getKey() != null )
		{
			if ( item.getPurchase() != null )
			{
				try
				{
					KairoService.getInstance().recordPayment( item.getKey(), item.getPurchase().b(),
							item.getPurchase().f(), item.getLevel() ) ;
				}
				catch ( Exception e )
				{
					Lib.logError() ;
				}
			}
		}
	}
	
	/**
	 * 指定されたItemが進行中タスクから削除されます。
	 */
	private boolean removeTask( BillingItem item, int type )
	{
		// Removes only the first task with this item and type and reports whether one was found.
		int index = indexOfTask( item, type ) ;
		
		if ( index == -1 )
		{
			return false ;
		}
		
		applyTasks.removeElementAt( index ) ;
		
		return true ;
	}
	
	/**
	 * 持続可能/消費可能のタスクを取得します。
	 */
	private Vector collectTasks( boolean usable )
	{
		// Keeps queue order. Usable tasks are the ones saveTasks writes; the rest go to saveState.
		Vector res = new Vector() ;
		
		for ( int i = 0 ; i < applyTasks.size() ; ++i )
		{
			ApplyTask task = ( ApplyTask )applyTasks.elementAt( i ) ;
			
			if ( task.isUsable() != usable )
			{
				continue ;
			}
			
			res.addElement( task ) ;
		}
		
		return res ;
	}
	
	public static BillingManager getInstance()
	{
		// Returns whatever the static field holds, which is null until something assigns it.
		return instance ;
	}
	
	/**
	 * ヘルパーを破棄します。
	 */
	public final void dispose()
	{
		// Calls b() on the current helper and drops it, so the next ensureHelper creates and sets
		// up a new one.
		if ( helper != null )
		{
			helper.b() ;
		}
		helper = null ;
	}
	
	/**
	 * 全アイテムを取得します。
	 */
	public final BillingItem[] getItems()
	{
		// Returns the internal 1000-slot array indexed by id, not a copy; unused slots are null.
		return allItems ;
	}
	
	/**
	 * ID 0 のアイテムを取得します。
	 */
	public final BillingItem getFirstItem()
	{
		// After initItems the array always has 1000 slots, so this returns slot 0, which is null
		// when no definition had id 0.
		return allItems.length > 0 ? allItems[ 0 ] : null ;
	}

	/**
	 * 購入可能なアイテムを取得します。
	 */
	public final BillingItem[] getAvailableItems()
	{
		// Skips items with flag 4 and base items, and skips flag-2 items unless a reset is in
		// progress. Id 0 is never offered because skuItems excludes it.
		boolean updating = isUpdating() ;
		
		Vector available = new Vector() ;
		
		//	フラグとベースアイテムで絞り込み
		for ( int i = 0 ; i < skuItems.size() ; ++i )
		{
			BillingItem item = ( BillingItem )skuItems.elementAt( i ) ;
			
			if ( item.hasFlag( 4 )
					|| item.hasFlag( 2 ) && !updating
					//	ベースアイテム
					|| item.isBase() )
			{
				continue ;
			}
			available.add( item ) ;
		}
		
		// ベクタ変換
		BillingItem[] array = new BillingItem[ available.size() ] ;
		
		for ( int i = 0 ; i < available.size() ; ++i )
		{
			array[ i ] = ( BillingItem )available.elementAt( i ) ;
		}
		
		return array ;
	}
	
	/**
	 * フラグ1を持つ未適用のアイテムがあるかを取得します。
	 */
	public final boolean hasPendingPurchase()
	{
		for ( int i = 0 ; i < skuItems.size() ; ++i )
		{
			BillingItem item = ( BillingItem )skuItems.elementAt( i ) ;
			
			// True when some flag-1 item qualifies for a TASK_PURCHASE task; updateItems handles
			// such items only when called with reset true.
			if ( !shouldApply( item, ApplyTask.TASK_PURCHASE )
					|| !item.hasFlag( 1 ) )
			{
				continue ;
			}
			
			return true ;
		}
		
		return false ;
	}
	
	/**
	 * 購入記録のコレクションを取得します。
	 */
	public final Vector getPurchaseRecords()
	{
		// Returns the live vector, so changes made by the caller affect what is saved and
		// reported.
		return purchaseRecords ;
	}
	
	/**
	 * 購入情報をサーバーに通知します。
	 */
	public final void reportPurchases()
	{
		KairoService service = KairoService.getInstance() ;
		
		// Does nothing unless the service reports a login.
		if ( !service.isLoggedIn() )
		{
			return ;
		}
		
		//	未通知の記録を連結
		String log = "" ;
		
		// Each unreported record becomes key,orderId,status followed by its entries, and records
		// are joined by tabs. Example: two records give "k1,o1,s1,e1\tk2,o2,s2".
		for ( int i = 0 ; i < purchaseRecords.size() ; ++i )
		{
			PurchaseRecord record = ( PurchaseRecord )purchaseRecords.elementAt( i ) ;
			
			if ( !record.unreported )
			{
				continue ;
			}
			
			if ( log.length() > 0 )
			{
				log += "\t" ;
			}
			
			log += record.key + "," + record.orderId + "," + record.status ;
			
			for ( int j = 0 ; j < record.entries.length ; ++j )
			{
				log += "," + record.entries[ j ] ;
			}
		}
		
		//	通知する記録がない
		if ( log.length() == 0 )
		{
			return ;
		}
		
		// Encoded with the platform default charset.
		byte[] req = log.getBytes() ;
		
		try
		{
			// The log bytes go both to buildUrl and as the request body. If the request throws,
			// the exception propagates and nothing is marked, so every record is sent again next
			// time. On success, every record is marked reported.
			Http.request(
				service.buildUrl( "regist_market_purchase.php", req ),
					req,
					true
				) ;
		}
		catch ( Exception e )
		{
			throw e ;
		}
		
		//	次回以降レポートしない
		for ( int i = 0 ; i < purchaseRecords.size() ; ++i )
		{
			( ( PurchaseRecord )purchaseRecords.elementAt( i ) ).unreported = false ;
		}
	}
	
	/**
	 * リセット処理中かを取得します。
	 */
	protected boolean isUpdating()
	{
		// True only while resetState runs; subclasses may override this.
		return resetting ;
	}
	
	/**
	 * iab後の処理用にプロセッサにアイテムを追加します。
	 */
	public final boolean addTask( ApplyTask task )
	{
		// A task that matches() one already queued is rejected with false and the queue is left
		// unchanged.
		for ( int i = 0 ; i < applyTasks.size() ; ++i )
		{
			if ( ( ( ApplyTask )applyTasks.elementAt( i ) ).matches( task ) )
			{
				return false ;
			}
		}
		
		applyTasks.addElement( task ) ;
		
		return true ;
	}
	
	/**
	 * 与えられたタスクと一致する遅延適用タスクを、遅延適用リストから削除します。
	 * @param task タスク
	 * @return タスクが含まれ、削除された場合、true
	 */
	private boolean removeTaskMatching( ApplyTask task )
	{
		// Uses matches() rather than identity, so an equal task object still removes the queued
		// one.
		int index = -1 ;
		
		for ( int i = 0 ; i < applyTasks.size() ; ++i )
		{
			ApplyTask queued = ( ApplyTask )applyTasks.elementAt( i ) ;
			
			if ( queued.matches( task ) )
			{
				index = i ;
				break ;
			}
		}
		
		if ( index == -1 )
		{
			return false ;
		}
		
		applyTasks.removeElementAt( index ) ;
		
		return true ;
	}
	
	/**
	 * Google Play上のアイテム状況を取得します。
	 * @param withDetails trueならアイテムの価格・種別等も取得します
	 */
	public final void refreshInventory( boolean withDetails )
			throws IOException, IabException
	{
		// May block until the helper's setup completes the first time.
		IabHelper helper = ensureHelper() ;
		
		// 在庫チェック
		List playMarketList = new ArrayList() ;
		
		for ( int i = 0 ; i < skuItems.size() ; ++i )
		{
			BillingItem key = ( BillingItem )skuItems.elementAt( i ) ;
			// The list is built in skuItems order, so index i in the next loop refers to the same
			// item.
			playMarketList.add( key.getKey() ) ;
		}
		
		Inventory inventory = helper.a( false, playMarketList ) ;
		
		boolean updated = false ;
		
		//	購入状態の取得
		for ( int i = 0 ; i < playMarketList.size() ; ++i )
		{
			BillingItem key = ( BillingItem )skuItems.elementAt( i ) ;
			String itemSku = key.getKey() ;
			Purchase purchase = inventory.b( itemSku ) ;
			
			// 注文IDが所定の接頭辞で始まらない購入は無効にする
			if ( purchase != null )
			{
				boolean validOrder ;
				try
				{
					String orderid = purchase.b() ;
					
					// A purchase whose b() value is null or does not start with the fixed prefix
					// decoded from the Base64 literal (or whose decoding throws) clears the item's
					// purchase, sets state 0 and drops its queued type 0 task.
					validOrder = orderid != null
							&& orderid.indexOf( new String( Base64.decode(
							"MTI5OTk3NjMxNjkwNTQ3MDU3NTgu" ) ) ) == 0 ;
				}
				catch ( Exception e )
				{
					validOrder = false ;
				}
				
				if ( !validOrder )
				{
					key.setPurchase( null ) ;
					key.setState( 0 ) ;
					removeTask( key, 0 ) ;
					updated = true ;
					continue ;
				}
			}
			
			// When c() is true the item takes the purchase, and only a change into state 1 removes
			// any type-1 task, logs a record and marks the run for saving. When c() is false, an
			// item in state 1 drops to 0 and loses its type 0 task, but updated stays false, so
			// this change alone does not trigger a save.
			if ( inventory.c( itemSku ) == true )
			{
				key.setPurchase( purchase ) ;
				if ( key.getState() != 1 )
				{
					key.setState( 1 ) ;
					removeTask( key, 1 ) ;
					if ( recordPurchase( key.getKey(), 0, key.getPurchase() ) )
					{
						registerItem( key ) ;
					}
					updated = true ;
				}
			}
			else if ( key.getState() == 1 )
			{
				key.setState( 0 ) ;
				removeTask( key, 0 ) ;
			}
		}
		
		//	アイテムの詳細の取得
		if ( withDetails )
		{
			// Detail requests go in batches of up to 20 group heads; for example, 45 groups give
			// batches of 20, 20 and 5. A failing batch halves batchSize and retries from the same
			// position. After enough failures batchSize reaches 0 and the remaining groups are not
			// requested.
			int batchSize = 20 ;
			
			Vector unknowns = new Vector() ;
			
			int i = 0;
			
			while ( i < itemGroups.length
					&& batchSize > 0 )
			{
				int iterations = batchSize ;
				
				// Clamps the last batch to the groups that are left.
				if (i + iterations > itemGroups.length)
				{
					iterations = itemGroups.length - i;
				}
				
				List req = new ArrayList() ;
				
				for ( int j = 0 ; j < iterations ; ++j )
				{
					// Only each group's first item is queried; its details are copied to the rest
					// of the group below.
					req.add( itemGroups[ i + j ][ 0 ].getKey() ) ;
				}
				
				Inventory result ;
				try
				{
					 result = helper.a( true, req ) ;
				}
				catch ( Exception e )
				{
					 batchSize /= 2 ;
					 continue ;
				}
				
				for ( int j = 0 ; j < iterations ; ++j )
				{
					String sku = ( String )req.get( j ) ;
					SkuDetails skuDetail = result.a( sku ) ;
					BillingItem item = itemGroups[ i + j ][ 0 ] ;
					// Keys missing from a batch result are retried one at a time below.
					if ( skuDetail == null )
					{
						unknowns.addElement( item ) ;
					}
					else
					{
						item.summary = skuDetail.c() ;
						// Category is 0 when b() equals "inapp", otherwise 1.
						item.category = skuDetail.b().equals( "inapp" )
								? 0
								: 1 ;
					}
				}
				
				i += iterations ;
			}
			
			String missingItem = null ;
			
			// Single-key retries ignore exceptions. Only a key whose result has no details counts
			// as missing, and only the first such key is named in the exception.
			for (int j = 0; j < unknowns.size(); ++j )
			{
				BillingItem item = ( BillingItem )unknowns.elementAt( j ) ;
				
				List req = new ArrayList() ;
				req.add( item.getKey() ) ;
				
				Inventory result ;
				
				try
				{
					result = helper.a( true, req ) ;
				}
				catch ( Exception e )
				{
					continue ;
				}
				
				SkuDetails skuDetail = result.a( ( String )req.get( 0 ) ) ;
				
				if ( skuDetail == null )
				{
					//	最初に見つからなかったIDを記録
					if ( missingItem == null )
					{
						missingItem = ( String )req.get( 0 ) ;
					}
					continue ;
				}
				
				item.summary = skuDetail.c() ;
				item.category = skuDetail.b().equals( "inapp" ) ?
						0 :
						1 ;
			}
			
			//	グループ内の他のアイテムへ先頭の情報をコピー
			for ( i = 0 ; i < itemGroups.length ; ++i )
			{
				// Copying runs before the missing-key exception, so details that were found are
				// kept even when the method throws.
				for ( int j = 1 ; j < itemGroups[ i ].length ; ++j )
				{
					itemGroups[ i ][ j ].summary = itemGroups[ i ][ 0 ].summary ;
					itemGroups[ i ][ j ].category = itemGroups[ i ][ 0 ].category ;
				}
			}
			
			if ( missingItem != null )
			{
				throw new IOException(
						"存在しないサービスID:" + missingItem ) ;
			}
		}
		
		// Reached only when the detail pass did not throw. It saves only if some ownership change
		// set updated, and save failures are ignored.
		if ( updated )
		{
			try
			{
				RalrarexBase.getInstance().save() ;
			}
			catch ( Exception e )
			{
			}
		}
	}
	
	/**
	 * アイテムの状態を復元します。
	 * @param state 状態の保存バッファ
	 */
	public void restoreState( byte[] state ) throws IOException
	{
		ByteArrayInputStream bais = null ;
		
		//	状態復帰の済んだItemのID
		boolean[] visited = new boolean[ allItems.length ] ;
		
		try
		{
			// Reads the layout saveState writes: item states as id plus state, then non-usable
			// tasks, then purchase records, then two consume sections that are read only while
			// bytes remain.
			bais = new ByteArrayInputStream( state ) ;
			
			//	状態
			int size = StreamUtil.readShort( bais ) ;
			
			for ( int i = 0 ; i < size ; ++i )
			{
				int id = StreamUtil.readShort( bais ) ;
				
				// Ids index allItems directly, so they must be below 1000.
				BillingItem item = allItems[ id ] ;
				
				if ( item == null )
				{
					// For an id with no definition, the state is still read into a throwaway item
					// so the stream stays aligned for the next entry.
					item = new BillingItem( i, 0, "", "", "", 0, "" ) ;
				}
				
				item.readState( bais );
				visited[ id ] = true ;
			}
			
			//	遅延適用タスクの復元
			applyTasks = new Vector() ;
			
			// The queue was replaced above, so tasks queued before restoring are gone; only tasks
			// passing isValid are kept.
			size = StreamUtil.readShort( bais ) ;
			
			for ( int i = 0 ; i < size ; ++i )
			{
				ApplyTask task = new ApplyTask() ;
				task.readFrom( bais ) ;
				if ( task.isValid() )
				{
					applyTasks.addElement( task ) ;
				}
			}
			
			//	購入記録の復元
			purchaseRecords = new Vector() ;
			
			size = StreamUtil.readShort( bais ) ;
			
			for ( int i = 0 ; i < size ; ++i )
			{
				PurchaseRecord record = new PurchaseRecord() ;
				record.readFrom( bais ) ;
				purchaseRecords.addElement( record ) ;
			}
			
			//	コンシューマブルIDの状態の読み取り
			if ( bais.available() > 0 )
			{
				// Counts down from the stored count; each entry is an id followed by that item's
				// data.
				for ( int i = StreamUtil.readShort( bais ) - 1; i >= 0; --i )
				{
					int id = StreamUtil.readShort( bais ) ;
					allItems[ id ].readConsumeInfos( bais ) ;
				}
				
				if ( bais.available() > 0 )
				{
					for ( int i = StreamUtil.readShort( bais ) - 1; i >= 0; --i )
					{
						int id = StreamUtil.readShort( bais ) ;
						allItems[ id ].readConsumeStates( bais ) ;
					}
				}
			}
		}
		finally
		{
			if ( bais != null )
			{
				bais.close() ;
			}
			
			// Runs even when reading fails. Every sku item whose state was not read gets setState
			// with its current state.
			for ( int i = 0 ; i < skuItems.size() ; ++i )
			{
				BillingItem item = ( BillingItem )skuItems.elementAt( i ) ;
				if ( !visited[ item.id ] )
				{
					item.setState( item.getState() ) ;
				}
			}
		}
	}
	
	/**
	 * アイテム定義からアイテムを初期化します。
	 */
	public final void initItems( final String[][] defs )
	{
		applyTasks = new Vector() ;
		purchaseRecords = new Vector() ;
		
		// Fixed 1000 slots indexed by id, so ids must lie in 0 to 999.
		allItems = new BillingItem[ 1000 ] ;
		skuItems = new Vector() ;
		
		for ( int i = 0 ; i < defs.length ; ++i )
		{
			String[] values = defs[ i ] ;
			
			int idx = Integer.parseInt( values[ 0 ] ) ;
			
			int features = 0 ;
			
			// Each row holds an id, a flag string, three strings, an integer and a string. The
			// flag string sets bit j for each '1' at position j, so "101" gives features 5.
			for ( int j = 0 ; j < values[ 1 ].length() ; ++j )
			{
				if ( values[ 1 ].charAt( j ) == '1' )
				{
					features |= 1 << j ;
				}
			}
			
			BillingItem item = new BillingItem(
					idx, features, values[ 2 ], values[ 3 ], values[ 4 ],
					Integer.parseInt( values[ 5 ] ), values[ 6 ]
				) ;
			
			// A duplicate id overwrites the slot, but both items still enter skuItems.
			allItems[ item.getId() ] = item ;
			
			// Id 0 lives only in allItems, so no Play query, state save or task ever covers it.
			if ( idx != 0 )
			{
				skuItems.addElement( item ) ;
			}
		}
		
		Vector itemGroups = new Vector() ;
		// Groups items that share a variant key, collecting from the first unvisited member
		// forward; an item with no variant key forms its own group.
		boolean[] incorporated = new boolean[ skuItems.size() ] ;
		for ( int i = 0 ; i < skuItems.size() ; ++i )
		{
			if ( incorporated[ i ] )
			{
				continue ;
			}
			
			incorporated[ i ] = true ;
			
			BillingItem item = ( BillingItem )skuItems.elementAt( i ) ;
			
			String variantKey = item.getVariantKey() ;
			if ( variantKey == null )
			{
				itemGroups.addElement( new BillingItem[]{ item } ) ;
				continue ;
			}
			
			Vector items = new Vector() ;
			for ( int j = i ; j < skuItems.size() ; ++j )
			{
				item = ( BillingItem )skuItems.elementAt( j ) ;
				if ( variantKey.equals( item.getVariantKey() ) )
				{
					items.addElement( item ) ;
					incorporated[ j ] = true ;
				}
			}
			
			BillingItem[] itemArray = new BillingItem[ items.size() ] ;
			for ( int j = 0 ; j < items.size() ; ++j )
			{
				itemArray[ j ] = ( BillingItem )items.elementAt( j ) ;
			}
			
			//	順序値でソート
			for ( int j = 0 ; j < itemArray.length - 1 ; ++j )
			{
				// Bubble sort by getSequence that swaps only on a strict greater-than, so equal
				// sequences keep their order and the lowest sequence becomes element 0, the one
				// refreshInventory queries.
				for ( int k = itemArray.length - 1 ; k > j ; --k )
				{
					if ( itemArray[ k - 1 ].getSequence() > itemArray[ k ].getSequence() )
					{
						BillingItem t = itemArray[ k ] ;
						itemArray[ k ] = itemArray[ k - 1 ] ;
						itemArray[ k - 1 ] = t ;
					}
				}
			}
			
			itemGroups.addElement( itemArray ) ;
		}
		
		this.itemGroups = new BillingItem[ itemGroups.size() ][] ;
		for ( int i = 0 ; i < itemGroups.size() ; ++i )
		{
			this.itemGroups[ i ] = ( BillingItem[] )itemGroups.elementAt( i ) ;
		}
	}
	
	/**
	 * アクティビティ結果をヘルパに送信します。
	 */
	public final boolean handleActivityResult( int requestCode, int resultCode,
			Intent data )
	{
		boolean handle = false ;
		
		try
		{
			// Any failure, including helper setup failing, is swallowed and reported as not
			// handled.
			handle = ensureHelper().a( requestCode, resultCode, data ) ;
		}
		catch ( Exception e )
		{
		}
		
		return handle ;
	}
	
	/**
	 * 指定されたタスクの適用処理を行います。
	 * @param task タスク
	 * @return 処理が実行できたら、true
	 */
	public boolean applyTask(ApplyTask task)
	{
		// Types other than the two constants do nothing, yet true is still returned; processTasks
		// restarts its scan on every true.
		if ( task.type == ApplyTask.TASK_PURCHASE )
		{
			applyPurchaseTask(task);
		}
		else if (task.type == ApplyTask.TASK_CANCEL)
		{
			cancelTask(task);
		}
		
		return true;
	}
	
	/**
	 * アイテムを購入します。
	 * @param item 購入Item
	 * @return 購入が完了すれば、true
	 */
	public final boolean purchase( BillingItem item ) throws IOException,
			NoSuchAlgorithmException, IabException
	{
		// Blocks the caller: RalrarexBase is disabled, the flow is started with a fresh payload,
		// and awaitSetup waits for the listener's result.
		RalrarexBase ralrarexBase = RalrarexBase.getInstance() ;
		IabHelper helper = ensureHelper() ;
		
		try
		{
			ralrarexBase.setEnabled( false ) ;
			
			// Cleared so that awaitSetup waits for this purchase's result and not the earlier
			// setup result.
			setupResult = null ;
			lastPurchase = null ;
			
			//	ペイロード文字列を生成
			SecureRandom generator = SecureRandom.getInstance( "SHA1PRNG" ) ;
			// The payload is "C" plus 40 characters drawn from the 63-character alphabet, 41
			// characters in all.
			String devPayload = "C" ;
			String requestCode = PAYLOAD_CODE_ALPHABET ;
			
			for ( int i = 0 ; i < 40 ; ++i )
			{
				devPayload += requestCode
						.charAt( generator.nextInt( requestCode.length() ) ) ;
			}
			
			helper.a(
				IApplication.getInstance(),
				item.getKey(),
				new PurchaseFinishedListener( this ),
				devPayload
			);
			
			ralrarexBase.recordAccess( "shop" );
			// Disabled before waiting; an enable task applied later turns it back on.
			item.enabled = false;
			
			try
			{
				awaitSetup();
				if ( lastPurchase != null && !devPayload.equals( lastPurchase.e() ) )
				{
					throw new IOException( "ILDPE" ) ;
				}
			}
			catch ( IOException e )
			{
				// When the failure code from a() is 7 or -1005, ownership is checked directly; if
				// c() reports the key owned, that purchase is used and the method continues as a
				// success.
				if ( setupResult != null )
				{
					//	エラーコード7または-1005の場合、在庫から購入を確認
					int code = setupResult.a() ;
					if ( code == 7
							|| code == -1005 )
					{
						List skuList = new ArrayList() ;
						skuList.add( item.getKey() );
						Inventory inventory = helper.a( false, skuList );
						if ( inventory.c( item.getKey() ) )
						{
							lastPurchase = inventory.b( item.getKey() ) ;
						}
					}
				}
				
				// Only a failure that leaves no purchase is rethrown.
				if ( lastPurchase == null )
				{
					throw ( e ) ;
				}
			}
			
			//	購入記録
			ralrarexBase.recordAccess( "purchase" );

			//	広告削除使用履歴
			if ( item.id == 0 ) ralrarexBase.recordAccess( "adoff" );
			
			// On success the item is marked purchased, logged and reported. It is also flagged so
			// applyPurchaseTask reports again when the enable task runs, and processTasks(true)
			// queues and applies that task at once.
			item.setPurchase( lastPurchase );
			item.setState( 1 );
			if ( recordPurchase( item.getKey(), 0, item.getPurchase() ) )
			{
				registerItem( item );
			}
			
			//	購入記録の通知
			try
			{
			 	reportPurchases() ;
			}
			catch ( Exception e )
			{
			}
			
			item.flagged = true ;
			
			processTasks( true );
		}
		finally
		{
			// 終了、強制保存
			ralrarexBase.save() ;
			// The finally block saves and re-enables whether or not the purchase succeeded.
			ralrarexBase.setEnabled( true ) ;
		}
		
		return true;
	}

	/**
	 * アイテムを有効化するタスクを適用します。
	 */
	public void applyPurchaseTask( ApplyTask task )
	{
		//	タスクから除外
		removeTaskMatching( task ) ;
		
		// The matching queued task was removed first. The item is then enabled and logged with
		// code 2; reportPurchases runs only for items flagged by purchase, and the flag is then
		// cleared. raiseLevel always follows with the task's usable value.
		if ( task.hasItem() )
		{
			//	アイテム
			BillingItem item = task.item ;
	
			//	有効化
			item.setEnabled( true ) ;
			
			//	購入状態
			if ( recordPurchase( item.getKey(), 2, item.getPurchase() ) )
			{
				registerItem( item ) ;
			}
			
			if ( item.flagged )
			{
				try
				{
					reportPurchases() ;
				}
				catch ( Exception e )
				{
				}
				item.flagged = false ;
			}
		}
		
		//	更新
		RalrarexBase.getInstance().raiseLevel( task.isUsable() ) ;
	}
	
	/**
	 * Needs applyTasks already built by initItems or restoreState, because it edits that queue in
	 * place.
	 */
	public final void restoreTasks( byte[] tasks ) throws IOException
	{
		ByteArrayInputStream bais = null ;
		
		try
		{
			bais = new ByteArrayInputStream( tasks ) ;
			
			// needsSync is read first, matching the first value saveTasks writes.
			needsSync = StreamUtil.readBoolean( bais ) ;
			
			//	同じ遅延適用タスクを復元しない
			for ( int i = applyTasks.size() - 1 ; i >= 0 ; --i )
			{
				ApplyTask task = ( ApplyTask )applyTasks.elementAt( i ) ;
				
				// Usable tasks already queued are dropped before the saved ones are read, while
				// non-usable tasks stay.
				if ( task.isUsable() )
				{
					applyTasks.removeElementAt( i ) ;
				}
			}
			
			//	Item の状態の復元
			int size = StreamUtil.readInt( bais ) ;
			
			for ( int i = 0 ; i < size ; ++i )
			{
				int id = StreamUtil.readInt( bais ) ;
				boolean enabled = StreamUtil.readBoolean( bais ) ;
				
				// Unknown ids are skipped only after their two values are read, so the stream
				// stays aligned.
				if ( id >= allItems.length || allItems[ id ] == null )
				{
					continue ;
				}
				
				allItems[ id ].enabled = enabled ;
			}
	
			//	遅延適用タスクの復元
			size = StreamUtil.readShort( bais ) ;
			
			for ( int i = 0 ; i < size ; ++i )
			{
				ApplyTask task = new ApplyTask() ;
				task.readFrom( bais ) ;
				if ( task.isValid() )
				{
					applyTasks.addElement( task ) ;
				}
			}
		}
		finally
		{
			if ( bais != null )
			{
				bais.close() ;
			}
		}
	}
	
	/**
	 * 全アイテムに対し処理を判別します。
	 * @param reset {@link #restoreTasks}後の処理であるか
	 * @return タスクの数が変化した場合、true
	 */
	public final synchronized boolean updateItems( boolean reset )
	{
		// The count is taken first; the method reports only whether the queue length changed.
		int count = applyTasks.size() ;
		
		//	UIスレッドで処理すべきアイテムがあるか
		boolean pendingUse = false ;
		
		// Only with reset true can a qualifying, unused item that has both flag 1 and flag 2
		// require the service check.
		if ( reset )
		{
			for ( int i = 0 ; i < skuItems.size() ; ++i )
			{
				BillingItem item = ( BillingItem )skuItems.elementAt( i ) ;
				if ( !shouldApply( item, ApplyTask.TASK_PURCHASE )
						|| !item.hasFlag( 1 )
						|| !item.hasFlag( 2 )
						|| item.used )
				{
					continue ;
				}
				
				pendingUse = true ;
				break ;
			}
		}
		
		//	サービスへの接続に失敗した場合、UIスレッドでの処理を行わない
		boolean stopResumed = false ;
		
		if ( pendingUse )
		{
			// stopResumed starts true and is cleared only when ensureReady returns, so a failure
			// skips UI-thread handling below.
			stopResumed = true ;
			try
			{
				KairoService.getInstance().ensureReady() ;
				stopResumed = false ;
			}
			catch ( Exception e )
			{
			}
		}
		
		boolean updated = false ;
		
		for ( int i = 0 ; i < skuItems.size() ; ++i )
		{
			BillingItem item = ( BillingItem )skuItems.elementAt( i ) ;
			
			if ( shouldApply( item, ApplyTask.TASK_PURCHASE ) )
			{
				// Flag-1 items are handled only when reset is true; otherwise they are skipped
				// without queuing.
				if ( item.hasFlag( 1 ) )
				{
					if ( !reset )
					{
						continue ;
					}
					
					// used is set before raiseLevel and rolled back if raiseLevel throws, so the
					// item is retried next time.
					if ( !item.used )
					{
						item.used = true ;
						
						try
						{
							RalrarexBase.getInstance().raiseLevel( false ) ;
						}
						catch ( Exception e )
						{
							item.used = false ;
							continue ;
						}
					}

					// On success the item returns to state 0, is logged with code 1, loses its
					// used mark and still gets a TASK_PURCHASE task. If UI handling is skipped or
					// fails, nothing is queued for this item.
					if ( !stopResumed && executeItemOnUi( item ) )
					{
						item.setState( 0 ) ;
						if ( recordPurchase( item.getKey(), 1, item.getPurchase() ) )
						{
							registerItem( item );
						}
						
						item.used = false;
						RalrarexBase.getInstance().raiseLevel( false ) ;
						
						updated = true ;
					}
					else
					{
						continue ;
					}
				}
				
				//	遅延適用して有効化にする処理を付与
				addTask( new ApplyTask( item, ApplyTask.TASK_PURCHASE, reset ) ) ;
			}
			else if ( shouldApply( item, ApplyTask.TASK_CANCEL ) )
			{
				//	遅延適用して無効化にする処理を付与
				addTask( new ApplyTask( item, ApplyTask.TASK_CANCEL, reset ) ) ;
			}
		}
		
		if ( updated )
		{
			try
			{
				reportPurchases();
			}
			catch ( Exception e )
			{
			}
		}
		
		// Reloads after the UI-thread work, but only when the service check succeeded.
		if ( pendingUse && !stopResumed )
		{
			try
			{
				RalrarexBase.getInstance().load();
			}
			catch ( Exception e )
			{
			}
		}
		
		return count != applyTasks.size() ;
	}
	
	/**
	 * アイテムを無効化するタスクを適用します。
	 */
	public void cancelTask(ApplyTask task)
	{
		//	タスクから除外
		removeTaskMatching( task ) ;
		
		// Disables the item; only flag-1 items log code 1, and registerItem is not called even for
		// a new record. raiseLevel follows with the task's usable value.
		if ( task.hasItem() )
		{
			BillingItem item = task.item ;
			
			item.setEnabled( false ) ;
			
			if ( item.hasFlag( 1 ) )
			{
				recordPurchase( item.getKey(), 1, item.getPurchase() ) ;
			}
		}
		
		RalrarexBase.getInstance().raiseLevel( task.isUsable() ) ;
	}
	
	/**
	 * アイテムに対し遅延処理を適用します。
	 */
	public final synchronized void processTasks( boolean reset )
	{
		// Read once; usable tasks are applied only while resetState runs and stay queued
		// otherwise.
		boolean updating = isUpdating() ;
		
		//	Itemのタスクを追加
		updateItems( reset );
		
		//	タスクを処理
		for ( int i = 0; i < applyTasks.size() ; i++ )
		{
			ApplyTask task = ( ApplyTask )applyTasks.elementAt( i ) ;
			
			if ( task.active || task.isUsable() && !updating )
			{
				continue ;
			}
			task.active = true ;
			
			// The apply methods remove the task they handle, so after every true result the scan
			// restarts at index 0. A task that is not removed keeps active set and is skipped from
			// then on.
			boolean applied = applyTask( task );
			if ( !applied )
			{
				task.active = false ;
			}
			
			if ( applied )
			{
				//	遅延適用リストが変更されたので最初から
				i = -1 ;
			}
		}
	}
	
	private static final String PAYLOAD_CODE_ALPHABET =
			"0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_" ;
	
	/**
	 * アイテムの現在の状態を保存します。
	 * @return 保存された状態のbyte配列
	 */
	public final byte[] saveState() throws IOException
	{
		ByteArrayOutputStream baos = null ;
		
		try
		{
			baos = new ByteArrayOutputStream() ;
			
			//	状態の保存
			StreamUtil.writeShort( baos, ( short )skuItems.size() ) ;
			
			for ( int i = 0 ; i < skuItems.size() ; ++i )
			{
				BillingItem item = ( BillingItem )skuItems.elementAt( i ) ;
				StreamUtil.writeShort( baos, ( short )item.id ) ;
				item.writeState( baos ) ;
			}
			
			//	遅延適用タスクの保存
			Vector appliedTasks = collectTasks( false ) ;
			
			StreamUtil.writeShort( baos, ( short )appliedTasks.size() ) ;
			
			for ( int i = 0 ; i < appliedTasks.size() ; ++i )
			{
				( ( ApplyTask )appliedTasks.elementAt( i ) ).writeTo( baos ) ;
			}
			
			//	購入記録の保存
			StreamUtil.writeShort( baos, ( short )purchaseRecords.size() ) ;
			
			for ( int i = 0 ; i < purchaseRecords.size() ; ++i )
			{
				( ( PurchaseRecord )purchaseRecords.elementAt( i ) ).writeTo( baos ) ;
			}
			
			//	コンシューマブルIDの状態の保存
			StreamUtil.writeShort( baos, ( short )skuItems.size() ) ;
			
			for ( int i = 0 ; i < skuItems.size() ; ++i )
			{
				BillingItem item = ( BillingItem )skuItems.elementAt( i ) ;
				StreamUtil.writeShort( baos, ( short )item.id ) ;
				item.writeConsumeInfos( baos ) ;
			}
			
			//	コンシューマブルIDの状態の保存
			StreamUtil.writeShort( baos, ( short )skuItems.size() ) ;
			
			for ( int i = 0 ; i < skuItems.size() ; ++i )
			{
				BillingItem item = ( BillingItem )skuItems.elementAt( i ) ;
				StreamUtil.writeShort( baos, ( short )item.id ) ;
				item.writeConsumeStates( baos ) ;
			}
			
			return baos.toByteArray() ;
		}
		finally
		{
			if ( baos != null )
			{
				baos.close() ;
			}
		}
	}
	
	/**
	 * 強制リセットを実行します。
	 */
	public final void resetState()
	{
		// While resetting is true, isUpdating reports a reset, so flag-2 items qualify and usable
		// tasks run. The finally block always clears it.
		resetting = true ;
		try
		{
			// Cleared so saveTasks writes false until something sets it again.
			needsSync = false ;
			
			// Usable tasks are dropped so processTasks, running with isUpdating true, queues them
			// afresh.
			for ( int i = applyTasks.size() - 1; i >= 0; --i )
			{
				ApplyTask task = ( ApplyTask )applyTasks.elementAt( i ) ;
				if ( task.isUsable() )
				{
					applyTasks.removeElementAt( i ) ;
				}
			}
			
			for ( int i = 0; i < skuItems.size(); ++i )
			{
				BillingItem item = ( BillingItem )skuItems.elementAt( i ) ;
				// Flag-2 items are disabled, so the ones with non-zero state or the used mark
				// qualify for type 0 tasks in the processTasks call below.
				if ( item.hasFlag( 2 ) )
				{
					item.enabled = false;
					item.state.get() ;
				}
			}
			
			// With reset false, updateItems skips flag-1 items, so none are handled on the UI
			// thread during a reset.
			processTasks( false );
		}
		finally
		{
			resetting = false ;
		}
	}
	
	/**
	 * Itemの状態と消費可能タスクを保存します。
	 */
	public final byte[] saveTasks() throws IOException
	{
		ByteArrayOutputStream baos = null ;
		
		try
		{
			baos = new ByteArrayOutputStream() ;
			// Layout: needsSync, an int count, an int id and enabled flag for each flag-2 item,
			// then a short count and the usable tasks; restoreTasks reads the same order.
			StreamUtil.writeBoolean( baos, needsSync ) ;
			
			Vector items = getPersistentItems() ;
			
			StreamUtil.writeInt( baos, items.size() ) ;
			
			//	アイテムの状態を保存する
			for ( int i = 0 ; i < items.size() ; ++i )
			{
				BillingItem item = ( BillingItem )items.elementAt( i ) ;
				StreamUtil.writeInt( baos, item.id ) ;
				StreamUtil.writeBoolean( baos, item.enabled ) ;
			}
			
			Vector usables = collectTasks( true ) ;
			
			StreamUtil.writeShort( baos, ( short )usables.size() ) ;
			
			for ( int i = 0 ; i < usables.size() ; ++i )
			{
				( ( ApplyTask )usables.elementAt( i ) ).writeTo( baos ) ;
			}
			
			return baos.toByteArray() ;
		}
		finally
		{
			if ( baos != null )
			{
				baos.close() ;
			}
		}
	}
	
	/**
	 * フラグ2を持つ全アイテムを取得します。
	 */
	protected final Vector getPersistentItems()
	{
		// Keeps skuItems order, so id 0 is never included.
		Vector items = new Vector() ;
		
		for ( int i = 0; i < skuItems.size(); ++i )
		{
			BillingItem item = ( BillingItem )skuItems.elementAt( i ) ;
			
			if ( item.hasFlag( 2 ) )
			{
				items.addElement( item ) ;
			}
		}
		
		return items ;
	}
}
