/*
 * Runs a friend feature as one form class whose screen number picks one of sixteen layouts and
 * input handlers: nickname entry and rename, the paged friend list, ID search, dialogs for
 * sending, accepting, rejecting and deleting requests, and animated bonus and reward screens. On
 * each frame, draw centres a 240x240 area and calls drawScreen, while tick runs handleInput and
 * then sets soft keys from screenSlots. A screen moves on by opening a new FriendForm with preset
 * fields through openForm, and returns with close. A task started on the worker thread hides the
 * screen behind ConnectForm and suspends key handling until worker is null again. Touch areas
 * report back through getValue and setValue, which map id groups onto selection or subMode.
 */
package system.form;

import form.FormManager;
import form.GameForm;
import form.MyFormBase;
import form.SubForm;

import java.io.IOException;

import ralrarex.android.form.FormBase;
import ralrarex.android.graph.Graph;
import ralrarex.android.io.Storage;
import ralrarex.android.surface.TouchComponent;
import ralrarex.android.surface.TouchEvent;
import ralrarex.android.surface.TouchOption;
import ralrarex.android.system.RalrarexBase;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.ResourceManager;
import ralrarex.android.ui.Seb;
import ralrarex.android.ui.TextLayout;
import ralrarex.android.util.BitUtil;
import ralrarex.android.util.SecureInt;
import ralrarex.android.util.SecureString;
import ralrarex.android.util.StringUtil;
import ralrarex.common.cfg.Config;

import main.AppData;

import surface.GameView;

import system.KairoText;
import system.friend.MyFriend;
import system.friend.ui.Friend;
import system.friend.ui.FriendData;
import system.panel.InputPanel;

/**
 * An instance is set up for one screen before it is opened: the constructor or createMessageForm
 * sets screen, and the opening code fills selectedFriend or rewardCount as that screen needs.
 * Static members (resources, hitArea and the drawing helpers) are shared by every instance, and
 * drawFriendCard is public and static, so it needs no form instance.
 */
public class FriendForm extends MyFormBase {
	/**
	 * Sprite and image set loaded from friend.dat by loadResources; it stays null until a load
	 * succeeds and is shared by all instances.
	 */
	protected static ResourceManager resources;
	
	public static final int white=Graphics.rgb(255,255,255);
	public static final int black=Graphics.rgb(0,0,0);
	public static final int red=Graphics.rgb(255,0,0);
	public static final int green=Graphics.rgb(0,255,0);
	public static final int blue=Graphics.rgb(0,0,255);
	public static final int lightBlue=Graphics.rgb(0,128,255);

	//touch area of the friend card, returned by drawFriendCard
	private static int[] hitArea=new int[4];
	
	/**
	 * Screen number from 0 to 15. It indexes screenSlots in enter and tick, so any other value
	 * throws there. It is public because createMessageForm sets it on a new form and screen 6
	 * reads it from the form it opened.
	 */
	public int screen;
	/**
	 * Secondary choice. On screen 2 it tells which bottom button row 5 means (0 for the guide, 1
	 * for mailing the own ID). On screen 3 a nonzero value makes the next confirm send the invite
	 * mail and reset it to 0.
	 */
	private int subMode;
	/**
	 * Update counter, advanced once per handleInput and wrapped by modulo Integer.MAX_VALUE. It is
	 * passed to the button renderers and picks the animation frames on screen 11.
	 */
	private int tick;
	/**
	 * Animation clock of screens 7 and 12 to 15, advanced only in their handleInput branches.
	 * drawScreen gates each stage on it (panels at 8 and 16, buttons and input at 24, sound at 30,
	 * closing at 50) and uses it as the growing clip height of revealed text.
	 */
	private int frameCount;
	/**
	 * Current page of the friend list, five rows per page; the 65536 and 262144 keys on screen 2
	 * wrap it over pageCount.
	 */
	private int pageIndex;
	/**
	 * Focused control. On most screens it is 0 or 1 for two controls. Screen 0 can also reach 2 by
	 * touch, and screen 2 uses 0 to 4 for list rows and 5 for the button row.
	 */
	private int selection;
	/**
	 * Reward amount that screen 12 copies in from getRate before it clears the stored counter;
	 * screen 13 draws it and passes it to MyFriend.commit.
	 */
	private int rewardCount;
	/**
	 * Pre-laid-out text, built only for screen 10 by createMessageForm and for screen 11 by enter.
	 * drawScreen uses it for those screens without a null check.
	 */
	private TextLayout textLayout;
	/**
	 * Text field content on screens 0, 1 and 3, set to the empty string or the saved name in enter
	 * and replaced only by non-empty InputPanel results. On screen 10 it holds the note line.
	 */
	String inputText;
	/**
	 * Search input with commas removed, stored just before SearchTask is started with this form.
	 */
	String friendId;
	/**
	 * Shared friend state from FriendData.getInstance, set in enter. The screen code assumes enter
	 * has already run.
	 */
	FriendData friendData;
	/**
	 * Friend that dialog screens 4 to 9 and 15 show and act on. The form that opens such a screen
	 * sets it first, and those screens dereference it without a check.
	 */
	public Friend selectedFriend;
	/**
	 * Background task thread. While it is non-null, drawScreen shows ConnectForm, handleInput
	 * skips every screen branch, and tick and enter show soft keys from slot 0.
	 */
	Thread worker;
	/**
	 * Reject form opened from screen 6. While it is set, the next update of screen 6 acts on it
	 * instead of reading keys, and then clears it.
	 */
	FriendForm pendingForm;
	
	
	/**
	 * Leaves screen at 0 and the other fields at their defaults; createMessageForm uses this
	 * constructor and then sets screen 10.
	 */
	public FriendForm(){
		super(901);
	}
	
	/**
	 * Creates a form for the given screen with the focus on the first control.
	 */
	public FriendForm(int screenIndex){
		super(901);
		this.screen=screenIndex;
		this.selection=0;
	}

	/**
	 * Both arguments are indices into AppData.softKeys, taken from a screenSlots row.
	 */
	private void applySoftKeys(int left,int right){
		setSoftKeys(AppData.softKeys[left],AppData.softKeys[right]);
	}
	
	private static void drawRectFrame(Graphics g,int x,int y,int w,int h,int color){
		g.setColor(color);
		g.drawRect(x,y,w,h);
	}
	
	/**
	 * Draws a w by h box. The outline call gets w-1 and h-1, and the fill starts one pixel in with
	 * w-2 and h-2 so it stays inside the outline. Example: drawFrame at 12,60 with 216x143 fills
	 * from 13,61 with 214x141.
	 */
	private static void drawFrame(Graphics g,int x,int y,int w,int h,int borderColor,int fillColor){
		drawRectFrame(g, x,   y,   w-1, h-1, borderColor);
		fillBlock(g, x+1, y+1, w-2, h-2, fillColor);
	}

	
	/**
	 * Fills a vertical gradient in bands of 4 pixels, stepping each channel once per band and
	 * clamping it to 0..255. A zero or negative width or height draws nothing. Example: h=139
	 * gives 35 steps and 35 bands (34 of 4 pixels and a last one of 3), and red going from 1 to
	 * 107 rises by about 3.03 per band.
	 */
	private static void fillGradient(Graphics g, int x,int y,int w,int h,int c1r,int c1g,int c1b,int c2r,int c2g,int c2b){
		int steps=h/4+1;
		if(h<=0||w<=0){
			return ;
		}
		int bottom=y+h;
		double stepR,stepG,stepB;
		// Steps are kept as doubles so fractional increments add up over the bands. The last band
		// gets c1 plus (bands-1) steps, so c2 is approached but not reached: with h=139, red ends
		// near 1+34*3.03, about 103.97.
		stepR=(double)(c2r-c1r)/steps;
		stepG=(double)(c2g-c1g)/steps;
		stepB=(double)(c2b-c1b)/steps;
		double currentR=c1r+stepR*0.0;//color r
		double currentG=c1g+stepG*0.0;//color g
		double currentB=c1b+stepB*0.0;//color b
		
		// y itself is the loop variable and moves by bandH on each pass; the channels advance
		// after each band is drawn.
		for(;y<bottom;){
			if(currentR > 255.0){
				currentR = 255.0;
			}
			if(currentR < 0.0){
				currentR = 0.0;
			}
			if(currentG > 255.0){
				currentG = 255.0;
			}
			if(currentG < 0.0){
				currentG = 0.0;
			}
			if (currentB > 255.0){
				currentB = 255.0;
			}
			if(currentB < 0.0){
				currentB = 0.0;
			}


			// The casts truncate, so a channel value of 103.97 is drawn as 103.
			g.setColor(Graphics.rgb((int)currentR, (int)currentG, (int)currentB));
			
			//bands of 4 pixels, the last one clipped to the bottom
			int bandH;
			if(y+4>bottom){
				bandH=bottom-y;
			}
			else{
				bandH=4;
			}
			g.fillRect(x,y,w,bandH);
			y+=bandH;
			currentG+=stepG;
			currentB+=stepB;
			currentR+=stepR;
		}
	}
	
	/**
	 * Draws n with the digit frames of sprite 17, centered on x, each digit as wide as
	 * seb.getPart(0,0)[4]. Frames 0..9 are the digit values. A minus sign uses frame 45 when the
	 * sprite has more than 45 frames, otherwise a shadowed "-" string. Zero still draws one digit.
	 */
	private static void drawNumber(Graphics g,long n,int x,int y){
		// Reads the shared resources directly, so it relies on an earlier successful
		// loadResources.
		ResourceManager r=resources;
		Seb seb=r.sebs[17];
		int digitW = seb.getPart(0,0)[4];
		int sign=0;
		
		if(n<0){sign=1;}
		if(n<0){n*=-1;}
		
		
		// digits counts the digits and place ends as the place value of the leading digit.
		// Example: n=-305 gives sign 1, digits=3 and place=100, and the start moves left by
		// 4*digitW/2 to fit three digits plus the sign.
		long digits=1;
		long place = 1; 
		long rest=n;
		
		while(rest/10>0){
			rest=rest/10;
			place*=10;
			digits++;
		}
		//center the digits, with room for the minus sign
		x-=(((sign==1?digits+1:digits)*(digitW+0))-0)/2;
		if(sign==1){
			if(45<seb.getFrameCount()){
				seb.drawFrame(g,x,y,r.images, 45);
			}
			else{
				g.setColor(white);
				g.drawString("-", x+1, y+1);
				g.setColor(black);
				g.drawString("-",x,y);
			}
			
			x+=digitW+0;
		}
		for (int i = 0; i < digits; i++) {
			// n/place is the leading remaining digit and also the frame index. Example: n=305
			// draws frame 3 (place 100, n becomes 5), then 0 (place 10), then 5 (place 1).
			seb.drawFrame(g,x,y,r.images, (int) (n/place));
			n=n%place;
			place/=10;
			x+=digitW+0;
		}
	}
	
	/**
	 * Draws the random-friend card centered on centerX and returns its touch rectangle. It returns
	 * null when the resources did not load or no random friend exists. The returned array is the
	 * shared hitArea, so each call overwrites the previous result.
	 */
	public static int[] drawFriendCard(Graphics g,int centerX){
		// Called on every card draw; it loads only while resources is null, so after one success
		// it does nothing.
		loadResources();
		FriendData data=MyFriend.getInstance();

		int[]res=null;
		if(resources!=null&&data.hasRandomFriend()){
			Friend friend=data.getRandomFriend();
			// The card is 148x51, with its left edge 75 pixels left of centerX and a fixed y of
			// 15; the gradient starts one pixel inside it.
			int x=centerX-75,y=15,w=148,h=51;
			g.setEffect(1,200,55);
			fillGradient(g, x+1, y+1, w, h, 99,   84,  149,159, 128, 186);
			
			g.resetEffect();
			g.setRgbColor(92, 50, 104);

			g.drawRect(x, y, w, h);

			g.setColor(white);
			g.drawString(KairoText.format("<0>\u3055\u3093",SecureString.toPlain(friend.friendName)),centerX,19.0F,2);

			// playTime is divided by 60 before it is formatted into the second line.
			g.drawString(KairoText.format("\uff8c\uff9f\uff9a\uff72 <0>\u6642\u9593",""+friend.playTime.get()/60),centerX,35.0F,2);

			g.setColor(Graphics.rgb(85,50,16));
			g.drawBorderString(KairoText.get("\u7533\u8acb\u3057\u3066\u307f\u308b"),centerX, 52.0F, Graphics.rgb(255,246,222),2);
			
			
			resources.sebs[1].drawFrame(g, x+4, 65.0F, resources.images,2);
			resources.sebs[1].drawFrame(g, x+129,65.0F,resources.images,1);
			resources.sebs[0].drawFrame(g, x+42, 4.0F, resources.images,0);
			// The hit rectangle is 2 pixels wider and taller than w and h, so it also covers the
			// outline drawn from x,y.
			hitArea[0]=x;
			hitArea[1]=y;
			hitArea[2]=w+2;
			hitArea[3]=h+2;
			res=hitArea;
			
		}
		return res;
	}
	
	/**
	 * Delegates to appData.renderButton with this form and tick and returns its int array, which
	 * the callers pass to GameView.addTouch as the touch rectangle.
	 */
	private int[] drawButton(Graphics g,String text,int x,int y,boolean focus,int style,boolean decorate){
		return appData.renderButton(g, text, x, y, focus, style, decorate,this,tick);
	}
	
	/**
	 * Same as drawButton but for a text-only button; the result is again the touch rectangle.
	 */
	private int[] drawTextButton(Graphics g,String text,boolean focus,boolean decorate){
		return appData.renderTextButton(g, text, focus, decorate, this,tick);
	}
	
	private void drawScreen(Graphics g){
		// True only when an active game exists and its stateValues[56] is nonzero. Screens 12 to
		// 15 then darken everything from y=24 down before drawing.
		boolean backDropFrame=false;
		if(appData.activeGame!=null){
			backDropFrame=appData.activeGame.stateValues[56]!=0;
		}
		ResourceManager r=resources;
		// While a task runs, only the connection indicator is drawn, so no touch areas are
		// registered for the screen.
		if(worker!=null){
			ConnectForm.show(g);
		}
		else{
			if(screen==0){
			//nickname registration
				drawFrame(g,12,60,216,143,Graphics.rgb(0x95,0x95,0xab),Graphics.rgb(0xcc,0xce,0xf1));
				// The gradient lies 2 pixels inside the 216x143 frame on every side.
				fillGradient(g,14,62,212,139,1,125,255,107,220,255);
				
				g.setColor(Graphics.rgb(70,70,70));
				g.setColor(Graphics.rgb(207,245,255));
				g.drawString(KairoText.get("\u3042\u306a\u305f\u306e\uff86\uff6f\uff78\uff88\uff70\uff91\u3092\u5165\u529b\u3057\u3066\u306d"),120.0F,70.0F,2);
				g.setColor(Graphics.rgb(154,183,192));
				g.drawString(KairoText.get("\u203b\u3042\u3068\u3067\u5909\u66f4\u3067\u304d\u308b\u3088\u203b"),120.0F,88.0F,2);
				
				drawFrame(g,36,107,171,24,Graphics.rgb(184,184,184),white);
				g.setRgbColor(0xa6, 0xa7, 0xb3);
				String hint=KairoText.get("\u3053\u3053\u3092\u30bf\u30c3\u30c1");
				// The typed text replaces the placeholder once it is non-empty.
				if(inputText!=null&&inputText.length()>0){
					hint=inputText;
				}
				g.drawString(hint,120.0F,113.0F,2);
				// Touch ids here carry 0x20000 in their high half, which getValue and setValue treat as
				// selection. The low bits equal the selection value this branch highlights for the
				// same control.
				GameView.addTouch(g, 3, 36, 107, 171, 24, 0x20000, TouchOption.create().setMargins(5, 5, 10, 10));
				// Key handling for this screen wraps selection over 0..1 only, so selection 2 (the
				// third control) can only come in through setValue.
				if(selection==0)
					AppData.parts.sebs[6].draw(g,207.f, 119.f,AppData.parts.images);
				g.setColor(Graphics.rgb(207,245,255));
				// The returned rectangle is registered right after the button is drawn, so the
				// touch area always matches where the button landed.
				int[]area=drawTextButton(g,KairoText.get("\u5229\u7528\u898f\u7d04\u3092\u8aad\u3080(\u5fc5\u8aad)"),selection==2,selection==2);
				GameView.addTouch(g, 3, area[0],area[1],area[2],area[3], 0x20002, TouchOption.create().setMargins(40, 40, 10, 10));
				
				g.setColor(Graphics.rgb(70,70,70));
				area=drawButton(g,KairoText.get("\u898f\u7d04\u306b\u540c\u610f\u3057\u3066\u904a\u3076"),120,170,true,20,selection==1);
				GameView.addTouch(g, 3, area[0],area[1],area[2],area[3], 0x20001, TouchOption.create().setMargins(40, 40, 10, 20));
				
				r.sebs[2].drawFrame(g, 154.0F, 184.0F,r.images,0);
				
			}
			else if(screen==1){
			//new nickname
				drawFrame(g,12,60,216,128,Graphics.rgb(0x95,0x95,0xab),Graphics.rgb(0xcc,0xce,0xf1));
				fillGradient(g,14,62,212,124,1,125,255,107,220,255);
				
				g.setColor(Graphics.rgb(207,245,255));
				g.drawString(KairoText.get("\u65b0\u3057\u3044\uff86\uff6f\uff78\uff88\uff70\uff91\u3092\u5165\u529b\u3057\u3066\u306d"),120.0F,88.0F,2);

				drawFrame(g,36,107,171,24,Graphics.rgb(184,184,184),white);
				g.setRgbColor(0xa6, 0xa7, 0xb3);
				String hint=KairoText.get("\u3053\u3053\u3092\u30bf\u30c3\u30c1");
				if(inputText!=null&&inputText.length()>0)
					hint=inputText;
				g.drawString(hint,120.0F,113.0F,2);
				GameView.addTouch(g, 3, 36, 107, 171, 24, 0x20000, TouchOption.create().setMargins(5, 5, 10, 10));

				if(selection==0)
					AppData.parts.sebs[6].draw(g,207.f, 119.f,AppData.parts.images);
				g.setColor(Graphics.rgb(207,245,255));
				g.drawString(KairoText.get("\u203b\u3042\u3068\u3067\u5909\u66f4\u3067\u304d\u308b\u3088\u203b"),120.0F,137.0F,2);
				
				g.setColor(Graphics.rgb(70,70,70));
				int[]area=drawButton(g,KairoText.get("OK"),120,163,true,20,selection==1);
				GameView.addTouch(g, 3, area[0],area[1],area[2],area[3], 0x20001, TouchOption.create().setMargins(40, 40, 10, 20));
				
				r.sebs[2].drawFrame(g, 154.0F, 169.0F,r.images,0);
				
			}
			else if(screen==2){
			//friend list
				int pageCount=(friendData.maxFriends+5-1)/5;
				
				// The caption joins savedProperty.strings[0], the value the rename screen edits, with
				// ints[1] divided by 60.
				String cap=KairoText.format("<0>  ", ""+friendData.savedProperty.strings[0])+KairoText.format("<0>\u6642\u9593", ""+friendData.savedProperty.ints[1].get()/60);
				int[]dialogArea;
				
				// pageCount is the ceiling of maxFriends/5, so 12 friends give 3 pages. The paging
				// form of drawDialog is used only when there is more than one page.
				if(pageCount>1){
					dialogArea=drawDialog(g, 224, 224, cap, 11, 2, 21, pageIndex, pageCount);
				}else{
					dialogArea=drawDialog(g, 224, 224, cap, 11, 2, 21, 4);
				}
				
				// Positions on this screen are offsets from dialogArea entries: [6] for y, [9] for
				// the left x, and [7] for the right-hand texts.
				int y=dialogArea[6]+5;
				int x=dialogArea[9]+6;
				

				g.setRgbColor(130,130,130);
				g.drawString(textFormat("10,,+1"),KairoText.get("\u3042\u306a\u305f\u306eID"),x+8,y);

				//own ID with thousands separators
				String ownId=FriendData.getBaseInfo();
				String groupedId;
				// Inserts a comma before every third digit counted from the end, never at the
				// front: "123456789" becomes "123,456,789" and "1234" becomes "1,234". A null ID
				// throws inside the try and leaves groupedId empty.
				try {
					groupedId = "";
					for (int i = ownId.length() - 1; i >= 0; i--) {
						groupedId = ownId.substring(i, i + 1) + groupedId;
						int fromEnd = ownId.length() - 1 - i;
						if (i != 0 && fromEnd % 3 == 2) {
							groupedId = "," + groupedId;
						}
					}
				}catch (Exception e){
					groupedId="";
				}

				g.drawString(textFormat("10,,+1"),KairoText.get(groupedId),dialogArea[7]-8-8,y,4);
				
				int textLeft=dialogArea[9]+10;
				int textRight=dialogArea[7]-10;
				// Rows start 20 pixels below dialogArea[6], under the own-ID line.
				int rowY=dialogArea[6]+20+0;
				

				for (int i=0;i<5;i++){
					int index=pageIndex*5+i;
					if(index<friendData.maxFriends){
						// This row mapping must match the one in handleInput for screen 2. With
						// pending requests and a free slot, the request row is the last row when
						// maxFriends is 5 or less, and row 0 otherwise, with the friends from row
						// 1 on shifted down by one. Example: with maxFriends 12, index 3 shows
						// friends.elementAt(2).
						int requestRow=0;
						Friend friend=null;
						//while requests are pending, one row shows the first request
						if(friendData.pendingFriends.size()>0&&friendData.friends.size()<friendData.maxFriends){
							
							
							if(friendData.maxFriends<=5){
								if(index==friendData.maxFriends-1){
									requestRow=1;
								}
								else if(index<friendData.friends.size()){
									friend=(Friend) friendData.friends.elementAt(index);
								}
							}
							else{
								if(index==0){
									requestRow=1;
								}
								else if(index-1<friendData.friends.size()){
									friend=(Friend) friendData.friends.elementAt(index-1);
								}
							}

						}
						else{
							if(index<friendData.friends.size()){
								friend=(Friend) friendData.friends.elementAt(index);
							}

						}
						// Friend rows put their single line at middleY; request rows use topLineY
						// and bottomLineY for two lines.
						int topLineY=rowY+2;
						int middleY=rowY+10;
						int bottomLineY=rowY+18;
						
						
						// Each row is 32 pixels high. A row shows either a friend, the first
						// pending request or an empty slot, and rowY advances for all 5 slots even
						// past maxFriends.
						if(friend!=null){
							drawFrame(g, dialogArea[9]+3, rowY, 196, 32, Graphics.rgb(0x1f,0x50,0x4b),white);
							g.setColor(black);
							
							g.drawString(textFormat("10,,+1"),KairoText.format("<0>\u3055\u3093",SecureString.toPlain(friend.friendName)),textLeft+2,middleY, 1);
							g.setColor(red);
							g.drawString(textFormat("10,,+1"),KairoText.formatNumber("<0>\u6642\u9593",friend.playTime.get()/60),textRight-2,middleY, 4);
						}
						
						else if(requestRow!=0){

							drawFrame(g, dialogArea[9]+3, rowY, 196, 32, Graphics.rgb(0x1f,0x50,0x4b),white);
							
							final Friend request=(Friend) friendData.pendingFriends.firstElement();
							g.setColor(black);
							g.drawString(textFormat("10,,+1"),KairoText.format("<0>\u3055\u3093",SecureString.toPlain(request.friendName)),textLeft,topLineY,1);
							g.drawString(textFormat("10,,+1"),KairoText.format("<0>\u6642\u9593",""+request.playTime.get()/60),textRight, topLineY, 4);
							g.drawString(textFormat("10,,+1"),KairoText.get("\u304b\u3089\u7533\u8acb\u304c\u3042\u308a\u307e\u3059\u3002"),textLeft, bottomLineY, 1);
							// The count of other requests is shown only when more than one is
							// pending.
							if(friendData.pendingFriends.size()-1>0){
								g.drawString(textFormat("10,,+1"),KairoText.formatNumber("\u4ed6<0>\u4ef6",friendData.pendingFriends.size()-1), textRight, bottomLineY, 4);
							}

						}
						else{
							drawFrame(g, dialogArea[9]+3, rowY, 196, 32, Graphics.rgb(0x1f,0x50,0x4b),Graphics.rgb(89, 167, 153));
							g.setColor(white);
							g.drawString(textFormat("10,,+1"),KairoText.get("\u30d5\u30ec\u30f3\u30c9\u3092\u63a2\u3059"),120.0F,middleY, 2);
						}
						// The cursor is drawn only while the form is shown and only for list rows;
						// row 5 is shown through the focused button instead.
						if(isShown()&&i==selection){
							AppData.parts.sebs[6].draw(g, dialogArea[9]+3+196, rowY+14, AppData.parts.images);
						}

						// Every row that exists on this page gets a touch area, empty slots
						// included.
						GameView.addTouch(g, 3, dialogArea[9]+3, rowY, 196, 32,0x20000|i, TouchOption.create().setMargins(5, 5, 0, 0));
					}
					rowY+=32;
				}

				// The two bottom buttons sit at one third and two thirds of the dialog width
				// dialogArea[10], each pushed 16 pixels outward.
				int leftButtonX=dialogArea[9]+1*dialogArea[10]/3-16;
				int rightButtonX=dialogArea[9]+2*dialogArea[10]/3+16;
				g.setColor(black);
				int buttonY=buttonRowY(dialogArea[8]);
				
				int[]area=drawButton(g, KairoText.get("\uff8c\uff9a\uff9d\uff84\uff9e\u8aac\u660e"), leftButtonX, buttonY, selection==5&&subMode==0, 10, selection==5&&subMode==0);
				// When setValue receives selection 5 or 6 on this screen, it stores row 5 with subMode 0
				// or 1. That is how these two buttons get highlighted.
				GameView.addTouch(g, 3, area[0],area[1],area[2],area[3], 0x20005, TouchOption.create().setMargins(20, 20, 10, 10));
				area=drawButton(g, KairoText.get("ID\u3092\u6559\u3048\u308b"), rightButtonX, buttonY, selection==5&&subMode==1, 10, selection==5&&subMode==1);
				GameView.addTouch(g, 3, area[0],area[1],area[2],area[3], 0x20006, TouchOption.create().setMargins(20, 20, 10, 10));
				
			}
			else if(screen==3){
			//own ID and friend search

				drawFrame(g,12,60,216,128,Graphics.rgb(0x95,0x95,0xab),Graphics.rgb(0xcc,0xce,0xf1));
				fillGradient(g,14,62,212,124,1,125,255,107,220,255);

				g.setColor(Graphics.rgb(207,245,255));
				g.drawString(KairoText.get("\u3042\u306a\u305f\u306eID\u306f\u3053\u3061\u3089(\uff80\uff6f\uff81\u3057\u3066\u306d)"),120.0F,70.0F,2);
				
				drawFrame(g,36,85,171,24,Graphics.rgb(0x6a, 0x6a, 0x6a),Graphics.rgb(0x98, 0x98, 0x98));
				g.setColor(white);
				
				String ownId=FriendData.getBaseInfo();
				String groupedId;
				try {
					groupedId = "";
					for (int i = ownId.length() - 1; i >= 0; i--) {
						groupedId = ownId.substring(i, i + 1) + groupedId;
						int fromEnd = ownId.length() - 1 - i;
						if (i != 0 && fromEnd % 3 == 2) {
							groupedId = "," + groupedId;
						}
					}
				}catch (Exception e){
					groupedId="";
				}
				g.drawString(groupedId,120.0F,92.0F,2);

				// The own-ID box uses the 0x3e80000 group, which getValue and setValue treat as subMode. A
				// nonzero subMode makes the next confirm on this screen send the invite mail.
				GameView.addTouch(g, 3, 36, 85, 171, 24, 0x3e80001, TouchOption.create().setMargins(40, 40, 10, 10));
				
				
				
				g.setColor(Graphics.rgb(207,245,255));
				g.drawString(KairoText.get("\u691c\u7d22\u306f\u3053\u3061\u3089"),120.0F,116.0F,2);
			
				drawFrame(g,36,131,171,24,Graphics.rgb(184,184,184),white);
				g.setRgbColor(0xa6, 0xa7, 0xb3);
				String hint=KairoText.get("\u3053\u3053\u306b\u5165\u529b");
				if(inputText!=null&&inputText.length()>0)
					hint=inputText;
				g.drawString(hint,120.0F,137.0F,2);
				
				GameView.addTouch(g, 3, 36, 131, 171, 24, 0x20000, TouchOption.create().setMargins(5, 5, 20, 5));
				
				// The field cursor is drawn only when this form is the top form, so it is hidden
				// while another form is above this one.
				if(forms.getTopForm()==this&&selection==0){
					AppData.parts.sebs[6].draw(g,207.f, 143.f,AppData.parts.images);
				}
				g.setColor(Graphics.rgb(70,70,70));
				int[]area=drawButton(g,KairoText.get("\u691c\u7d22"),120,163,true,10, selection==1);
				GameView.addTouch(g, 3, area[0],area[1],area[2],area[3], 0x20001, TouchOption.create().setMargins(40, 40, 10, 20));
				
			}
			else if(screen==4){
			//confirm sending a request

				int[]dialogArea;
				dialogArea=drawDialog(g, 212, 118, KairoText.get("\u78ba\u8a8d"), 5, 6, 7, 4);

				int y=dialogArea[6]+13;
				int x=dialogArea[9]+13;
				// The same sprite frame is drawn at both upper corners, 13 pixels in from the left
				// and 34 from the right.
				r.sebs[3].drawFrame(g, x, y,r.images,0);

				x=dialogArea[7]-34;
				r.sebs[3].drawFrame(g, x, y,r.images,0);
				
				g.setColor(black);
				y=dialogArea[6]+11;
				g.drawString(StringUtil.fillTemplate(KairoText.get("<0>\u3055\u3093"),SecureString.toPlain(selectedFriend.friendName)),120.0F,y,2);
				y=dialogArea[6]+27;
				g.drawString(StringUtil.fillTemplate(KairoText.get("\uff8c\uff9f\uff9a\uff72 <0>\u6642\u9593"),""+selectedFriend.playTime.get()/60),120.0F,y,2);
				g.setColor(Graphics.rgb(181,181,186));
				
				y=dialogArea[6]+46;
				g.drawString(KairoText.get("\u627f\u8a8d\u307e\u3067\u6642\u9593\u304c\u304b\u304b\u308a\u307e\u3059"),120.0F,y,2);
				
				int leftButtonX=dialogArea[9]+1*dialogArea[10]/3-16;
				int rightButtonX=dialogArea[9]+2*dialogArea[10]/3+16;
				g.setColor(black);
				// The buttons sit 19 pixels above dialogArea[8].
				y=dialogArea[8]-19;

				int[]area=drawButton(g, KairoText.get("\u7533\u8acb\u3059\u308b"), leftButtonX, y, selection==0,10,selection==0);
				GameView.addTouch(g, 3, area[0],area[1],area[2],area[3], 0x20000, TouchOption.create().setMargins(20, 20, 10, 10));
				area=drawButton(g, KairoText.get("\u3084\u3081\u308b"), rightButtonX, y, selection==1,10,selection==1);
				GameView.addTouch(g, 3, area[0],area[1],area[2],area[3], 0x20001, TouchOption.create().setMargins(20, 20, 10, 10));

				
			}
			else if(screen==5){
			//request sent

				int[]dialogArea;
				dialogArea=drawDialog(g, 232, 118, KairoText.get("\u5831\u544a"), 4, 6, 7, 4);
												
				g.setColor(black);
				int y=dialogArea[6]+11;
				g.drawString(textFormat(",,+16"),KairoText.format("<0>\u3055\u3093",SecureString.toPlain(selectedFriend.friendName)),120.0F,y,2);
				
				y=dialogArea[6]+27;
				g.drawString(textFormat(",,-16"),KairoText.get("\u306b\u7533\u8acb\u3057\u307e\u3057\u305f\u3002"),120.0F,y,2);
				g.setColor(Graphics.rgb(181,181,186));
				
				y=dialogArea[6]+46;
				g.drawString(KairoText.get("\u8a31\u53ef\u3055\u308c\u308b\u307e\u3067\u304a\u5f85\u3061\u304f\u3060\u3055\u3044"),120.0F,y,2);
				
				// This screen shifts both buttons 8 pixels right of the usual -16 and +16
				// placement, to -8 and +24.
				int leftButtonX=dialogArea[9]+1*dialogArea[10]/3-8;
				int rightButtonX=dialogArea[9]+2*dialogArea[10]/3+24;
				g.setColor(black);
				
				y=dialogArea[8]-19;
				
				int[]area=drawButton(g, KairoText.get("\u53cb\u9054\u306b\u77e5\u3089\u305b\u3088\u3046"), leftButtonX, y, selection==0,10,selection==0);
				GameView.addTouch(g, 3, area[0],area[1],area[2],area[3], 0x20000, TouchOption.create().setMargins(20, 20, 10, 10));
				area=drawButton(g, KairoText.get("\u9589\u3058\u308b"), rightButtonX, y, selection==1,10, selection==1);
				GameView.addTouch(g, 3, area[0],area[1],area[2],area[3], 0x20001, TouchOption.create().setMargins(20, 20, 10, 10));
				
			}
			else if(screen==6){
			//incoming request
				int[]dialogArea;
				dialogArea=drawDialog(g, 212, 118, KairoText.get("\u78ba\u8a8d"), 5, 6, 7, 4);

				int y=dialogArea[6]+13;
				int x=dialogArea[9]+13;
				r.sebs[3].drawFrame(g, x, y,r.images,0);

				x=dialogArea[7]-34;
				r.sebs[3].drawFrame(g, x, y,r.images,0);
				
				g.setColor(black);
				y=dialogArea[6]+11;
				g.drawString(StringUtil.fillTemplate(KairoText.get("<0>\u3055\u3093"),SecureString.toPlain(selectedFriend.friendName)),120.0F,y,2);
				y=dialogArea[6]+27;
				g.drawString(StringUtil.fillTemplate(KairoText.get("\uff8c\uff9f\uff9a\uff72 <0>\u6642\u9593"),""+selectedFriend.playTime.get()/60),120.0F,y,2);
				g.setColor(Graphics.rgb(181,181,186));
				
				y=dialogArea[6]+46;
				g.drawString(KairoText.get("\u53cd\u6620\u307e\u3067\u6642\u9593\u304c\u304b\u304b\u308a\u307e\u3059"),120.0F,y,2);
				
				int leftButtonX=dialogArea[9]+1*dialogArea[10]/3-16;
				int rightButtonX=dialogArea[9]+2*dialogArea[10]/3+16;
				g.setColor(black);
				
				y=dialogArea[8]-19;
				
				int[]area=drawButton(g, KairoText.get("\u627f\u8a8d\u3059\u308b"), leftButtonX, y, selection==0,10,selection==0);
				GameView.addTouch(g, 3, area[0],area[1],area[2],area[3], 0x20000, TouchOption.create().setMargins(20, 20, 10, 10));
				area=drawButton(g, KairoText.get("\u62d2\u5426\u3059\u308b"), rightButtonX, y, selection==1,10, selection==1);
				GameView.addTouch(g, 3, area[0],area[1],area[2],area[3], 0x20001, TouchOption.create().setMargins(20, 20, 10, 10));
			}
			else if(screen==7){
			//request accepted
				int[]dialogArea;
				dialogArea=drawDialog(g, 212, 132, KairoText.get("\u30d5\u30ec\u30f3\u30c9\u306e\u627f\u8a8d"), 5, 6, 21, 4);
				
				r.sebs[5].drawFrame(g, dialogArea[9]+4, dialogArea[6]+6,r.images,0);
				
				int x=dialogArea[9]+46;
				int y=dialogArea[6]+70;
				
				
				// Sprite 7 stays on frame 0 until frameCount reaches 30 and then cycles with
				// frameCount modulo its frame count.
				int frame=0;
				if(frameCount>=30){
					frame=frameCount;
				}
				int max=r.sebs[7].getFrameCount();
				
				r.sebs[7].drawFrame(g, x,y,r.images,frame%max);
				
				x=dialogArea[9]+46;
				y=dialogArea[6]+15;
				if(frameCount>=30){
					if(frameCount<46){
						// From frame 30 to 45, sprite 4 plays at one frame per 4 updates, giving
						// frames 0 to 3.
						frame=(frameCount-30)/4;
						r.sebs[4].drawFrame(g, x,y+8,r.images,frame);
						// The sound is started from drawing, on each draw made while frameCount
						// equals 30.
						if(frameCount==30){
							appData.playSe(11);
						}
					}

				}
				
				r.sebs[3].drawFrame(g, dialogArea[9]+94, dialogArea[6]+13,r.images,0);
				
				g.setColor(lightBlue);
				g.drawString(KairoText.get("\u30d5\u30ec\u30f3\u30c9\u5897\u52a0"), dialogArea[9]+124,dialogArea[6]+19,1);
				
				y=dialogArea[6]+41;				

				//text is revealed line by line as frames pass
				int h=240-y;
				// The clip height equals frameCount, so the text appears one pixel row per update
				// until it fills h, the space down to y=240.
				g.setClip(0.0F,y, 240.0F,frameCount>h? h:frameCount);
				TextLayout.drawText(g,StringUtil.fillTemplate(KairoText.get("<co=0070FF><0>\u3055\u3093</co><br>\u3092\u627f\u8a8d\u3057\u307e\u3057\u305f\u3002"),SecureString.toPlain(selectedFriend.friendName)), dialogArea[9]+102, y, 100.f, 30.f, black,4,alignsLeft()?1:2);

				g.resetClip();

				// The prompt decoration appears at frame 24, the same point from which handleInput
				// accepts closing.
				if(frameCount>=24){
					AppData.parts.sebs[10].draw(g,dialogArea[1]-8,dialogArea[2]-8,AppData.parts.images);
					
				}
				g.setColor(black);
				y=buttonRowY(dialogArea[8]);
				
				
				g.drawString(KairoText.get("\uff79\uff9e\uff70\uff91\u3092\u9032\u3081\u308b\u3068\uff8e\uff9e\uff70\uff85\uff7d\u304c\u3042\u308b\u304b\u3082"),120.0F,y,2);
				// This screen registers no touch areas of its own; it only sets touch layer 2.
				GameView.setTouchLayer(2);
			}
			else if(screen==8){
			//reject or delete
				int[]dialogArea;
				dialogArea=drawDialog(g, 212, 118, KairoText.get("\u78ba\u8a8d"), 5, 6, 7, 4);

				int y=dialogArea[6]+13;
				int x=dialogArea[9]+13;
				r.sebs[3].drawFrame(g, x, y,r.images,0);

				x=dialogArea[7]-34;
				r.sebs[3].drawFrame(g, x, y,r.images,0);
				
				g.setColor(black);
				y=dialogArea[6]+11;
				g.drawString(StringUtil.fillTemplate(KairoText.get("<0>\u3055\u3093"),SecureString.toPlain(selectedFriend.friendName)),120.0F,y,2);
				y=dialogArea[6]+27;
				g.drawString(StringUtil.fillTemplate(KairoText.get("\uff8c\uff9f\uff9a\uff72 <0>\u6642\u9593"),""+selectedFriend.playTime.get()/60),120.0F,y,2);
				g.setColor(Graphics.rgb(181,181,186));
				
				y=dialogArea[6]+46;
				g.drawString(KairoText.get("\u203b\u76f8\u624b\u306b\u306f\u901a\u77e5\u3055\u308c\u307e\u305b\u3093\u203b"),120.0F,y,2);
				
				int leftButtonX=dialogArea[9]+1*dialogArea[10]/3-16;
				int rightButtonX=dialogArea[9]+2*dialogArea[10]/3+16;
				g.setColor(black);
				y=dialogArea[8]-19;
				
				String cmd=KairoText.get("\u62d2\u5426\u3059\u308b");
				if(selectedFriend.status.get()==3)
					cmd=KairoText.get("\u524a\u9664\u3059\u308b");
				int[]area=drawButton(g, cmd, leftButtonX, y, selection==0,10, selection==0);
				GameView.addTouch(g, 3, area[0],area[1],area[2],area[3], 0x20000, TouchOption.create().setMargins(20, 20, 10, 10));
				area=drawButton(g, KairoText.get("\u3082\u3069\u308b"), rightButtonX, y, selection==1,10, selection==1);
				GameView.addTouch(g, 3, area[0],area[1],area[2],area[3], 0x20001, TouchOption.create().setMargins(20, 20, 10, 10));
				
			}
			else if(screen==9){
			//confirm deletion

				int[]dialogArea;
				dialogArea=drawDialog(g, 212, 118, KairoText.get("\u78ba\u8a8d"), 5, 6, 7, 4);

				int y=dialogArea[6]+13;
				int x=dialogArea[9]+13;
				r.sebs[3].drawFrame(g, x, y,r.images,0);

				x=dialogArea[7]-34;
				r.sebs[3].drawFrame(g, x, y,r.images,0);
				
				g.setColor(black);

				y=dialogArea[6]+11;
				TextLayout.drawText(g,StringUtil.fillTemplate(KairoText.get("<0>\u3055\u3093\n\u3092\u524a\u9664\u3057\u307e\u3059\u304b?"),SecureString.toPlain(selectedFriend.friendName)), 30.0F, y, 180.f, 28.0F, Graphics.rgb(55,55,55),4,34);
				
				g.setColor(Graphics.rgb(181,181,186));
				y=dialogArea[6]+46;
				g.drawString(KairoText.get("\u203b\u76f8\u624b\u306b\u306f\u901a\u77e5\u3055\u308c\u307e\u305b\u3093\u203b"),120.0F,y,2);
				
				int leftButtonX=dialogArea[9]+1*dialogArea[10]/3-16;
				int rightButtonX=dialogArea[9]+2*dialogArea[10]/3+16;
				g.setColor(black);
				y=dialogArea[8]-19;
				
				int[]area=drawButton(g, KairoText.get("\u524a\u9664\u3059\u308b"), leftButtonX, y, selection==0,10, selection==0);
				GameView.addTouch(g, 3, area[0],area[1],area[2],area[3], 0x20000, TouchOption.create().setMargins(20, 20, 10, 10));
				area=drawButton(g, KairoText.get("\u3082\u3069\u308b"), rightButtonX, y, selection==1,10, selection==1);
				GameView.addTouch(g, 3, area[0],area[1],area[2],area[3], 0x20001, TouchOption.create().setMargins(20, 20, 10, 10));
				
			}
			else if(screen==10){
			//message with a note
				int[]dialogArea;
				dialogArea=drawDialog(g, 212, 118, KairoText.get("\u5831\u544a"), 5, 6, 7, 4);

				int y=dialogArea[6]+13;
				int x=dialogArea[9]+13;
				r.sebs[3].drawFrame(g, x, y,r.images,0);

				x=dialogArea[7]-34;
				r.sebs[3].drawFrame(g, x, y,r.images,0);

				g.setColor(black);

				textLayout.draw(g, dialogArea[9]+34, dialogArea[6]+8);
				
				g.setColor(Graphics.rgb(181,181,186));
				g.drawString(textFormat("10,,+1"),inputText, 120.0F, dialogArea[6]+61, 2);

				AppData.parts.sebs[10].draw(g,dialogArea[1]-11,dialogArea[2]-11,AppData.parts.images);
				
				GameView.setTouchLayer(2);
			}
			else if(screen==11){
			//about friends
				int[]dialogArea;
				dialogArea=drawDialog(g, 224, 173, KairoText.get("\u30d5\u30ec\u30f3\u30c9\u306b\u3064\u3044\u3066"), 10, 5, 25, 4);

				textLayout.draw(g,dialogArea[9],dialogArea[6]);
				
				r.sebs[11].drawFrame(g, dialogArea[9]+17, dialogArea[8]-5,r.images, tick%(r.sebs[11].getFrameCount()));
				r.sebs[8].drawFrame(g, dialogArea[7]-17, dialogArea[8]-5,r.images,tick%(r.sebs[8].getFrameCount()));
				
				
				int y=buttonRowY(dialogArea[8]);
				drawButton(g, KairoText.get("\u9589\u3058\u308b"), 120, y, true, 10, true);
				GameView.addScreenTouch(2,TouchOption.create(2));
				
			}
			else if(screen==12){
			//friend bonus time
				if(backDropFrame){
					g.setEffect(1,48,0xcf);
					g.setColor(black);

					// ox and oy are handed back to g.setOrigin after the fill, undoing the g.setOrigin(0,0) for
					// the drawing that follows.
					int ox=g.getTranslateX();
					int oy=g.getTranslateY();
					g.setOrigin(0,0);
					g.fillRect(0.0F,24.0F,GameForm.width,GameForm.height);
					g.setOrigin(ox,oy);
					g.resetEffect();
				}
				
				g.getTranslateX();
				// The horizontal origin goes to 0 while the vertical offset is kept, so the bar
				// spans the full width from x=0.
				g.setOrigin(0,g.getTranslateY());

				// centerY is half of 240 minus the current vertical offset.
				int centerY=(240-g.getTranslateY())/2;
				int barW=GameForm.width;
				// The bar widens by (width-60)/4 per frame and stops at the full width. With a
				// width of 240 that is 45 per frame: 225 at frame 5 and the full 240 from frame 6.
				int w=frameCount*((barW-60)/4);
				if(w<=barW){barW=w;}
				// The height grows by 13 per frame and caps at 66 (65 at frame 5, 66 from frame
				// 6), and y keeps the bar centred on centerY.
				int barH=frameCount*13;
				if(barH>66){barH=66;}
				int y=centerY-barH/2;
				g.setEffect(1,192,63);
				drawStripedBar(g, y,barW, barH,Graphics.rgb(241, 178, 50),Graphics.rgb(234,215,12),Graphics.rgb(246,222,12));

				g.resetEffect();

				int x;
				if(frameCount>=16){
					// From frame 16, the 204-pixel panel slides from x=-204 towards the
					// horizontally centred position, driven by frameCount-16 through
					// Graph.interpolate.
					x=Graph.interpolate(-204,(GameForm.width-204)/2, 8,frameCount-16, 80);
					y=centerY-16;
					
					drawFrame(g, x, y, 204, 54, Graphics.rgb(0x07,0x38,0x9e), Graphics.rgb(206,217,152));
					fillGradient(g, x+2, y+2, 200, 50, 114,142,176,  80,86,155);
					g.setClip(x+2, y+2, 200.0F, 50.0F);
					
					// Before frame 24 one pair of side sprites animates; after that another pair
					// loops on frameCount-24. Both pairs are clipped to the panel interior.
					if(frameCount<24){
						int max=r.sebs[9].getFrameCount();
						r.sebs[11].drawFrame(g, x+16, y+57,r.images, frameCount%max);
						r.sebs[8].drawFrame(g, x+190, y+57,r.images, frameCount%max);
					}
					else{
						int max=r.sebs[13].getFrameCount();
						r.sebs[15].drawFrame(g, x+16, y+57,r.images, (frameCount-24)%max);
						r.sebs[12].drawFrame(g, x+190, y+57,r.images, (frameCount-24)%max);
					}
					g.resetClip();
					g.setColor(white);
					// Shows ints[3] split by 60 into quotient and remainder, e.g. 135 becomes 2 and
					// 15.
					String text=KairoText.format("\uff8c\uff9a\uff9d\uff84\uff9e\u304b\u3089 <co=254,233,1><0></co>\u6642\u9593<co=254,233,1><1></co>\u5206 \u53d6\u5f97",
							friendData.savedProperty.ints[3].get()/60+"\t"+friendData.savedProperty.ints[3].get()%60);
					
					TextLayout.drawText(textFormat("10,,+1"),g, text, x+102, y+5, white, 2);
					r.drawImage(g, x+59, y+9+9, 16);
					
					// getRate is drawn with drawNumber between image 16 and sprite 18.
					drawNumber(g, friendData.getRate(), x+80+7, y+12+9);
					r.sebs[18].drawFrame(g, x+98, y+11+9,r.images,0);
					
					g.setColor(white);

					// The cap note appears once the rate reaches rateCap.
					if(friendData.getRate()>=friendData.rateCap){
						g.drawString(textFormat("10,,+1"),KairoText.get("(\u6700\u5927)"), x+133, y+12+9, 1);
					}
				}
				else{
					// Before the panel appears x is 0. The buttons are not drawn until frame 24,
					// by which time the panel branch has set x and y.
					x=0;
				}
				// The buttons appear at frame 24, the same frame from which handleInput accepts
				// input, so nothing can be chosen before it is visible.
				if(frameCount>=24){
					g.setColor(white);

					int[]area=drawButton(g, KairoText.get("\u53d7\u3051\u53d6\u308b"), x+67, y+37, selection==0, 10, selection==0);
					GameView.addTouch(g, 3, area[0],area[1],area[2],area[3], 0x20000, TouchOption.create().setMargins(20,10,15,15));
					area=drawButton(g, KairoText.get("\u307e\u305f\u6b21\u56de"), x+139, y+37, selection==1, 10, selection==1);
					GameView.addTouch(g, 3, area[0],area[1],area[2],area[3], 0x20001, TouchOption.create().setMargins(10,20,15,15));
				}
			}
			else if(screen==13){
			//tickets received
				if(backDropFrame){
					g.setEffect(1,48,0xcf);
					g.setColor(black);
					
					int ox=g.getTranslateX();
					int oy=g.getTranslateY();
					g.setOrigin(0,0);
					g.fillRect(0.0F,24.0F,GameForm.width,GameForm.height);
					g.setOrigin(ox,oy);
					g.resetEffect();
				}
				int[]dialogArea=drawDialog(g, 214, 118, KairoText.get("\u5831\u544a"), 6, 4, 7, 4);

				r.sebs[5].drawFrame(g, dialogArea[9]+4, dialogArea[6]+6,r.images,0);
				
				int x=dialogArea[9]+46;
				int y=dialogArea[6]+70;
				
				
				int frame=0;
				if(frameCount>=30){
					frame=frameCount;
				}
				int max=r.sebs[7].getFrameCount();
				
				r.sebs[7].drawFrame(g, x,y,r.images,frame%max);
				
				
				int iconX=dialogArea[9]+14;
				int iconY=dialogArea[6]+15;
				
				r.drawImage(g, iconX, iconY, 16);
				// Shows rewardCount, which screen 12 copied in before opening this form.
				drawNumber(g, rewardCount, iconX+21+7, iconY+3);
				r.sebs[18].drawFrame(g, iconX+39, iconY+3,r.images,0);
				
				if(frameCount>=30){
					if(frameCount<46){
						frame=(frameCount-30)/4;
						r.sebs[4].drawFrame(g, iconX+8,iconY+8,r.images,frame);
						if(frameCount==30){
							appData.playSe(11);
						}

					}

				}
				
				r.sebs[3].drawFrame(g, dialogArea[9]+94, dialogArea[6]+13,r.images,0);
				
				g.setColor(lightBlue);
				g.drawString(textFormat("10,,+1"),KairoText.get("\uff8c\uff9a\uff9d\uff84\uff9e\uff8e\uff9e\uff70\uff85\uff7dGET"), dialogArea[9]+120,dialogArea[6]+19,1);
				
				y=dialogArea[6]+41;				

				int h=240-y;
				g.setClip(0.0F,y, 240.0F,frameCount>h? h:frameCount);
				TextLayout.drawText(g,StringUtil.fillTemplate(KairoText.get("<co=0070FF>\u30c1\u30b1\u30c3\u30c8<0>\u679a</co><br>\u5165\u624b\u3067\u304d\u307e\u3057\u305f\u3002"),String.valueOf(rewardCount)), dialogArea[9]+88, y, 120.f, 30.f, black,4,2);

				g.resetClip();

				// The prompt decoration appears at frame 50, when handleInput starts accepting the
				// close.
				if(frameCount>=50){
					AppData.parts.sebs[10].draw(g,dialogArea[1]-17,dialogArea[2]-14,AppData.parts.images);
					
				}
				GameView.setTouchLayer(2);
			}
			else if(screen==14){
			//new friends bonus
				if(backDropFrame){
					g.setEffect(1,48,0xcf);
					g.setColor(black);
					
					int ox=g.getTranslateX();
					int oy=g.getTranslateY();
					g.setOrigin(0,0);
					g.fillRect(0.0F,24.0F,GameForm.width,GameForm.height);
					g.setOrigin(ox,oy);
					g.resetEffect();
				}

				g.getTranslateX();
				g.setOrigin(0,g.getTranslateY());

				int centerY=(240-g.getTranslateY())/2;
				int barW=GameForm.width;
				int w=frameCount*((barW-60)/4);
				if(w<=barW){barW=w;}
				int barH=frameCount*13;
				if(barH>66){barH=66;}
				int y=centerY-barH/2;
				g.setEffect(1,192,63);
				drawStripedBar(g, y,barW, barH,Graphics.rgb(241, 178, 50),Graphics.rgb(234,215,12),Graphics.rgb(246,222,12));

				g.resetEffect();
				int x;
				// The title strip appears from frame 8 and slides in on its own, 8 frames ahead of
				// the main panel.
				if(frameCount>=8){
					x=Graph.interpolate(-153,(GameForm.width-153)/2, 8,frameCount-8, 80);
					y=centerY-39;
					drawDoubleFrame(g, x, y, Graphics.rgb(0xff,0xd2,0x19), Graphics.rgb(0xff,0xe0,0x48), Graphics.rgb(0xff,0xfa,0xe2));
					g.setColor(black);
					g.drawString(KairoText.get("\uff8c\uff9a\uff9d\uff84\uff9e\uff8e\uff9e\uff70\uff85\uff7d"),x+76,y+3,2);
				}
				else{
					x=0;
				}
				
				// The main panel reuses x and y, so the buttons below follow this panel rather
				// than the title strip.
				if(frameCount>=16){
					x=Graph.interpolate(-204,(GameForm.width-204)/2, 8,frameCount-16, 80);
					y=centerY-16;
					
					drawFrame(g, x, y, 204, 54, Graphics.rgb(0x07,0x38,0x9e), Graphics.rgb(206,217,152));
					fillGradient(g, x+2, y+2, 200, 50, 114,142,176,  80,86,155);
					g.setClip(x+2, y+2, 200.0F, 50.0F);
					
					if(frameCount<24){
						int max=r.sebs[9].getFrameCount();
						r.sebs[11].drawFrame(g, x+16, y+57,r.images, frameCount%max);
						r.sebs[8].drawFrame(g, x+190, y+57,r.images, frameCount%max);
					}
					else{
						int max=r.sebs[13].getFrameCount();
						r.sebs[15].drawFrame(g, x+16, y+57,r.images, (frameCount-24)%max);
						r.sebs[12].drawFrame(g, x+190, y+57,r.images, (frameCount-24)%max);
					}
					g.resetClip();
					g.setColor(white);

					// The friend count in the message is the size of friendRecords.
					TextLayout.drawText(g, KairoText.format("\u30d5\u30ec\u30f3\u30c9\u304c<co=254,233,1><0>\u4eba</co>\u5897\u3048\u307e\u3057\u305f!",String.valueOf(friendData.friendRecords.size())), x+102, y+5, white);

					r.drawImage(g, x+59, y+9+9, 16);
					
					// The total is friendBonus per new friend, e.g. 5 with 3 records gives 15.
					drawNumber(g, friendData.friendBonus*friendData.friendRecords.size(), x+80+7, y+12+9);
					r.sebs[18].drawFrame(g, x+98, y+11+9,r.images,0);
					
				}
				if(frameCount>=24){
					g.setColor(white);
					int[]area=drawButton(g, KairoText.get("\u53d7\u3051\u53d6\u308b"), x+67, y+37, selection==0, 10, selection==0);
					GameView.addTouch(g, 3, area[0],area[1],area[2],area[3],0x20000, TouchOption.create().setMargins(20,10,15,15));
					area=drawButton(g, KairoText.get("\u307e\u305f\u6b21\u56de"), x+139, y+37, selection==1, 10, selection==1);
					GameView.addTouch(g, 3, area[0],area[1],area[2],area[3],0x20001, TouchOption.create().setMargins(10,20,15,15));
				}

			}
			else if(screen==15){
			//one new friend
				if(backDropFrame){
					g.setEffect(1,48,0xcf);
					g.setColor(black);
					
					int ox=g.getTranslateX();
					int oy=g.getTranslateY();
					g.setOrigin(0,0);
					g.fillRect(0.0F,24.0F,GameForm.width,GameForm.height);
					g.setOrigin(ox,oy);
					g.resetEffect();
				}

				int[]dialogArea=drawDialog(g, 214, 118, KairoText.get("\u5831\u544a"), 6, 4, 7, 4);

				r.sebs[5].drawFrame(g, dialogArea[9]+4, dialogArea[6]+6,r.images,0);
				
				int x=dialogArea[9]+46;
				int y=dialogArea[6]+70;
				
				
				int frame=0;
				if(frameCount>=30){
					frame=frameCount;
				}
				int max=r.sebs[7].getFrameCount();
				
				r.sebs[7].drawFrame(g, x,y,r.images,frame%max);
				
				
				int iconX=dialogArea[9]+14;
				int iconY=dialogArea[6]+15;
				
				r.drawImage(g, iconX, iconY, 16);
				// Each single-friend screen shows friendBonus, the amount committed for that
				// friend when the screen closes.
				drawNumber(g, friendData.friendBonus, iconX+21+7, iconY+3);
				r.sebs[18].drawFrame(g, iconX+39, iconY+3,r.images,0);
				
				if(frameCount>=30){
					if(frameCount<46){
						frame=(frameCount-30)/4;
						r.sebs[4].drawFrame(g, iconX+8,iconY+8,r.images,frame);
						if(frameCount==30){
							appData.playSe(11);
						}

					}

				}
				
				r.sebs[3].drawFrame(g, dialogArea[9]+94, dialogArea[6]+13,r.images,0);
				
				g.setColor(lightBlue);
				g.drawString(textFormat("10,,+1"),KairoText.get("\uff8c\uff9a\uff9d\uff84\uff9e\uff8e\uff9e\uff70\uff85\uff7dGET"), dialogArea[9]+120,dialogArea[6]+19,1);
				
				y=dialogArea[6]+41;				

				int h=240-y;
				g.setClip(0.0F,y, 240.0F,frameCount>h? h:frameCount);
				TextLayout.drawText(g,StringUtil.fillTemplate(KairoText.get("<co=0,128,255><0></co>\u3055\u3093\u304c<br>\uff8c\uff9a\uff9d\uff84\uff9e\u306b\u306a\u308a\u307e\u3057\u305f!"),SecureString.toPlain(selectedFriend.friendName)), dialogArea[9]+88, y, 120.f, 30.f, black,4,alignsLeft()?1:2);

				g.resetClip();

				if(frameCount>=50){
					AppData.parts.sebs[10].draw(g,dialogArea[1]-17,dialogArea[2]-14,AppData.parts.images);
					
				}
				GameView.setTouchLayer(2);
			}

		}
		
	}


	
	private static void fillBlock(Graphics g,int x,int y,int w,int h,int color){
		g.setColor(color);
		g.fillRect(x,y,w,h);
	}
	/**
	 * Draws a full-height band starting at x=0: 5-pixel outer stripes, 1-pixel lines just inside
	 * them, and the middle in middleColor. Each part is drawn only when barH is large enough, so
	 * heights of 5 or less draw nothing and the middle appears only above 12, e.g. 13 gives a
	 * 1-pixel middle.
	 */
	private static void drawStripedBar(Graphics g,int y,int barW,	int barH,int stripeColor,int lineColor,int middleColor){
		
		if(barH>5)
		fillBlock(g,0, y, barW, 5, stripeColor);
		if(barH>6)
		fillBlock(g,0, y+5, barW, 1, lineColor);
		if(barH>12)
		fillBlock(g,0, y+6, barW, barH-12, middleColor);
		if(barH>6)
		fillBlock(g,0, y+barH-6, barW, 1, lineColor);
		if(barH>5)
		fillBlock(g,0, y+barH-5, barW, 5, stripeColor);
		
	}
	private static void drawDoubleFrame(Graphics g, int x, int y, int outerColor, int innerColor, int fillColor) {

		// Draws a fixed 152x18 box: an outer outline, an inner outline one pixel in, and a 149x15
		// fill two pixels in.
		drawRectFrame(g, x,y, 152, 18, outerColor);
		drawRectFrame(g, x+1,y+1, 152-2, 18-2, innerColor);
		fillBlock(g, x+2,y+2, 149,15,fillColor);
	}
	
	/**
	 * Loads friend.dat into the shared resources once. On failure resources stays null and the
	 * next call tries again. drawScreen does not check for null; any exception it throws is caught
	 * in draw(Graphics).
	 */
	private static void loadResources(){
		if(resources==null){
			try{
				resources=new ResourceManager().disableLabels();
				resources.loadFromBytes(Storage.load("friend.dat"));
			}catch(Exception e){
				resources=null;
			}
		}

	}

	/**
	 * Per-update input handling. While worker is non-null, no screen reacts to keys. The result
	 * comes from close() or openForm(...) when one of them runs, and is true otherwise.
	 */
	private boolean handleInput() throws IOException, InterruptedException {
		boolean result=true;
		// Base ticking, FormManager.update and any requested refresh run on every update before
		// the screen logic, even while a task runs.
		super.tick();
		FormManager.update();
		if(AppData.refreshRequested){
			AppData.getInstance().refresh();
		}
		// The modulo wraps tick to 0 at Integer.MAX_VALUE instead of overflowing.
		tick=(tick+1)%Integer.MAX_VALUE;
		// The cursor sprites advance on every update, so they keep animating while a task runs.
		AppData.parts.sebs[6].advance();
		AppData.parts.sebs[7].advance();

		if(worker==null){
			
			
			if(screen==0){
			//nickname registration
				forms.requestFullRedraw();

				if (keys.isRepeated(131072)) {
					selection--;
					// Adding 2 before the modulo turns -1 into 1, so selection wraps over 0 and 1.
					selection=(selection+2)%2;
				}
				if (keys.isRepeated(524288)) {
					selection++;
					selection=(selection)%2;
				}
				if (keys.isTriggered(GameView.SELECT)) {
					if(selection==0){
						// Soft keys are blanked and pending presses cleared before the panel takes
						// the key state. The finally restores this screen's soft keys and a full
						// redraw even if the panel throws.
						setSoftKeys("","");
						keys.clearPresses();
						try{
							InputPanel panel=new InputPanel(KairoText.get("\uff86\uff6f\uff78\uff88\uff70\uff91"),inputText);
							panel.setLabel(KairoText.get("\uff86\uff6f\uff78\uff88\uff70\uff91 ").trim());
							String entered=panel.show(keys);
							// A null or empty result keeps the previous text.
							if(entered!=null&&entered.length()>0){
								inputText=entered;
							}
						}
						finally{
							applySoftKeys(screenSlots[screen][0],screenSlots[screen][1]);
							forms.requestFullRedraw();
						}
	
					}	
					else if(selection==1){
						// inputText is non-null here because enter sets it to the empty string.
						// The checks run in order (empty, only whitespace, then
						// FriendData.isValid), and the first failure opens a message form and
						// returns the openForm result.
						if(inputText.length()==0){
							return openForm(SubForm.message(KairoText.get("\uff86\uff6f\uff78\uff88\uff70\uff91\u3092\u5165\u529b\u3057\u3066\u304f\u3060\u3055\u3044")));

						}
						if(inputText.trim().length()==0){
							return openForm(SubForm.message(KairoText.get("\u7a7a\u767d\u4ee5\u5916\u3067\u5165\u529b\u3057\u3066\u304f\u3060\u3055\u3044")));

						}
						if(!FriendData.isValid(inputText)){
							
							return openForm(SubForm.message(KairoText.get("\u5229\u7528\u3067\u304d\u306a\u3044\u6587\u5b57\u304c\u3042\u308a\u307e\u3059")));

						}
						// RegisterTask gets this form. Once worker is set, the screen is hidden
						// and input stops until worker is null again.
						worker=new Thread(new RegisterTask(this));
						worker.start();
						return result;

					}
					else if(selection==2){
						// Opens Config.termsUrl in the browser and keeps the form open.
						Canvas.openBrowser(Config.termsUrl);
						return result;
					}
				}
				// AppData.isPressed(3) closes this screen; the check also runs on an update whose
				// select opened the input panel.
				if(AppData.isPressed(3)){
					result=close();
				}

			}else if(screen==1){
			//new nickname

					if (keys.isRepeated(131072)) {
						selection--;
						selection=(selection+2)%2;
					}
					if (keys.isRepeated(524288)) {
						selection++;
						selection=(selection)%2;
					}
					if (keys.isTriggered(GameView.SELECT)) {
						if(selection==0){
							
							setSoftKeys("","");
							keys.clearPresses();
							try{
								InputPanel panel=new InputPanel(KairoText.get("\uff86\uff6f\uff78\uff88\uff70\uff91"),inputText);
								panel.setLabel(KairoText.get("\uff86\uff6f\uff78\uff88\uff70\uff91 ").trim());
								String entered=panel.show(keys);
								if(entered!=null&&entered.length()>0){
									inputText=entered;
								}
							}
							finally{
								applySoftKeys(screenSlots[screen][0],screenSlots[screen][1]);
								forms.requestFullRedraw();
							}
		
						}	
						else if(selection==1){
							if(inputText.length()==0){
								return openForm(SubForm.message(KairoText.get("\uff86\uff6f\uff78\uff88\uff70\uff91\u3092\u5165\u529b\u3057\u3066\u304f\u3060\u3055\u3044")));

							}
							if(inputText.trim().length()==0){
								return openForm(SubForm.message(KairoText.get("\u7a7a\u767d\u4ee5\u5916\u3067\u5165\u529b\u3057\u3066\u304f\u3060\u3055\u3044")));
								
							}
							if(!FriendData.isValid(inputText)){
								
								return openForm(SubForm.message(KairoText.get("\u5229\u7528\u3067\u304d\u306a\u3044\u6587\u5b57\u304c\u3042\u308a\u307e\u3059")));

							}
							//unchanged nickname: nothing to send
							if(inputText.equals(SecureString.toPlain(friendData.savedProperty.strings[0]))){
								return close();
							}
							// The rename goes through RenameTask only when the name differs from
							// the stored one.
							worker=new Thread(new RenameTask(this));
							worker.start();
							return result;
	
						}
					}
					if(AppData.isPressed(3)){
						result=close();
					}
					
				}
				else if(screen==2){
				//friend list
					if (keys.isTriggered(131072)) {
						// Selection runs over rows 0..4 plus the button row 5. Moving up onto a
						// row past maxFriends jumps to the last valid row of the page, and moving
						// down skips straight to 5. Example: with maxFriends 12, page 2 has rows
						// 0 and 1, so row 4 becomes (12-1)%5 = 1.
						selection--;
						selection=(selection+6)%6;
						if(selection<5){
							if(pageIndex*5+selection>=friendData.maxFriends){
								selection=(friendData.maxFriends-1)%5;
							}
						}
					}
					// Moving forward past the last row on this page jumps to button row 5; with 12
					// friends on pageIndex 2, moving on from row 1 gives 5.
					if (keys.isTriggered(524288)) {
						selection++;
						selection=(selection+6)%6;
						if(selection<5){
							if(pageIndex*5+selection>=friendData.maxFriends){
								selection=5;
							}
						}
					}
					
					
					int pageCount=(friendData.maxFriends+5-1)/5;
					
					// The page keys wrap pageIndex over pageCount; adding pageCount before the
					// modulo keeps it non-negative.
					if (keys.isTriggered(65536)) {
						pageIndex=(pageIndex-1+pageCount)%pageCount;
					}
					
					if (keys.isTriggered(262144)) {
						pageIndex=(pageIndex+1)%pageCount;
					}
					// After a page change the row is pulled back onto the new page: switching to
					// pageIndex 2 of 12 friends while on row 3 gives row 1.
					if(selection<5){
						if(pageIndex*5+selection>=friendData.maxFriends){
							selection=(friendData.maxFriends-1)%5;
						}
					}
					if (keys.isTriggered(GameView.SELECT)) {
						
						
						if(selection<5){
							int index=pageIndex*5+selection;
							
							Friend friend=null;
							int requestRow=0;
							// Uses the same request-row mapping as drawScreen, so the chosen row
							// opens what it displays.
							if(friendData.pendingFriends.size()>0&&friendData.friends.size()<friendData.maxFriends){

								if(friendData.maxFriends<=5){
									if(index==friendData.maxFriends-1){
										requestRow=1;
									}
									else if(index<friendData.friends.size()){
										friend=(Friend) friendData.friends.elementAt(index);
									}
								}
								else{
									if(index==0){
										requestRow=1;
									}
									else if(index-1<friendData.friends.size()){
										friend=(Friend) friendData.friends.elementAt(index-1);
									}
								}

							}
							else{
								if(index<friendData.friends.size()){
									friend=(Friend) friendData.friends.elementAt(index);
								}

							}
							// A friend row opens screen 8 for that friend, the request row opens
							// screen 6 for the first pending request, and an empty slot within
							// maxFriends opens the search screen 3.
							if(friend!=null){
								FriendForm friendForm=new FriendForm(8);
								friendForm.selectedFriend=friend;
								result=openForm(friendForm);
							}
							else if(requestRow!=0){
								FriendForm friendForm=new FriendForm(6);
								friendForm.selectedFriend=(Friend) friendData.pendingFriends.firstElement();
								result=openForm(friendForm);
							}
							else{
								if(index<friendData.maxFriends){
									result=openForm(new FriendForm(3));
								}
								
							}

						}
						else{
							// On row 5, subMode picks the button: 0 opens the guide screen 11, and
							// 1 mails the invite with the own ID filled into inviteBody.
							if(subMode==0){
								result=openForm(new FriendForm(11));
							}
							else if(subMode==1){
								// A failed mail opens the default message from createMessageForm.
								try{
									FriendData.sendMail(friendData.mailTitle, StringUtil.fillTemplate( friendData.inviteBody, FriendData.getBaseInfo()));
								}catch(Exception e){
									result=openForm(createMessageForm(null, null));
								}
							}
							
						}
					}
					else if(AppData.isPressed(3)){
						result=close();
					}
					else if(AppData.isPressed(37)){
						result=openForm(new FriendForm(1));
					}
				
			}
			else if(screen==3){
			//own ID and friend search
				
				if (keys.isTriggered(131072)) {
					selection--;
					selection=(selection+2)%2;
				}
				if (keys.isTriggered(524288)) {
					selection++;
					selection=(selection)%2;
				}
				if(keys.isTriggered(GameView.SELECT)){
					// subMode is cleared before mailing, so one confirm sends one mail; a failure
					// returns the default message form.
					if(subMode!=0){
						subMode=0;
						try{
							String ownId=FriendData.getBaseInfo();
							FriendData.sendMail(friendData.mailTitle, StringUtil.fillTemplate( friendData.inviteBody, ownId));
						}catch(Exception e){
							return openForm(createMessageForm(null, null));
						}
					}
					else if(selection==0){
						
						setSoftKeys("","");
						keys.clearPresses();
						try{
							// This InputPanel is built with the label and 9 as extra arguments;
							// its result replaces inputText only when it is non-empty.
							String entered=new InputPanel(KairoText.get("\u30d5\u30ec\u30f3\u30c9\u306eID"),inputText,9,KairoText.get("\u30d5\u30ec\u30f3\u30c9\u306eID ").trim()).show(keys);
							if(entered!=null&&entered.length()>0){
								inputText=entered;
							}
						}
						finally{
							applySoftKeys(screenSlots[screen][0],screenSlots[screen][1]);
							forms.requestFullRedraw();
						}
						
						
					}
					else if(selection==1){
						// Commas are removed so the grouped form shown on screen is accepted:
						// "123,456,789" becomes "123456789". An input of only commas counts as
						// empty.
						friendId=inputText;
						friendId=StringUtil.replaceAll(friendId, ",","");
						if(friendId.length()==0){
							return openForm(SubForm.message(KairoText.get("\u30d5\u30ec\u30f3\u30c9ID\u3092\u5165\u529b\u3057\u3066\u304f\u3060\u3055\u3044")));

						}
						// SearchTask gets this form after friendId is set.
						worker=new Thread(new SearchTask(this));
						worker.start();
						return result;
						
					}
					
				}

				if(AppData.isPressed(3)){
					result=close();
				}
			}
			else if(screen==4){
			//confirm sending a request

				if (keys.isTriggered(65536)) {
					selection--;
					selection=(selection+2)%2;
				}
				if (keys.isTriggered(262144)) {
					selection++;
					selection=(selection)%2;
				}
				if(keys.isTriggered(GameView.SELECT)){
					if(selection==0){
						// The left button starts RequestTask; the form stays open and result stays
						// true.
						worker=new Thread(new RequestTask(this));
						worker.start();
					}
					else{
						result=close();
					}

				}else if(AppData.isPressed(3)){
					result=close();
				}
				
			}
			else if(screen==5){
			//request sent

				if (keys.isTriggered(65536)) {
					selection--;
					selection=(selection+2)%2;
				}
				if (keys.isTriggered(262144)) {
					selection++;
					selection=(selection)%2;
				}
				if(keys.isTriggered(GameView.SELECT)){
					// The right button closes. The left button sends the request mail and leaves
					// the dialog open, so it can be sent again.
					if(selection!=0){
						return close();
					}
					FriendData.sendMail(friendData.requestTitle, friendData.requestBody);
				}
				if(AppData.isPressed(3)){
					result=close();
				}
				
			}
			else if(screen==6){
			//incoming request
				if(pendingForm!=null){
					//back from the reject screen
					if(pendingForm.screen==8){
						// Back from screen 8: close when no requests remain, otherwise show the
						// first pending request.
						if(friendData.pendingFriends.size()<=0){
							return close();
						}
						selectedFriend=(Friend) friendData.pendingFriends.firstElement();
					}
					else{
						// Any other returned form starts ReloadRequestsTask and closes at once if
						// the pending list is empty at that moment.
						worker=new Thread(new ReloadRequestsTask(this));
						worker.start();
						if(friendData.pendingFriends.size()==0){
							return close();
						}
					}
					// Cleared so that this check runs once for each returned form.
					pendingForm=null;
				}
				else{
					if (keys.isTriggered(65536)) {
						selection--;
						selection=(selection+2)%2;
					}
					if (keys.isTriggered(262144)) {
						selection++;
						selection=(selection)%2;
					}
					if(keys.isTriggered(GameView.SELECT)){
						if(selection==0){
							worker=new Thread(new AcceptTask(this));
							worker.start();
						}
						else{
							// The reject form is kept in pendingForm, so later updates of this
							// screen take the returned-form path above instead of reading keys.
							pendingForm=new FriendForm(8);
							pendingForm.selectedFriend=selectedFriend;
							result=openForm(pendingForm);
						}

					}
					else if(AppData.isPressed(3)){
						result=close();
					}
				}
				
			}
			else if(screen==7){
			//request accepted
				frameCount=(frameCount+1)%Integer.MAX_VALUE;

				// Input is ignored for the first 24 frames; after that, select or isPressed(3)
				// closes the screen.
				if(frameCount>=24){
					AppData.parts.sebs[10].advance();
					boolean pressed=keys.isTriggered(GameView.SELECT);
					if(AppData.isPressed(3)||pressed){
						result=close();
					}
				}

				
			}
			else if(screen==8){
			//reject or delete

				if (keys.isTriggered(65536)) {
					selection--;
					selection=(selection+2)%2;
				}
				if (keys.isTriggered(262144)) {
					selection++;
					selection=(selection)%2;
				}
				if(keys.isTriggered(GameView.SELECT)){
					if(selection==0){
						// Any status other than 3 rejects through RejectTask and keeps the form
						// open. Status 3 instead opens the delete confirmation on screen 9 and
						// falls through to close this form.
						if(selectedFriend.status.get()!=3){
							worker=new Thread(new RejectTask(this));
							worker.start();
							return result;
						}
						FriendForm friendForm=new FriendForm(9);
						friendForm.selectedFriend=selectedFriend;
						openForm(friendForm);
					}
					// Reached both for the right button and after opening screen 9, so this form
					// is closed beneath the delete confirmation.
					result=close();

				}
				else if(AppData.isPressed(3)){
					result=close();
				}
				
			}
			else if(screen==9){
			//confirm deletion

				if (keys.isTriggered(65536)) {
					selection--;
					selection=(selection+2)%2;
				}
				if (keys.isTriggered(262144)) {
					selection++;
					selection=(selection)%2;
				}
				if(keys.isTriggered(GameView.SELECT)){
					if(selection==0){
						// DeleteTask gets this form; the dialog stays open while the task runs.
						worker=new Thread(new DeleteTask(this));
						worker.start();
					}
					else{
						result=close();
					}

				}
				else if(AppData.isPressed(3)){
					result=close();
				}
				
			}
			else if(screen==10){
			//message with a note

				AppData.parts.sebs[10].advance();
				if(keys.isTriggered(GameView.SELECT)){
					result=close();
				}
				else if(AppData.isPressed(3)){
					result=close();
				}
				
			}
			else if(screen==11){
			//about friends

				if(AppData.isAnyPressed(3,GameView.SELECT)){
					result=close();
				}
				
			}
			else if(screen==12){
			//friend bonus time
				frameCount=(frameCount+1)%Integer.MAX_VALUE;
				forms.requestFullRedraw();

				if(frameCount>=24){
					boolean accept;
					boolean stop;
					// The chain handles one action per update. Holding the 65536 or 262144 key
					// repeats the move, and only select on the left button accepts.
					if (keys.isRepeated(65536)) {
						selection--;
						selection=(selection+2)%2;
						accept=false;
						stop=false;
					}
					else if (keys.isRepeated(262144)) {
						selection++;
						selection=(selection+2)%2;
						accept=false;
						stop=false;
					}
					else if(keys.isTriggered(GameView.SELECT)){
						accept=selection==0;
						stop=true;
					}
					else{
						accept=false;
						stop=false;
					}
					// isPressed(3) on its own counts as declining, because accept stays false.
					if(AppData.isPressed(3)||stop){
						if(accept){
							// The reward is copied into the tickets form before the stored counter
							// ints[3] is set to 0. A failed save is ignored, so it does not block
							// closing.
							FriendForm ticketsForm= new FriendForm(13);
							ticketsForm.rewardCount=this.friendData.getRate();
							this.friendData.savedProperty.ints[3]=new SecureInt(0);
							try{
								RalrarexBase.getInstance().save();
							}catch(Exception e){
							}
							openForm(ticketsForm);
							
						}
						else{
							// Declining leaves ints[3] untouched and sets playBonusDeclined.
							friendData.playBonusDeclined=true;
						}
						result=close();
					}
				}

				
			}
			else if(screen==13){
			//tickets received
				frameCount=(frameCount+1)%Integer.MAX_VALUE;
				forms.requestFullRedraw();
				if(frameCount>=50){
					AppData.parts.sebs[10].advance();
					boolean pressed=keys.isTriggered(GameView.SELECT);
					if(AppData.isPressed(3)||pressed){
						MyFriend.getInstance();
						// The reward is committed and saved only when this screen is dismissed.
						// Unlike on screens 12 and 15, the save here is not inside a try, so
						// anything it throws leaves handleInput.
						MyFriend.commit(rewardCount);
						RalrarexBase.getInstance().save();
						result=close();
					}
				}
				else{
					//skip the animation
					if(keys.isTriggered(GameView.SELECT)){
						frameCount=50;
					}
				}
			}
			else if(screen==14){
			//new friends bonus
				frameCount=(frameCount+1)%Integer.MAX_VALUE;
				forms.requestFullRedraw();

				if(frameCount>=24){
					boolean accept;
					boolean stop;
					if (keys.isRepeated(65536)) {
						selection--;
						selection=(selection+2)%2;
						accept=false;
						stop=false;
					}
					else if (keys.isRepeated(262144)) {
						selection++;
						selection=(selection+2)%2;
						accept=false;
						stop=false;
					}
					else if(keys.isTriggered(GameView.SELECT)){
						accept=selection==0;
						stop=true;
					}
					else{
						accept=false;
						stop=false;
					}
					if(AppData.isPressed(3)||stop){
						if(accept){
							// Accepting opens three dialogs and then one screen-15 form per entry
							// in friendRecords, all through openForm before this form closes. Each
							// screen 15 removes its friend from friendRecords when it is
							// dismissed.
							openForm(SubForm.dialog(0,
									KairoText.get("\u304a\u3081\u3067\u3068\u3046\u3054\u3056\u3044\u307e\u3059!<br>\u65b0\u3057\u3044<co=60,100,200>\u30d5\u30ec\u30f3\u30c9</co>\u304c\u767b\u9332\u3055\u308c\u30dc\u30fc\u30ca\u30b9\u304c\u5165\u308a\u307e\u3057\u305f!"),
									""));
							openForm(SubForm.dialog(0,
									KairoText.get("\u4e00\u7dd2\u306b\u30d7\u30ec\u30a4\u3057\u3066\u3044\u308c\u3070\u4eca\u5f8c\u3082\u30dc\u30fc\u30ca\u30b9\u304c\u5165\u3063\u3066\u3044\u304d\u307e\u3059\u3088!"),
									""));
							openForm(SubForm.dialog(0,
									KairoText.get("\u3061\u306a\u307f\u306b<co=255,0,0>\u30a2\u30d7\u30ea\u306f\u524a\u9664\u3057\u306a\u3044\u3067</co>\u4e0b\u3055\u3044\u306d\u3002\u524a\u9664\u3059\u308b\u3068\u30d5\u30ec\u30f3\u30c9\u304c\u5168\u90e8\u6d88\u3048\u3066\u623b\u305b\u306a\u304f\u306a\u3063\u3066\u3057\u307e\u3044\u307e\u3059\u3002"),
									""));
							for(int i=0;i<friendData.friendRecords.size();i++){
								FriendForm friendForm=new FriendForm(15);
								friendForm.selectedFriend=(Friend) friendData.friendRecords.elementAt(i);
								openForm(friendForm);
							}
						}
						else{
							// Declining sets friendBonusDeclined and commits nothing.
							friendData.friendBonusDeclined=true;
						}
						result=close();
					}
				}

			}
			else if(screen==15){
			//one new friend
				frameCount=(frameCount+1)%Integer.MAX_VALUE;
				forms.requestFullRedraw();
				if(frameCount>=50){
					AppData.parts.sebs[10].advance();
					boolean pressed=keys.isTriggered(GameView.SELECT);
					if(AppData.isPressed(3)||pressed){
						MyFriend.getInstance();
						MyFriend.commit(friendData.friendBonus);
						// The friend is removed from friendRecords so it is not shown again, and
						// save errors are ignored so the screen still closes.
						friendData.friendRecords.removeElement(selectedFriend);
						try{
							RalrarexBase.getInstance().save();
						}catch(Exception e){
						}
						result=close();
					}
				}
				else if(keys.isTriggered(GameView.SELECT)){
					frameCount=50;
				}
			}

		}
		return result;
	}
	
	
	//soft key slots per screen
	private static final int [][] screenSlots={
		{0,0},//register
		{0,3},//rename
		{37,3},//friend list
		{0,3},//search
		{0,3},//request confirm
		{0,3},//request sent
		{0,3},//incoming request
		{0,0},//accepted
		{0,3},//reject
		{0,3},//delete
		{0,3},//message
		{0,3},//about
		{0,0},//bonus
		{0,0},//tickets
		{0,0},//new friends
		{0,0},//new friend
	};

	/**
	 * Swallows any exception from drawScreen and resets the origin in the finally, so the overlay
	 * is always drawn at 0,0.
	 */
	@Override
	public final void draw(Graphics g) {
		super.draw(g);

		// Centres the 240x240 layout; a 320x480 surface, for example, gives an origin of 40,120.
		g.setOrigin((super.screen.getWidth()-240)/2,(super.screen.getHeight()-240)/2);
		try{
			drawScreen(g);
		}catch(Exception e){
		}
		finally{
			g.setOrigin(0,0);
		}
		
		GameForm.drawOverlay(g);
	}
	
	@Override
	public final boolean enter() throws IOException {
		super.enter();
		// friendData is set here for the screen code, and resources are loaded here too in case
		// drawFriendCard has not run.
		friendData=FriendData.getInstance();
		setSoftKeys(AppData.softKeys[0], AppData.softKeys[0]);
		loadResources();
		
		int left,right;
		left=screenSlots[screen][0];
		right=screenSlots[screen][1];
		
		// Per-screen setup: fresh or saved input text, starting the list loader, or laying out the
		// guide text.
		if(screen==0){
			inputText="";
		}else if(screen==1){
			// The rename field starts with the saved name read through MyFriend.
			inputText=SecureString.toPlain(MyFriend.getInstance().savedProperty.strings[0]);
		}else if(screen==2){
			// The list screen always starts LoadFriendsTask, so it first shows ConnectForm.
			worker=new Thread(new LoadFriendsTask(this));
			worker.start();
			//show the guide the first time the list is opened
			if(!BitUtil.hasBits(friendData.savedProperty.ints[0].get(), 1)){
				// Bit 1 of ints[0] is set before the guide opens, so the guide appears only on the
				// first visit; the change is not saved here.
				friendData.savedProperty.ints[0]=new SecureInt(BitUtil.setBits(friendData.savedProperty.ints[0].get(), 1));
				openForm(new FriendForm(11));
			}
		}else if(screen==3){
			inputText="";
		}
		else if(screen==11){
			final String template=KairoText.get("\u5168\u56fd\u306b\u6563\u3089\u3070\u308b\u30e6\u30fc\u30b6\u30fc\u3092<br>\u30d5\u30ec\u30f3\u30c9\u3068\u3057\u3066\u6700\u5927<0>\u4eba\u307e\u3067<br>\u767b\u9332\u3067\u304d\u307e\u3059\u3002<br>\u304a\u5ba2\u3055\u3093\u3068\u3057\u3066\u304a\u5e97\u3092\u8a2a\u308c<br>\u305f\u308a\u3001\u4f5c\u3063\u305f\u30ec\u30b7\u30d4\u3092\u8cfc\u5165<br>\u3067\u304d\u307e\u3059\u3002ID\u3092\u805e\u3044\u3066\u53cb\u9054<br>\u306b\u7533\u8acb\u3057\u3066\u307f\u307e\u3057\u3087\u3046\u3002");
			// A 204x128 layout with 4 pixels of line spacing, fully revealed at once.
			textLayout=new TextLayout();
			textLayout.setSize(204.f, 128.f);
			textLayout.setColor(black);
			textLayout.setAlignment();
			textLayout.setLineSpacing(4);
			// maxFriends is filled into the text.
			textLayout.setText(StringUtil.fillTemplate(template, String.valueOf(friendData.maxFriends)));
			textLayout.revealAll();
		}
		
		// Soft keys from slot 0 while a task runs, otherwise this screen's pair from screenSlots.
		if(worker!=null){
			setSoftKeys(AppData.softKeys[0], AppData.softKeys[0]);
		}else{
			setSoftKeys(AppData.softKeys[left], AppData.softKeys[right]);
		}
		
		return true;
	}
	/**
	 * Returns true for every touch event without acting on it.
	 */
	@Override
	public final boolean onTouch(TouchEvent e){
		TouchComponent component=e.component;
		return true;
	}

	/**
	 * The finally sets soft keys after every update, even when handleInput returns early or
	 * throws, so they follow any worker or screen change made during it.
	 */
	@Override
	public final boolean tick() throws IOException, InterruptedException {
		try{
			return handleInput();
		}finally{
			if(worker!=null){
				setSoftKeys(AppData.softKeys[0], AppData.softKeys[0]);
			}else{
				setSoftKeys(AppData.softKeys[screenSlots[screen][0]], AppData.softKeys[screenSlots[screen][1]]);
			}
		}
	}

	
	/**
	 * With no note the default text is used, and <friend_max> becomes maxFriends. "|" is removed.
	 * Text before "&" is the message and text after it is the note. Without "&" a plain message
	 * form is returned; otherwise a screen-10 FriendForm lays the message out in 140x44 and keeps
	 * the note in inputText. Parts after a second "&" are not shown.
	 */
	public final FormBase createMessageForm(String sNote,String info){
		// <friend_max> is replaced before info is filled in. Example: "A|B&C" with no info gives
		// the message "AB" and the note "C".
		String text=StringUtil.replaceAll(sNote==null||sNote.length()==0
				?KairoText.get("\u901a\u4fe1\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f\u3002|\u8a2d\u5b9a\u3092\u78ba\u8a8d\u3057\u6642\u9593\u3092|\u304a\u3044\u3066\u6311\u6226\u3057\u3066\u4e0b\u3055\u3044\u3002&\uff8c\uff9a\uff9d\uff84\uff9e\u306f<friend_max>\u4eba\u307e\u3067\u767b\u9332\u3067\u304d\u307e\u3059")
				:sNote,"<friend_max>",String.valueOf( friendData.maxFriends));
		
		//"&" separates the message from the note shown below it
		String[]parts=StringUtil.split(StringUtil.replaceAll(info!=null?StringUtil.fillTemplate(text, info):text,"|",""), "&");
		final FormBase form;
		// A single part means there is no note, so a plain SubForm message is used.
		if(parts.length==1)
			form=SubForm.message(parts[0]);
		else{
			String sMsg=parts[0];
			String note=parts[1];
			
			// The screen-10 form is returned without enter having run on it; its friendData is set
			// when it is entered.
			FriendForm messageForm=new FriendForm();
			form=messageForm;

			messageForm.screen=10;
			messageForm.textLayout=new TextLayout();
			messageForm.textLayout.setSize(140.f,44.f);
			messageForm.textLayout.setColor(black);
			messageForm.textLayout.setAlignment();
			messageForm.textLayout.setLineSpacing(4);
			messageForm.textLayout.setText(sMsg);
			messageForm.textLayout.revealAll();

			messageForm.inputText=note;
		}
		
		return form;
	
	}
	@Override
	public final boolean resume() {
		return super.resume();
	}

	/**
	 * Always reports success after the base leave.
	 */
	@Override
	public final boolean leave() {
		super.leave();
		return true;
	}
	
	/**
	 * Builds the default message and note through createMessageForm(null, null).
	 */
	public final FormBase createDefaultForm(){
		return createMessageForm(null,null);
	}

	/**
	 * Only the upper 16 bits choose the value: 0x3e80000 (65536000) returns subMode and 0x20000
	 * (131072) returns selection, so 0x20003 also returns selection. Other groups go to the base
	 * class with the low bits cleared.
	 */
	@Override
	public final int getValue(int id, int index) {
		switch(id&0xffff0000){
		case 65536000:
			return subMode;

		case 131072:
			return selection;
		}
		return super.getValue(id&0xffff0000, index);
	}
	@Override
	public final void setValue(int id, int value) {
		switch(id&0xffff0000){
		case 65536000:
			
			subMode=value;
			return;

		case 131072:
			// The low bits of id are ignored and only value is stored. On screen 2, the values 5
			// and 6 become row 5 with subMode 0 or 1.
			selection=value;
			//the two bottom buttons of the list share row 5
			if(screen==2&&selection>=5){
				subMode=selection-5;
				selection=5;
			}
			return;
			
		}
		super.setValue(id&0xffff0000, value);
	}
	
	/**
	 * Includes the screen number, for example FriendForm:2.
	 */
	@Override
	public String toString(){
		return "FriendForm:"+screen;
	}
	
}
