/*
 * Shows one of two pages chosen by mode. With TOP, it browses ten friend shop slots, where the
 * player can open a friend's shop or buy that friend's recipe with medals. With COMBAT, it shows a
 * ranking table. enter() starts a request through startRequest, and run() on the worker thread
 * logs in, optionally uploads the player's record, then loads friends or the ranking. tick() polls
 * stage each frame to close the form on errors or finish the request, and otherwise handles keys
 * and the purchase dialog. draw() renders from the static friend fields in GameForm, picked
 * through slotIndex, which assignSlots fills once friends have loaded.
 */
package system.form;

import data.Sweets;

import form.GameForm;
import form.MakingForm;
import form.MyFormBase;
import form.SubForm;

import game.Human;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import ralrarex.android.form.FormBase;
import ralrarex.android.io.Http;
import ralrarex.android.surface.TouchOption;
import ralrarex.android.system.GameDataRecord;
import ralrarex.android.ui.Graphics;
import ralrarex.android.util.Language;
import ralrarex.android.util.StreamUtil;

import main.AppData;

import surface.GameView;

import system.KairoService;
import system.friend.ui.Friend;
import system.friend.ui.FriendData;

/**
 * This form shows friend shops (TOP) and a ranking (COMBAT). Network work runs in run() on a
 * worker thread and reports back only through stage and errorMessage, which tick() polls.
 */
public class MatchForm extends MyFormBase implements Runnable {
	
	public int alpha = 255;
	/**
	 * Position 0..9 among the ten friend slots on the TOP page. tick() wraps it at both ends, and
	 * draw() maps it through slotIndex to a friend number.
	 */
	public int selectedIndex = 0;
	/**
	 * Page 0..2 of drawSweetsPanel. It is written through setValue with type 262144 and read back
	 * by getValue.
	 */
	public int detailPage = 0;
	/**
	 * Incremented once per tick(). draw() uses it for the arrow bounce (a 20-frame cycle) and for
	 * the blinking limit marks (12 frames shown, 12 hidden).
	 */
	public int animFrame = 0;
	/**
	 * When true, run() uploads the player's record before doing its request. enter() sets it for
	 * TOP.
	 */
	public boolean needsSave = false;
	/**
	 * This is static, so it is shared by every MatchForm and survives after one closes. tick()
	 * clears it when the form is left with command 3.
	 */
	public static boolean detailMode = false;
	
	private RankEntry[] entries = new RankEntry[0];
	/**
	 * One ranking row built by run() from a GameDataRecord. draw() compares friendId, as a string,
	 * with the service token to find the player's own row.
	 */
	private final class RankEntry {
		public int friendId;
		public int number;
		public String name;
		public int rank;
		public int score;
		public String shopName;
	}

	// per mode: soft key label index, second soft key label index, extra y offset under the root form
	private static final int[][] offsets = new int[][]{
		{ 0, 3, 13 },
		{ 0, 3, 13 } };

	/**
	 * Values of mode; each is also the first index into offsets.
	 */
	private static final int TOP = 0;
	private static final int COMBAT = 1;
	
	/**
	 * Static, so it is shared by every MatchForm; run() sets it to null after a successful record
	 * upload.
	 */
	private static byte[] pendingBytes;
	/**
	 * Moved within 0..10 by the repeat keys 131072 and 524288 in tick(), and exposed through
	 * getValue/setValue under type 131072.
	 */
	private int cursor;
	private int subTab;
	private int buttonState;

	/**
	 * Base origin for draw(), before the root-form offset and the screen centering are added.
	 */
	private int scrollX;
	private int scrollY;
	private int tick;
	public int mode;

	/**
	 * Ten friend slots. This sizes slotIndex, reverseSlot and the friendIds buffer in run(), and
	 * matches the ten numbered friend fields in GameForm and humans 75..84.
	 */
	final int slotCount = 10;
	/**
	 * Number of top ranking rows drawn in COMBAT, and the limit sent with the ranking query.
	 */
	final int rankLimit = 7;
	/**
	 * Indexed by list position in the fetchRanking result. draw() reads row 0 as the top list and
	 * searches row 1 for the player's own entry. Both rows start as empty arrays, so draw() can
	 * loop over them before any ranking arrives.
	 */
	private RankEntry[][] entryGrid = new RankEntry[2][0];
	/**
	 * Reset to -1 in each pass of the REQ_FRIENDSHIP branch of run().
	 */
	public int[] friendSlots = new int[8];
	/**
	 * Supplies the record number used by the REQ_FRIENDSHIP branch of run().
	 */
	private RankEntry myEntry;
	private int requestType;
	private int stage;
	private String errorMessage;
	/**
	 * Cleared in run()'s finally block once the request has ended, whether it succeeded or failed.
	 */
	private Thread worker;
	private FriendData friendData;
	/**
	 * Scratch references refreshed while drawing. lastSweets keeps the sweets whose picture was
	 * drawn, so the price and rare mark below the picture match it.
	 */
	Human currentHuman = new Human();
	Sweets currentSweets = new Sweets();
	Sweets lastSweets = new Sweets();
	/**
	 * slotIndex maps a shown position to a friend number 0..9 that selects the numbered GameForm
	 * fields. Until assignSlots runs, every entry is 0, so every position shows friend 0.
	 * reverseSlot is working space for assignSlots.
	 */
	int[] slotIndex = new int[slotCount];
	int[] reverseSlot = new int[slotCount];
	
	/**
	 * requestType selects what run() does. stage goes from NONE to REQUEST, then to PARSED or
	 * ERROR, and tick() returns it to NONE.
	 */
	private static final int REQ_LOAD = 0;
	private static final int REQ_SERVER = 1;
	private static final int REQ_FRIENDSHIP = 2;
	
	private static final int STAGE_NONE = 0;
	private static final int STAGE_REQUEST = 1;
	private static final int STAGE_PARSED = 2;
	private static final int STAGE_ERROR = 3;
	
	/**
	 * Becomes true the first time the page is drawn without the connecting overlay. After that,
	 * the top branch no longer replaces the page with the overlay; the TOP sub-pages draw the
	 * overlay on top of themselves while a request runs.
	 */
	private boolean messageShown;
	/**
	 * Set by both constructors and cleared by the first tick(). draw() skips the page while it is
	 * true.
	 */
	public boolean firstRun = true;
	
	/**
	 * The byte argument is not used. This constructor sets TOP, cursor 0 and buttonState 0
	 * explicitly.
	 */
	public MatchForm(byte p) {
		super(904);
		
		mode = TOP;
		cursor = 0;
		firstRun = true;
		buttonState = 0;
		
	}
	
	/**
	 * mode keeps its default of 0, which equals TOP, and buttonState keeps 0, so the buy button
	 * starts highlighted.
	 */
	public MatchForm() {
		super(904);
		firstRun = true;
	}
	
	/**
	 * Draws the customer panel for the friend at position index: money, satisfaction level,
	 * experience bar, portrait and four stars. Friend number n selects human 75+n, so slot 3 uses
	 * element 78. A slot number outside 0..9 leaves currentHuman as it was on the previous draw.
	 */
	private void drawHumanPanel(Graphics g,int index){
		
		g.setRgbColor(255, 251, 239);
		g.fillRect(19, 28, 198, 41);
		switch(slotIndex[index]){
		case 0:
			currentHuman=(Human)GameForm.humans.elementAt(75);
			break;
		case 1:
			currentHuman=(Human)GameForm.humans.elementAt(76);
			break;
		case 2:
			currentHuman=(Human)GameForm.humans.elementAt(77);
			break;
		case 3:
			currentHuman=(Human)GameForm.humans.elementAt(78);
			break;
		case 4:
			currentHuman=(Human)GameForm.humans.elementAt(79);
			break;
		case 5:
			currentHuman=(Human)GameForm.humans.elementAt(80);
			break;
		case 6:
			currentHuman=(Human)GameForm.humans.elementAt(81);
			break;
		case 7:
			currentHuman=(Human)GameForm.humans.elementAt(82);
			break;
		case 8:
			currentHuman=(Human)GameForm.humans.elementAt(83);
			break;
		case 9:
			currentHuman=(Human)GameForm.humans.elementAt(84);
			break;
		}
		
		// These label frames sit behind the money row and the level row drawn just below.
		SubForm.drawLabelFrame(g, 99, 30);
		SubForm.drawLabelFrame(g, 99, 48);
		
		AppData.resetDraw();
		AppData.drawNumber(g,58,currentHuman.satisfactionLevel,200-36,53,2);
		g.setColor(AppData.labelColor);
		g.drawString("所持金",123,34,2);
		g.drawString("満足Lv.",123,52,2);
		
		// Money is sales times salesRate, plus 200 for each satisfaction level above 1;
		// AppData.calcBonus of that sum is then added. Example before the bonus: sales 1000, rate
		// 1.5 and level 3 give 1500 + 400 = 1900.
		int money=(int)(currentHuman.getSales()*currentHuman.salesRate)+(200*currentHuman.satisfactionLevel-200);
		money+=AppData.calcBonus(money);
		
		// Capped at seven digits so the right-aligned amount stays inside the panel.
		if(money>9999999)
			money=9999999;
		
		g.setColor(AppData.textColor);
		g.drawString( money+ AppData.moneyUnit() ,200+6,34,4);
		
		// Scales exp to the 26 px bar. exp 500 gives 500*1000/1000 = 500, then *26 = 13000, then
		// /1000 = 13 px. Around exp 1000 the bar is full, larger results are capped to 26 below,
		// and negative results are raised to 0.
		int expBarWidth=currentHuman.exp*1000/1000*26/1000;
		if(expBarWidth>26){
			expBarWidth=26;
		}
		if(expBarWidth<0){
			expBarWidth=0;
		}
		
		// A 30x6 light border, a 28x4 dark trough, then the fill drawn as two 1 px rows in
		// different colours.
		g.setRgbColor(218,196,211);
		g.fillRect(176,54,30,6);
		g.setRgbColor(86,0,8);
		g.fillRect(177,55,28,4);
		g.setRgbColor(255,190,75);
		g.fillRect(178,56,expBarWidth,1);
		g.setRgbColor(255,73,48);
		g.fillRect(178,57,expBarWidth,1);
		
		g.setRgbColor(218,171,97);
		g.fillRect(21,29,71,39);
		
		// Clips to the inside of the portrait box, so the background image drawn at (10,-2) shows
		// only there.
		g.setClip( 22,30,69,37 );
		g.drawImage(AppData.backImages.images[ 25 ],10,-2);
		
		g.resetClip();
		g.setRgbColor(189,101,49);
		g.drawRect(21,29,70,38);
		
		// The face uses the same mapping as the human: character 75+n for friend number n.
		switch(slotIndex[index]){
		case 0:
			((data.Character)GameForm.characters.elementAt(75)).drawFace(g,40+16,64);
			break;
		case 1:
			((data.Character)GameForm.characters.elementAt(76)).drawFace(g,40+16,64);
			break;
		case 2:
			((data.Character)GameForm.characters.elementAt(77)).drawFace(g,40+16,64);
			break;
		case 3:
			((data.Character)GameForm.characters.elementAt(78)).drawFace(g,40+16,64);
			break;
		case 4:
			((data.Character)GameForm.characters.elementAt(79)).drawFace(g,40+16,64);
			break;
		case 5:
			((data.Character)GameForm.characters.elementAt(80)).drawFace(g,40+16,64);
			break;
		case 6:
			((data.Character)GameForm.characters.elementAt(81)).drawFace(g,40+16,64);
			break;
		case 7:
			((data.Character)GameForm.characters.elementAt(82)).drawFace(g,40+16,64);
			break;
		case 8:
			((data.Character)GameForm.characters.elementAt(83)).drawFace(g,40+16,64);
			break;
		case 9:
			((data.Character)GameForm.characters.elementAt(84)).drawFace(g,40+16,64);
			break;
		}
		
		// Stars sit two per column, left at x 25 and right at x 71. Star i lights (frame 1) when
		// starCount is at least i+1, so starCount 2 lights both left-column stars.
		int starCount= currentHuman.getStarCount();
		
		int starFrame;
		
		for(int i=0;i<4;i++){
			int starX=0;
			int starY=0;

			if(i==0){
				starX=25;
				starY=32;
			}
			else if(i==1){
				starX=25;
				starY=49;
			}
			else if(i==2){
				starX=71;
				starY=32;
			}
			else if(i==3){
				starX=71;
				starY=49;
			}
			
			if(starCount>=i+1){
				starFrame=1;
			}
			else{
				starFrame=0;
			}
			AppData.resetDraw();
			AppData.parts.drawImageFrame( g, starX, starY, 181, starFrame);
		}
		
	}
	
	/**
	 * Draws one of three detail pages for sweets at vertical offset originY. The caller's
	 * translation is saved first and restored at the end.
	 */
	private void drawSweetsPanel(Graphics g,Sweets sweets,int originY,int detailPage){
		
		int px, py;
		px=g.getTranslateX();
		py=g.getTranslateY();
		// Pages 1 and 2 draw at originY; page 0 moves its origin 13 px higher just below.
		g.setOrigin(0, originY);
		
		if(detailPage==0){
			
			g.setOrigin(0, originY-13);
			
			g.setRgbColor(255, 235,219);
			g.fillRect(119,94,99,68);
			g.setRgbColor(250, 232,212);
			g.drawBorder(119,94,99,68);
			
			g.setRgbColor(254, 249,237);
			g.drawRect(120, 95, 96, 65);
			
			AppData.markImages.drawImageFrame(g, 121, 101 ,4, 0 );
			AppData.markImages.drawImageFrame(g, 121, 101 + 21 ,4, 1);
			AppData.markImages.drawImageFrame(g, 121, 101 + 42 ,4, 2);
			
			AppData.resetDraw();
			AppData.drawDivider(g,122,86,93  );
			
			AppData.resetDraw();
			AppData.drawDivider(g,122,191,93  );
			
			AppData.parts.drawImageFrame(g,136,101,73,0);
			AppData.parts.drawImageFrame(g,136,122,73,1);
			AppData.parts.drawImageFrame(g,136,143,73,2);
			
			// Shown values are the raw parameters multiplied by the game bonus rate and by the
			// sweets' own rate, then capped at getMaxParam. Each *= stores back into an int and
			// drops any fraction: flavor 300 with rates 1.5 and 1.2 becomes 450, then 540.
			int flavor=sweets.flavor;
			int appearance=sweets.appearance;
			int originality=sweets.originality;
			
			flavor *= GameForm.getBonusRate();
			appearance *= GameForm.getBonusRate();
			originality *= GameForm.getBonusRate();
			
			flavor *= sweets.flavorRate();
			appearance *= sweets.appearanceRate();
			originality *= sweets.originalityRate();
			
			boolean flavorAtMax = false;
			boolean appearanceAtMax = false;
			boolean originalityAtMax = false;
			// The AtMax flags record which values were capped, so only those blink their limit
			// mark further down.
			if( flavor >= appData.getMaxParam() ){ flavor = appData.getMaxParam(); flavorAtMax = true; }
			if( appearance >= appData.getMaxParam() ){ appearance = appData.getMaxParam(); appearanceAtMax = true; }
			if( originality >= appData.getMaxParam() ){ originality = appData.getMaxParam(); originalityAtMax = true; }
			
			// fourDigitShift and fiveDigitShift depend on all three values so the three rank marks
			// stay aligned. Any value of 1000 or more shifts them 2 px left, and any value of 10000
			// or more shifts them another 10 px.
			int fourDigitShift=0;
			if( flavor < 1000 && appearance < 1000 && originality < 1000 ){
				fourDigitShift = 0;
			}else{
				fourDigitShift = -2;
			}
			
			int fiveDigitShift=0;
			if( flavor < 10000 && appearance < 10000 && originality < 10000 ){
				fiveDigitShift = 0;
			}else{
				fiveDigitShift = -10;
			}
			
			AppData.resetDraw();
			// Each number is right-aligned at x 215. Its rank mark sits to the left at x 175 plus
			// the shared shifts: 173 for a four-digit maximum, 163 for five digits.
			AppData.drawNumber(g,58,flavor ,215,101,4 );
			AppData.parts.drawImageFrame( g, 175+fourDigitShift+fiveDigitShift, 101, 100, MakingForm.rankFrameOf(flavor));
			
			AppData.resetDraw();
			AppData.drawNumber(g,58,appearance ,215,122,4 );
			AppData.parts.drawImageFrame( g, 175+fourDigitShift+fiveDigitShift, 122, 100, MakingForm.rankFrameOf(appearance));
			
			AppData.resetDraw();
			AppData.drawNumber(g,58,originality ,215,143,4 );
			AppData.parts.drawImageFrame( g, 175+fourDigitShift+fiveDigitShift, 143, 100, MakingForm.rankFrameOf(originality));
			
			// blink the limit mark on values that reached the maximum
			if( animFrame /12%2==0 ){
				if( flavorAtMax ){
					AppData.parts.drawImage(g, 188, 101, 368);
				}
				if( appearanceAtMax ){
					AppData.parts.drawImage(g, 188, 122, 368);
				}
				if( originalityAtMax ){
					AppData.parts.drawImage(g, 188, 143, 368);
				}
			}
			
			AppData.resetDraw();
			AppData.parts.drawImage(g,127,168,127);
			
			// The total rank uses the six point fields, not the clamped values above.
			int totalCount = 0;
			totalCount += sweets.flavorPoint + sweets.appearancePoint + sweets.originalityPoint;
			totalCount += sweets.costPoint + sweets.texturePoint + sweets.sweetnessPoint;
			AppData.parts.drawImageFrame(g,198,171,100,MakingForm.totalRankFrameOf(totalCount));
			
		}else if(detailPage==1){
			// Page 1 has six dividers 21 px apart framing five labelled rows. Each label is drawn
			// first in a light colour 1 px lower, then in brown on top, so the light copy acts as
			// a shadow.
			AppData.resetDraw();
			AppData.drawDivider(g,25,73,95*2);
			AppData.resetDraw();
			AppData.drawDivider(g,25,94,95*2);
			AppData.resetDraw();
			AppData.drawDivider(g,25,115,95*2);
			AppData.resetDraw();
			AppData.drawDivider(g,25,136,95*2);
			AppData.resetDraw();
			AppData.drawDivider(g,25,157,95*2);
			AppData.resetDraw();
			AppData.drawDivider(g,25,178,95*2);
			
			g.setRgbColor(255, 210, 174);
			
			g.drawString("食材費",123, 79);
			g.drawString("食感",123, 100);
			g.drawString("甘さ",123 ,121);
			g.drawString("\uff76\uff9b\uff98\uff70",123 ,142);
			g.drawString("\uff83\uff70\uff8f\u8272",123 ,163);
			
			g.setRgbColor(123, 51, 0);
			
			g.drawString("食材費",123, 78);
			g.drawString("食感",123, 99);
			g.drawString("甘さ",123 ,120);
			g.drawString("\uff76\uff9b\uff98\uff70",123 ,141);
			g.drawString("\uff83\uff70\uff8f\u8272",123 ,162);
			
			g.setRgbColor(0, 0, 0);
			
			String strCost=AppData.formatMoney(sweets.materialCost);
			g.drawString(strCost+AppData.moneyUnit(),200+14,78,4);
			
			// Red marks calories over the limit; the colour is set back to black right after, so
			// the later text is unaffected.
			if(sweets.overCalorie){ g.setRgbColor(255, 0, 0); }
			g.drawString(sweets.calorie+"kcal" ,200+14,141,4);
			g.setRgbColor(0, 0, 0);
			
			sweets.drawThemeColor( g ,198,160);
			
			g.setColor(AppData.labelColor);
			
			g.drawString( Sweets.textureName( sweets.texture ),200+15,99,4);
			Sweets.drawTextureGauge(g,sweets.texture,155,99);
			
			g.drawString( Sweets.sweetnessName( sweets.sweetness ),200+15,120,4);
			Sweets.drawSweetnessGauge(g,sweets.sweetness,155,120);
			
			SubForm.drawSweetsDetail(g,sweets,-11);
			
		}else if(detailPage==2){
			// Page 2 shows twelve ingredient rows in two columns of six, spaced 18 px apart.
			// Numbers 1..6 are at x 55 and 7..12 at x 151, with material bars at x 77 and x 77+96.
			int ingredient1 = sweets.getIngredient1();
			int ingredient2 = sweets.getIngredient2();
			int ingredient3 = sweets.getIngredient3();
			int ingredient4 = sweets.getIngredient4();
			int ingredient5 = sweets.getIngredient5();
			int ingredient6 = sweets.getIngredient6();
			int ingredient7 = sweets.getIngredient7();
			int ingredient8 = sweets.getIngredient8();
			int ingredient9 = sweets.getIngredient9();
			int ingredient10 = sweets.getIngredient10();
			int ingredient11 = sweets.getIngredient11();
			int ingredient12 = sweets.getIngredient12();
			
			AppData.resetDraw();
			AppData.drawNumber(g,40, 1L,55, 75,4);
			AppData.resetDraw();
			AppData.drawNumber(g,40, 2L,55, 93,4);
			AppData.resetDraw();
			AppData.drawNumber(g,40, 3L,55, 111,4);
			AppData.resetDraw();
			AppData.drawNumber(g,40, 4L,55, 129,4);
			AppData.resetDraw();
			AppData.drawNumber(g,40, 5L,55, 147,4);
			AppData.resetDraw();
			AppData.drawNumber(g,40, 6L,55, 165,4);
			AppData.resetDraw();
			AppData.drawNumber(g,40, 7L,151, 75,4);
			AppData.resetDraw();
			AppData.drawNumber(g,40, 8L,151, 93,4);
			AppData.resetDraw();
			AppData.drawNumber(g,40, 9L,151, 111,4);
			AppData.resetDraw();
			AppData.drawNumber(g,40, 10L,151, 129,4);
			AppData.resetDraw();
			AppData.drawNumber(g,40, 11L,151, 147,4);
			AppData.resetDraw();
			AppData.drawNumber(g,40, 12L,151, 165,4);
			AppData.parts.drawImageFrame(g,57,75,40,11);
			AppData.parts.drawImageFrame(g,57,93,40,11);
			AppData.parts.drawImageFrame(g,57,111,40,11);
			AppData.parts.drawImageFrame(g,57,129,40,11);
			AppData.parts.drawImageFrame(g,57,147,40,11);
			AppData.parts.drawImageFrame(g,57,165,40,11);
			
			AppData.parts.drawImageFrame(g,153,75,40,11);
			AppData.parts.drawImageFrame(g,153,93,40,11);
			AppData.parts.drawImageFrame(g,153,111,40,11);
			AppData.parts.drawImageFrame(g,153,129,40,11);
			AppData.parts.drawImageFrame(g,153,147,40,11);
			AppData.parts.drawImageFrame(g,153,165,40,11);
			
			g.setRgbColor(198, 224, 232);
			g.drawLine( 29, 89+1, 29+81, 89+1);
			g.drawLine( 29, 107+1, 29+81, 107+1);
			g.drawLine( 29, 125+1, 29+81, 125+1);
			g.drawLine( 29, 143+1, 29+81, 143+1);
			g.drawLine( 29, 161+1, 29+81, 161+1);
			g.drawLine( 29, 179+1, 29+81, 179+1);
			
			g.drawLine( 29+96, 89+1, 29+96+81, 89+1);
			g.drawLine( 29+96, 107+1, 29+96+81, 107+1);
			g.drawLine( 29+96, 125+1, 29+96+81, 125+1);
			g.drawLine( 29+96, 143+1, 29+96+81, 143+1);
			g.drawLine( 29+96, 161+1, 29+96+81, 161+1);
			g.drawLine( 29+96, 179+1, 29+96+81, 179+1);
			
			GameForm.drawMaterialBar(g,77, 76, ingredient1);
			GameForm.drawMaterialBar(g,77, 94, ingredient2);
			GameForm.drawMaterialBar(g,77, 112, ingredient3);
			GameForm.drawMaterialBar(g,77, 130, ingredient4);
			GameForm.drawMaterialBar(g,77, 148, ingredient5);
			GameForm.drawMaterialBar(g,77, 166, ingredient6);
			
			GameForm.drawMaterialBar(g,77+96, 76, ingredient7);
			GameForm.drawMaterialBar(g,77+96, 94, ingredient8);
			GameForm.drawMaterialBar(g,77+96, 112, ingredient9);
			GameForm.drawMaterialBar(g,77+96, 130, ingredient10);
			GameForm.drawMaterialBar(g,77+96, 148, ingredient11);
			GameForm.drawMaterialBar(g,77+96, 166, ingredient12);
		}
		// Restores the translation saved on entry, so the caller's later drawing is not shifted by
		// this panel.
		g.setOrigin(px, py);
		
	}
	
		// friends fill the first slots; the remaining slots get indexes no friend uses
		private void assignSlots(int[] friendIds){
			 // Precondition: friendIds has at least slotCount entries, and AppData.slotOf returns
			 // 0..9, because its result is used as an index into reverseSlot.
			 for(int i = 0; i < slotIndex.length; i++){
				 // Start with every position empty, and with every friend number 0..9 listed as
				 // free in reverseSlot.
				 slotIndex[i] = -1;
				 reverseSlot[i] = i;
			 }
				// Friends are packed into the front positions in the order they appear in friendIds,
				// and -1 entries are skipped.
				int count = 0;
			 for(int i =0; i < slotCount; i++){
				 if(friendIds[i]!=-1){
					slotIndex[count] = AppData.slotOf(friendIds[i]);
					++count;
				 }
			 }
			 // Marks each friend number already placed as taken (-1) in reverseSlot. If friends
			 // map to 2 and 5, slotIndex begins [2, 5, -1, ...] and reverseSlot holds -1 at
			 // indexes 2 and 5.
			 for(int i = 0; i < slotCount; i++){
				if(slotIndex[i] != -1){
					reverseSlot[slotIndex[i]] = -1;
				}
				
			}
			 // Each position still at -1 takes a number whose reverseSlot entry is not -1.
			 // Whenever at least one number is free, no position stays -1 for draw() to switch on.
			 for(int i = 0; i < slotCount; i++){
				if(slotIndex[i] == -1){
					 for(int j = 0; j < slotCount; j++){
						if(reverseSlot[j] != -1){
							slotIndex[i] = reverseSlot[j];
						}
					 }
					
				}
			}
		}
		
		/**
		 * True when any of the ten friend humans (indexes 75..84) has the given charaId.
		 */
		public static boolean containsHuman(int charaId){

			for(int i = 75; i < 85; i++)
				if(( (Human)GameForm.humans.elementAt(i) ).charaId== charaId)
					return true;

			return false;

		}

	/**
	 * stage is set to STAGE_REQUEST before the thread starts, so tick() already treats the
	 * request as running on the next frame. errorMessage is cleared so an old message cannot be
	 * shown for this request.
	 */
	private void startRequest(int type) {
		requestType = type;
		stage = STAGE_REQUEST;
		errorMessage = null;
		worker = new Thread(this);
		worker.start();
	}

	/**
	 * Draws the friend's level number, with an icon to its left moved 4 px further left for each
	 * digit after the first. Level 125 has two extra digits, so the icon goes to x 45-8+3 = 40.
	 * Level 0 or below draws nothing.
	 */
	private void drawSlotLevel(Graphics g,int index){
		int level=0;
		switch(slotIndex[index]){
			case 0:
				level=GameForm.friendLevel0;
				break;
			case 1:
				level=GameForm.friendLevel1;
				break;
			case 2:
				level=GameForm.friendLevel2;
				break;
			case 3:
				level=GameForm.friendLevel3;
				break;
			case 4:
				level=GameForm.friendLevel4;
				break;
			case 5:
				level=GameForm.friendLevel5;
				break;
			case 6:
				level=GameForm.friendLevel6;
				break;
			case 7:
				level=GameForm.friendLevel7;
				break;
			case 8:
				level=GameForm.friendLevel8;
				break;
			case 9:
				level=GameForm.friendLevel9;
				break;
		}
		int extraDigits=0;
		int valueTmp=level;
		while(valueTmp>=10){
			valueTmp/=10;
			extraDigits++;
		}

		if(level>0){
			AppData.drawNumber(g,58,level,59,24,2);
			
			AppData.parts.drawImage(g,45-extraDigits*4+3,25,379);
		}
		
	}
	/**
	 * Returns the sweets for this position's friend number and caches them in currentSweets. For a
	 * number outside 0..9, it returns whatever currentSweets already held.
	 */
	private Sweets getSweets(int index){
		switch(slotIndex[index]){
		case 0:
			currentSweets=GameForm.friendSweets0;
			break;
		case 1:
			currentSweets=GameForm.friendSweets1;
			break;
		case 2:
			currentSweets=GameForm.friendSweets2;
			break;
		case 3:
			currentSweets=GameForm.friendSweets3;
			break;
		case 4:
			currentSweets=GameForm.friendSweets4;
			break;
		case 5:
			currentSweets=GameForm.friendSweets5;
			break;
		case 6:
			currentSweets=GameForm.friendSweets6;
			break;
		case 7:
			currentSweets=GameForm.friendSweets7;
			break;
		case 8:
			currentSweets=GameForm.friendSweets8;
			break;
		case 9:
			currentSweets=GameForm.friendSweets9;
			break;
		}
		return currentSweets;
	}
	
	/**
	 * Price of the friend's recipe, or 0 for a number outside 0..9. It is used both for the
	 * on-screen price and for the medal checks in tick().
	 */
	private int getPrice(int index){
		int price=0;
		switch(slotIndex[index]){
		case 0:
			price=GameForm.friendSweets0.getPrice();
			break;
		case 1:
			price=GameForm.friendSweets1.getPrice();
			break;
		case 2:
			price=GameForm.friendSweets2.getPrice();
			break;
		case 3:
			price=GameForm.friendSweets3.getPrice();
			break;
		case 4:
			price=GameForm.friendSweets4.getPrice();
			break;
		case 5:
			price=GameForm.friendSweets5.getPrice();
			break;
		case 6:
			price=GameForm.friendSweets6.getPrice();
			break;
		case 7:
			price=GameForm.friendSweets7.getPrice();
			break;
		case 8:
			price=GameForm.friendSweets8.getPrice();
			break;
		case 9:
			price=GameForm.friendSweets9.getPrice();
			break;
		}
		return price;
	}
	
	/**
	 * The left key comes from offsets[mode][0]. The right key is offsets[mode][1] only while no
	 * request runs; otherwise both keys use softKeys[0]. For TOP, idle gives softKeys[0] and
	 * softKeys[3], and busy gives softKeys[0] twice.
	 */
	private void refreshState() {

		int leftKey=offsets[mode][0];
		int rightKey=0;
		
		if(stage==STAGE_NONE){
			rightKey=offsets[mode][1];
		}else{
			leftKey=0;
		}

		setSoftKeys( AppData.softKeys[ leftKey ], AppData.softKeys[ rightKey ] );
		
	}

	@Override
	public final void draw(Graphics g) {
		super.draw(g);
		// The origin is scrollX/Y, plus offsets[mode][2] (13 px down) when the root form is at the
		// bottom of the stack, plus centering on screens larger than 240. A 320x480 screen adds
		// (40, 120).
		int px = scrollX;
		int py = scrollY;

		if( forms.getForm(0) == appData.rootForm ){
			py += offsets[mode][2];
		}

		int centerX=0;
		int centerY=0;

		if( screen.getWidth() > 240 || screen.getHeight() > 240 ){
			centerX = (screen.getWidth()-240)/2;
			centerY = (screen.getHeight()-240)/2;
		}
		px += centerX;
		py += centerY;
		g.setOrigin(px,py);

		// Any exception thrown while drawing ends this frame's drawing without a message. finally
		// still resets the origin to (0,0) for whatever draws next.
		try {
		GameForm.drawBackground(g);

				// Nothing is drawn until tick() has run once and cleared firstRun.
				if( !firstRun ){

					// The page is drawn when this form is in front, or when the top form is a
					// SubForm (type 4) that is transparent or on this mode's tab, and every form
					// between it and this one is also a transparent SubForm.
					boolean pageVisible = false;
					if( appData.isFront(this) ){
						pageVisible = true;
					}
					else{
						FormBase topForm = forms.getTopForm();
						if( topForm.getType() == 4 ){
							SubForm topSub = (SubForm)topForm;
							if( topSub.isTransparent() || topSub.tabMode == mode ){

								boolean allTransparent = true;
								for(int i = forms.getFormCount()-2;i>=0;i--){
									FormBase base = forms.getForm( i );
									if(base==this){
										break;
									}
									if( base.getType() != 4 || !((SubForm)base).isTransparent() ){
										allTransparent = false;
										break;
									}
								}
								if( allTransparent ){
									pageVisible = true;
								}
							}
						}
					}

					
					if( pageVisible ){
						if(isShown()){
						if( stage!=STAGE_NONE && !messageShown ){
							ConnectForm.show(g);
						}
						else{
							messageShown = true;
						
							if(mode==TOP){
								// The title adds the 1-based position, so selectedIndex 0 shows
								// 1/10.
								String strTitle=Language.translate("\uff8c\uff9a\uff9d\uff84\uff9e\u306e\u304a\u5e97\u60c5\u5831");

								strTitle+=" "+(selectedIndex+1)+"/10";

								int px1=g.getTranslateX();
								int py1=g.getTranslateY();
								int screenH=screen.getHeight();
								
								AppData.drawTitle(g,234,250,-10,strTitle);
								g.setOrigin(px1,py1);

								switch(slotIndex[selectedIndex]){
									case 0:
										String strText0=GameForm.friendShopName0;
										break;
									case 1:
										String strText1=GameForm.friendShopName1;
										break;
									case 2:
										String strText2=GameForm.friendShopName2;
										break;
									case 3:
										String strText3=GameForm.friendShopName3;
										break;
									case 4:
										String strText4=GameForm.friendShopName4;
										break;
									case 5:
										String strText5=GameForm.friendShopName5;
										break;
									case 6:
										String strText6=GameForm.friendShopName6;
										break;
									case 7:
										String strText7=GameForm.friendShopName7;
										break;
									case 8:
										String strText8=GameForm.friendShopName8;
										break;
									case 9:
										String strText9=GameForm.friendShopName9;
										break;
								}

								g.setRgbColor(60,100,200);
								
								// Friend state -2 selects the recruiting page, and -1 the
								// waiting-for-recipe page; any other state shows the full shop
								// page.
								int arrowX=0;
								// state -2: no friend in this slot
								boolean noFriend=false;
						
								switch(slotIndex[selectedIndex]){
									case 0:
										if(GameForm.friendState0==-2 ){
											noFriend=true;
										}
										break;
									case 1:
										if(GameForm.friendState1==-2 ){
											noFriend=true;
										}
										break;
									case 2:
										if(GameForm.friendState2==-2 ){
											noFriend=true;
										}
										break;
									case 3:
										if(GameForm.friendState3==-2 ){
											noFriend=true;
										}
										break;
									case 4:
										if(GameForm.friendState4==-2 ){
											noFriend=true;
										}
										break;
									case 5:
										if(GameForm.friendState5==-2 ){
											noFriend=true;
										}
										break;
									case 6:
										if(GameForm.friendState6==-2 ){
											noFriend=true;
										}
										break;
									case 7:
										if(GameForm.friendState7==-2 ){
											noFriend=true;
										}
										break;
									case 8:
										if(GameForm.friendState8==-2 ){
											noFriend=true;
										}
										break;
									case 9:
										if(GameForm.friendState9==-2 ){
											noFriend=true;
										}
										break;
								}								
								if(noFriend){
								AppData.drawPanel(g, 10, 27, 230, 209);
									
								g.setClip( 31,48,177,78 );
								g.drawImage(AppData.backImages.images[25], 30, 48);
									
								g.resetClip();
								AppData.resetDraw();
								AppData.parts.drawImageFrame( g, 58, 61, 228, 0 );
								g.setColor(AppData.textColor);
								g.drawString("\uff8c\uff9a\uff9d\uff84\uff9e\u52df\u96c6\u4e2d",120 ,66, 2);
									
								AppData.parts.drawImageFrame( g, 80 ,88+4, 233, 5 );
								AppData.parts.drawImageFrame( g, 93 ,88+4, 233, 6 );
								AppData.parts.drawImageFrame( g, 106 ,88+4, 233, 7 );
								AppData.parts.drawImageFrame( g, 119, 88+4, 233, 8 );
								AppData.parts.drawImageFrame( g, 132, 88+4, 233, 9 );
								AppData.parts.drawImageFrame( g, 145, 88+4, 233, 10 );
								
								g.drawString("\u30d5\u30ec\u30f3\u30c9\u304c\u5897\u3048\u308b\u3068",120 ,145+4, 2);
								g.drawString("\u3053\u3053\u306b\u8868\u793a\u3055\u308c\u308b\u3088",120 ,163+4, 2);
								g.drawString("\uff92\uff86\uff6d\uff70\uff62\u305d\u306e\u4ed6\uff63\u2192\uff62\u30d5\u30ec\u30f3\u30c9\uff63\u3092\u958b\u3044\u3066\u306d",120,196+19, 2);
									
								// Over a 20-frame cycle the left arrow moves 0..3 px left and the
								// right arrow 0..3 px right. For animFrame 37: 37%20 = 17, 17/5 =
								// 3, so the arrows are at x 27 and x 210.
								arrowX = 30-(animFrame % 20)/5;
								GameView.drawArrow(g, 1, arrowX, -8, AppData.parts.sebs[16], 3, 16);
								arrowX = 207+(animFrame % 20)/5;
								GameView.drawArrow(g, 1, arrowX, -8, AppData.parts.sebs[16], 2, 18);
								
								// While a request runs, the connecting overlay is drawn over this
								// page rather than replacing it.
								if( stage!=STAGE_NONE ){
									ConnectForm.show(g);
								}
								}
								else{
									// state -1: the friend has no recipe yet
									boolean noRecipe=false;
									switch(slotIndex[selectedIndex]){
										case 0:
											if(GameForm.friendState0==-1 ){
												noRecipe=true;
											}
											break;
										case 1:
											if(GameForm.friendState1==-1 ){
												noRecipe=true;
											}
											break;
										case 2:
											if(GameForm.friendState2==-1 ){
												noRecipe=true;
											}
											break;
										case 3:
											if(GameForm.friendState3==-1 ){
												noRecipe=true;
											}
											break;
										case 4:
											if(GameForm.friendState4==-1 ){
												noRecipe=true;
											}
											break;
										case 5:
											if(GameForm.friendState5==-1 ){
												noRecipe=true;
											}
											break;
										case 6:
											if(GameForm.friendState6==-1 ){
												noRecipe=true;
											}
											break;
										case 7:
											if(GameForm.friendState7==-1 ){
												noRecipe=true;
											}
											break;
										case 8:
											if(GameForm.friendState8==-1 ){
												noRecipe=true;
											}
											break;
										case 9:
											if(GameForm.friendState9==-1 ){
												noRecipe=true;
											}
											break;
									}
									if(noRecipe){
										AppData.drawPanel(g, 10, 27, 230, 209);
										
										g.setClip( 31,48,180,78 );
										AppData.shopImages.drawImageFrame( g, (240-AppData.shopImages.images[1].getWidth())/2, 48, 1, 0);
										g.resetClip();
										
										AppData.parts.drawImageFrame( g, 80 ,88+4, 233, 5 );
										AppData.parts.drawImageFrame( g, 93 ,88+4, 233, 6 );
										AppData.parts.drawImageFrame( g, 106 ,88+4, 233, 7 );
										AppData.parts.drawImageFrame( g, 119, 88+4, 233, 8 );
										AppData.parts.drawImageFrame( g, 132, 88+4, 233, 9 );
										AppData.parts.drawImageFrame( g, 145, 88+4, 233, 10 );
										
										g.setClip( 31,48,180,78 );
										AppData.shopImages.drawImageFrame( g, (240-AppData.shopImages.images[0].getWidth())/2, 48, 0, 0);
										g.resetClip();
										
										g.setColor(AppData.textColor);
										g.drawString("フレンドがゲームを進めると",120 ,145+4, 2);
										g.drawString("ここにレシピが表示されるよ",120 ,163+4, 2);
										
										AppData.resetDraw();
										AppData.parts.drawImageFrame( g, 58, 61, 228, 0 );
										g.setColor(AppData.textColor);
										g.drawString("\u92ed\u610f\u5236\u4f5c\u4e2d",120 ,66, 2);
										
										String strName="";
										switch(slotIndex[selectedIndex]){
										case 0:
											strName=GameForm.friendName0;
											break;
										case 1:
											strName=GameForm.friendName1;
											break;
										case 2:
											strName=GameForm.friendName2;
											break;
										case 3:
											strName=GameForm.friendName3;
											break;
										case 4:
											strName=GameForm.friendName4;
											break;
										case 5:
											strName=GameForm.friendName5;
											break;
										case 6:
											strName=GameForm.friendName6;
											break;
										case 7:
											strName=GameForm.friendName7;
											break;
										case 8:
											strName=GameForm.friendName8;
											break;
										case 9:
											strName=GameForm.friendName9;
											break;
										}
										g.drawString(replaceTag("<0>\u3055\u3093\u306e\u304a\u5e97", strName),120 ,10, 2);
										
										arrowX = 30-(animFrame % 20)/5;
										GameView.drawArrow(g, 1, arrowX, -8, AppData.parts.sebs[16], 3, 16);
										arrowX = 207+(animFrame % 20)/5;
										GameView.drawArrow(g, 1, arrowX, -8, AppData.parts.sebs[16], 2, 18);
										
										if( stage!=STAGE_NONE ){
											ConnectForm.show(g);
										}
									}
									else{
									
									g.setRgbColor(0,0,0);
									// detailMode shows the friend's whole shop instead of the
									// detail panel. flags[156] is set after the explanatory
									// message opens, so that message appears only once.
									if(MatchForm.detailMode){
										
										if(!GameForm.flags[156]){
											openForm( SubForm.message( "\u30d5\u30ec\u30f3\u30c9\u306e\u304a\u5e97\u304c\u898b\u308c\u307e\u3059\u3002<br>\u68da\u3068\u30c6\u30fc\u30d6\u30eb\u306f\u3001\u30d5\u30ec\u30f3\u30c9\u306e\u6bbf\u5802\uff8e\uff9f\uff72\uff9d\uff84\u306b\u9023\u52d5\u3057\u3066\u8c6a\u83ef\u306b\u306a\u308a\u307e\u3059\u3088\u3002\t\u6211\u304c\u5e97\u3082\u3069\u3093\u3069\u3093\uff72\uff9d\uff83\uff98\uff71\u3092\uff98\uff6f\uff81\u306b\u3057\u305f\u308a\u6bbf\u5802\uff8e\uff9f\uff72\uff9d\uff84\u3092\u8caf\u3081\u3066\u2026\u304a\u5e97\u3092\u81ea\u6162\u3057\u3061\u3083\u3044\u307e\u3057\u3087\u3046!!\t\u6bbf\u5802\uff8e\uff9f\uff72\uff9d\uff84\u306f\uff79\uff9e\uff70\uff91\u3092\u9032\u3081\u308b\u3068\u767b\u5834\u3059\u308b\uff62<co=0066cc>\u6bbf\u5802\uff81\uff6c\uff9a\uff9d\uff7c\uff9e</co>\uff63\u3068\u3044\u3046\u6240\u3067\u7372\u5f97\u3067\u304d\u308b\u307f\u305f\u3044\u3067\u3059\u3088\u3002" ) );
											GameForm.flags[156]=true;
										}
	
										switch(slotIndex[selectedIndex]){
										case 0:
											Sweets sweets=getSweets(selectedIndex);
											int[] layout=GameForm.friendLayout0;
											screen.getHeight();
											GameForm.drawFriendShop(g,sweets,layout,GameForm.friendLevel0);
											break;
										case 1:
											sweets=getSweets(selectedIndex);
											layout=GameForm.friendLayout1;
											screen.getHeight();
											GameForm.drawFriendShop(g,sweets,layout,GameForm.friendLevel1);
											break;
										case 2:
											sweets=getSweets(selectedIndex);
											layout=GameForm.friendLayout2;
											screen.getHeight();
											GameForm.drawFriendShop(g,sweets,layout,GameForm.friendLevel2);
											break;
										case 3:
											sweets=getSweets(selectedIndex);
											layout=GameForm.friendLayout3;
											screen.getHeight();
											GameForm.drawFriendShop(g,sweets,layout,GameForm.friendLevel3);
											break;
										case 4:
											sweets=getSweets(selectedIndex);
											layout=GameForm.friendLayout4;
											screen.getHeight();
											GameForm.drawFriendShop(g,sweets,layout,GameForm.friendLevel4);
											break;
										case 5:
											sweets=getSweets(selectedIndex);
											layout=GameForm.friendLayout5;
											screen.getHeight();
											GameForm.drawFriendShop(g,sweets,layout,GameForm.friendLevel5);
											break;
										case 6:
											sweets=getSweets(selectedIndex);
											layout=GameForm.friendLayout6;
											screen.getHeight();
											GameForm.drawFriendShop(g,sweets,layout,GameForm.friendLevel6);
											break;
										case 7:
											sweets=getSweets(selectedIndex);
											layout=GameForm.friendLayout7;
											screen.getHeight();
											GameForm.drawFriendShop(g,sweets,layout,GameForm.friendLevel7);
											break;
										case 8:
											sweets=getSweets(selectedIndex);
											layout=GameForm.friendLayout8;
											screen.getHeight();
											GameForm.drawFriendShop(g,sweets,layout,GameForm.friendLevel8);
											break;
										case 9:
											sweets=getSweets(selectedIndex);
											layout=GameForm.friendLayout9;
											screen.getHeight();
											GameForm.drawFriendShop(g,sweets,layout,GameForm.friendLevel9);
											break;
										}
									}else{
										AppData.drawPanel(g,10,27,230,209);
										
									}
									// Without detailMode, the page shows the sweets detail panel,
									// the picture, the customer panel and the two buttons, all
									// shifted 2 px down from the current origin.
									if(!MatchForm.detailMode){
										
										int baseX=g.getTranslateX();
										int baseY=g.getTranslateY();
										g.setOrigin(baseX,baseY+2);
										
										g.setRgbColor(255, 251, 239);
										g.fillRect( 15, 88, 209, 117);
										
										// Vertical placement of the sweets panel. A 320-pixel-high
										// screen gives (320-240)/2 = 40, passed as 40+34 = 74.
										int panelY=( screen.getHeight() - 240 ) / 2;
										switch(slotIndex[selectedIndex]){
										case 0:
											drawSweetsPanel(g,GameForm.friendSweets0,panelY+34,detailPage);
											break;
										case 1:
											drawSweetsPanel(g,GameForm.friendSweets1,panelY+34,detailPage);
											break;
										case 2:
											drawSweetsPanel(g,GameForm.friendSweets2,panelY+34,detailPage);
											break;
										case 3:
											drawSweetsPanel(g,GameForm.friendSweets3,panelY+34,detailPage);
											break;
										case 4:
											drawSweetsPanel(g,GameForm.friendSweets4,panelY+34,detailPage);
											break;
										case 5:
											drawSweetsPanel(g,GameForm.friendSweets5,panelY+34,detailPage);
											break;
										case 6:
											drawSweetsPanel(g,GameForm.friendSweets6,panelY+34,detailPage);
											break;
										case 7:
											drawSweetsPanel(g,GameForm.friendSweets7,panelY+34,detailPage);
											break;
										case 8:
											drawSweetsPanel(g,GameForm.friendSweets8,panelY+34,detailPage);
											break;
										case 9:
											drawSweetsPanel(g,GameForm.friendSweets9,panelY+34,detailPage);
											break;	
										}					
										// On page 0 the picture is drawn with origin x 0 and
										// clipped to the 97x113 box. The same switch records
										// lastSweets, so the price and rare mark below match the
										// sweets drawn.
										if(detailPage==0){
											int screenHeight=screen.getHeight();
											int tmpX = g.getTranslateX();
											int tmpY = g.getTranslateY();
											int sweetsY=(screenHeight - 240 ) / 2 + 41;
											g.setOrigin(0, sweetsY-15);
											g.setClip(17,79,97,113);
											AppData.parts.drawImageFrame(g,6,79,72, 1);
											AppData.parts.drawImageFrame(g,6+23,79,72, 1);
											g.setOrigin(tmpX,tmpY);
												switch(slotIndex[selectedIndex]){
												case 0:
													GameForm.friendSweets0.draw(g,5,sweetsY);
													lastSweets=GameForm.friendSweets0;
													break;
												case 1:
													GameForm.friendSweets1.draw(g,5,sweetsY);
													lastSweets=GameForm.friendSweets1;
													break;
												case 2:
													GameForm.friendSweets2.draw(g,5,sweetsY);
													lastSweets=GameForm.friendSweets2;
													break;
												case 3:
													GameForm.friendSweets3.draw(g,5,sweetsY);
													lastSweets=GameForm.friendSweets3;
													break;
												case 4:
													GameForm.friendSweets4.draw(g,5,sweetsY);
													lastSweets=GameForm.friendSweets4;
													break;
												case 5:
													GameForm.friendSweets5.draw(g,5,sweetsY);
													lastSweets=GameForm.friendSweets5;
													break;
												case 6:
													GameForm.friendSweets6.draw(g,5,sweetsY);
													lastSweets=GameForm.friendSweets6;
													break;
												case 7:
													GameForm.friendSweets7.draw(g,5,sweetsY);
													lastSweets=GameForm.friendSweets7;
													break;
												case 8:
													GameForm.friendSweets8.draw(g,5,sweetsY);
													lastSweets=GameForm.friendSweets8;
													break;
												case 9:
													GameForm.friendSweets9.draw(g,5,sweetsY);
													lastSweets=GameForm.friendSweets9;
													break;
												}
											g.resetClip();
											
											AppData.resetDraw();
											// The sale price goes under the picture. The rare mark
											// is added only when rareLevel is above 0.
											AppData.drawPrice(g,lastSweets.salePrice,58,187,2);
											if(lastSweets.rareLevel>0)AppData.parts.drawImage(g,26,87,191);
											
											g.setOrigin(0, sweetsY-15);
											g.setRgbColor(255, 229, 192);
											g.drawRect(16,78,98,114);
											g.setRgbColor(189, 101, 49);
											g.drawRect(15,77,100,116);
											g.setOrigin(tmpX,tmpY);
										}
									
										String strSweetsName="";
										switch(slotIndex[selectedIndex]){
										case 0:
											strSweetsName = GameForm.friendSweets0.name;
											break;
										case 1:
											strSweetsName = GameForm.friendSweets1.name;
											break;
										case 2:
											strSweetsName = GameForm.friendSweets2.name;
											break;
										case 3:
											strSweetsName = GameForm.friendSweets3.name;
											break;
										case 4:
											strSweetsName = GameForm.friendSweets4.name;
											break;
										case 5:
											strSweetsName = GameForm.friendSweets5.name;
											break;
										case 6:
											strSweetsName = GameForm.friendSweets6.name;
											break;
										case 7:
											strSweetsName = GameForm.friendSweets7.name;
											break;
										case 8:
											strSweetsName = GameForm.friendSweets8.name;
											break;
										case 9:
											strSweetsName = GameForm.friendSweets9.name;
											break;
										}
									
										AppData.parts.drawImage(g,0,69,383);
										g.setColor(AppData.textColor);
										g.drawString(strSweetsName,120,72,2);
										
										// Moves the origin 4 px right and 1 px down from the base
										// for the customer panel and the level, then moves it back
										// up for the buttons.
										g.setOrigin( baseX + 4, baseY +1 );
										
										drawHumanPanel(g,selectedIndex);
										drawSlotLevel(g,selectedIndex);

										g.setOrigin(baseX,baseY-1);
											
										// Both touch keys mask to 1507328, the buttonState type in
										// getValue/setValue, and differ only in their low bits.
										// Low bit 0 is the left buy button and low bit 1 is the
										// right view-shop button, matching buttonState 0 and 1 in
										// tick().
										GameView.addTouch( g, 3, 23, 213, 91, 18 , 1507328, TouchOption.create( 256 ));
										GameView.addTouch( g, 3, 127, 213, 91, 18, 1507329, TouchOption.create( 256 ));
										
										// buttonState -1, set by enter() and whenever the friend
										// changes, highlights neither button.
										if(buttonState==0){
											g.setColor(AppData.cursorColor);
											g.fillRect(23,213,91,18);
											AppData.parts.sebs[6].draw( g,  116, 223, AppData.parts.images);
										}else if(buttonState==1){
											g.setColor(AppData.cursorColor);
											g.fillRect(127,213,91,18);
											AppData.parts.sebs[6].draw( g, 219, 223, AppData.parts.images);
										}
										
										g.setColor(AppData.textColor);
										g.drawString("お店を見る", 172, 216, 2);
										int price=getPrice(selectedIndex);
										
										// The price is drawn in shortColor when the medals do not
										// cover it. The purchase is checked again in tick().
										if(appData.getMedals()<price){
											g.setColor(AppData.shortColor);
										}
										g.drawString("\u3000\u3000\u3000\u3000\u3067\u8cfc\u5165", 69 - 3, 216, 2);
										// The Japanese layout puts the coin at x 30 and the price
										// at x 58. Other languages move both 40 px right.
										if( Language.isJapanese() ){
										AppData.resetDraw();
										AppData.coinImages.drawImage(g,30,215,0);
										AppData.drawNumber(g,93,price,58,216,2);
										}else{
											AppData.resetDraw();
											AppData.coinImages.drawImage(g,70,215,0);
											AppData.drawNumber(g,93,price,98,216,2);
										}
												
										g.setOrigin(baseX,baseY);
											
										// The pager at the right edge shows detailPage among the
										// detail pages.
										AppData.drawPager(g,222,89,118,detailPage,2,1);
									}else{
										g.resetClip();
										
										// In detailMode, one touch area covers the whole screen.
										// Its key 1507329 masks to the buttonState type with low
										// bit 1, the same key as the view-shop button.
										GameView.addTouch(g,2, 0, 0, screen.getWidth(), screen.getHeight(),1507329 );
										g.setColor(AppData.textColor);
										g.drawString("画面タッチで戻る",120,215,2);
									}
									
									g.setColor(AppData.textColor);
									String strFriendName="";
									String strShopName="";
									switch(slotIndex[selectedIndex]){
									case 0:
										strFriendName=GameForm.friendName0;
										strShopName=GameForm.friendShopName0;
										break;
									case 1:
										strFriendName=GameForm.friendName1;
										strShopName=GameForm.friendShopName1;
										break;
									case 2:
										strFriendName=GameForm.friendName2;
										strShopName=GameForm.friendShopName2;
										break;
									case 3:
										strFriendName=GameForm.friendName3;
										strShopName=GameForm.friendShopName3;
										break;
									case 4:
										strFriendName=GameForm.friendName4;
										strShopName=GameForm.friendShopName4;
										break;
									case 5:
										strFriendName=GameForm.friendName5;
										strShopName=GameForm.friendShopName5;
										break;
									case 6:
										strFriendName=GameForm.friendName6;
										strShopName=GameForm.friendShopName6;
										break;
									case 7:
										strFriendName=GameForm.friendName7;
										strShopName=GameForm.friendShopName7;
										break;
									case 8:
										strFriendName=GameForm.friendName8;
										strShopName=GameForm.friendShopName8;
										break;
									case 9:
										strFriendName=GameForm.friendName9;
										strShopName=GameForm.friendShopName9;
										break;
									}
									// The friend's name and shop name appear in the header, above
									// the panel.
									g.drawString(strFriendName,60,9,2);
									g.drawString(strShopName,180,9,2);
									
									arrowX = 30-(animFrame % 20)/5;
									GameView.drawArrow(g, 1, arrowX, -8, AppData.parts.sebs[16], 3, 16);
									arrowX = 207+(animFrame % 20)/5;
									GameView.drawArrow(g, 1, arrowX, -8, AppData.parts.sebs[16], 2, 18);
									
									// The connecting overlay covers the finished page while a
									// request is still running.
									if( stage!=STAGE_NONE ){
										ConnectForm.show(g);
									}
									}
								}
							}
							else{
								// COMBAT: the ranking run() fetched. Rows 0..rankLimit-1 are the top
								// of entryGrid[0] (rank, name, shop name, score); the last row, set
								// apart on the cursor colour, is this player's own from entryGrid[1].
								int px1=g.getTranslateX();
								int py1=g.getTranslateY();
								AppData.drawTitle(g,234,250,-10,Language.translate("\u30e9\u30f3\u30ad\u30f3\u30b0"));
								g.setOrigin(px1,py1);
								AppData.drawPanel(g,10,27,230,209);
								g.setColor(AppData.labelColor);
								g.drawString("\u9806\u4f4d",30,31,2);
								g.drawString("\u540d\u524d",48,31);
								g.drawString("\u304a\u5e97",122,31);
								g.drawString("\u30b9\u30b3\u30a2",222,31,4);
								// Runs rankLimit+1 times. Rows i 0..6 are the top list at y
								// 48+20i. Row 7 lands at y 48+140+4 = 192 and shows the player's
								// own entry.
								for(int i=0;i<=rankLimit;i++){
									RankEntry entry=null;
									int y=48+i*20;
									if(i<rankLimit){
										if(i<entryGrid[0].length){
											entry=entryGrid[0][i];
										}
										AppData.drawDivider(g,14,y-3,212);
									}else{
										// entryGrid[1] holds the rows around this player's own
										y+=4;
										for(int k=0;k<entryGrid[1].length;k++){
											// Every entry in row 1 whose friendId equals the token
											// gets a highlight; if several match, the last one's
											// values are drawn.
											if(String.valueOf(entryGrid[1][k].friendId).equals(KairoService.getInstance().getToken())){
												entry=entryGrid[1][k];
												g.setColor(AppData.cursorColor);
												g.fillRect(12,y-3,216,20);
											}
										}
									}
									// Rows beyond a short top list, or a missing own row, leave
									// their space empty.
									if(entry==null){
										continue;
									}
									g.setColor(AppData.textColor);
									g.drawString(entry.rank+"\u4f4d",30,y,2);
									// Names and shop names are clipped to their 70 px and 68 px
									// columns, so long text cannot overlap the next column.
									g.setClip(48,y,70,16);
									g.drawString(entry.name,48,y);
									g.resetClip();
									g.setClip(122,y,68,16);
									g.drawString(entry.shopName,122,y);
									g.resetClip();
									g.drawString(String.valueOf(entry.score),222,y,4);
								}
							}
						}
						}
					}
				}
			
		} catch (Exception e) {
			
		} finally {
			g.setOrigin( 0, 0 );
		}
	}

	@Override
	public final boolean enter() throws IOException {
		// TOP forces a record upload and sets buttonState to -1, so no button is highlighted, then
		// loads friends. COMBAT fetches the ranking. Both leave stage at STAGE_REQUEST, so
		// refreshState shows the busy soft keys.
		super.enter();
		
		if(mode==TOP){
			needsSave = true;
			buttonState=-1;
			startRequest(REQ_LOAD);
			
		}else if(mode==COMBAT){
			startRequest(REQ_SERVER);
		}
		refreshState();

		return true;

	}

	@Override
	public final boolean tick() throws IOException,InterruptedException {
		super.tick();

		firstRun = false;

		// The modulo keeps the counter non-negative. From MAX_VALUE-1 the next value is MAX_VALUE
		// % MAX_VALUE = 0, with no overflow.
		animFrame = (animFrame+1)% Integer.MAX_VALUE ;
		
		if(stage!=STAGE_NONE){
			
			// While the worker runs, only the soft keys are refreshed and no input is read.
			if( stage==STAGE_REQUEST ){
				refreshState();
				return true;
			}else if(stage==STAGE_PARSED){
				// For REQ_FRIENDSHIP, the root form is entered again and this form closes. Other
				// request types fall through to normal input handling in this same frame.
				stage = STAGE_NONE;

				if(requestType==REQ_FRIENDSHIP){
					appData.rootForm.enter();
					
					close();
					refreshState();
					
					return true;
				}
				
			}else if(stage==STAGE_ERROR){
				
				// On any error, the dialog shows errorMessage and this form closes in both modes.
				stage = STAGE_NONE;
				
				openForm(SubForm.errorDialog(errorMessage));
				
				if(mode==COMBAT){
					close();
					refreshState();

					return true;
				}else if(mode==TOP){
					close();
					refreshState();

					return true;
				}
			}
		}
				
		tick=(tick+1) % Integer.MAX_VALUE;
			
		AppData.parts.sebs[6].advance();
		AppData.parts.sebs[7].advance();
		if(mode==TOP){
			
			// dialog is the confirmation opened by SELECT, and result 0 is its first choice. Any
			// other result only drops the reference.
			if(dialog!=null){
				int answer=dialog.result;
				int price=getPrice(selectedIndex);
				if( answer == 0 ){
					
					// A full recipe box is checked first, then the medals. The medals are checked
					// again here because SELECT checked them before the dialog opened.
					if( GameForm.getRecipeCount() >= GameForm.getRecipeMax() ){
						openForm(SubForm.message("\uff9a\uff7c\uff8b\uff9fBOX\u304c\u3044\u3063\u3071\u3044\u3067\u3059\u3002<br><co=0000ff>BOX\u3092\u62e1\u5f35</co>\u3059\u308b\u304b\u3001<co=0000ff>\u58f2\u5374</co>\u3057\u3066<br>SP(\uff7c\uff6d\uff76\uff9e\uff70\uff8e\uff9f\uff72\uff9d\uff84)\u3092\u624b\u306b\u5165\u308c\u3061\u3083\u3044\u307e\u3057\u3087\u3046!!") );
					}else if( appData.getMedals()<price ){
						openForm(SubForm.message("\u6e80\u8db3\uff92\uff80\uff9e\uff99\u304c\u8db3\u308a\u307e\u305b\u3093\u2026"));
						
					}else{
						// Medals are spent before addRecipe is called, with the friend's sweets,
						// name and shop name for the selected slot.
						appData.useMedals(price);
						
						switch(slotIndex[selectedIndex]){
						case 0:
							GameForm.addRecipe(GameForm.friendSweets0,true,GameForm.friendName0,GameForm.friendShopName0);
							break;
						case 1:
							GameForm.addRecipe(GameForm.friendSweets1,true,GameForm.friendName1,GameForm.friendShopName1);
							break;
						case 2:
							GameForm.addRecipe(GameForm.friendSweets2,true,GameForm.friendName2,GameForm.friendShopName2);
							break;
						case 3:
							GameForm.addRecipe(GameForm.friendSweets3,true,GameForm.friendName3,GameForm.friendShopName3);
							break;
						case 4:
							GameForm.addRecipe(GameForm.friendSweets4,true,GameForm.friendName4,GameForm.friendShopName4);
							break;
						case 5:
							GameForm.addRecipe(GameForm.friendSweets5,true,GameForm.friendName5,GameForm.friendShopName5);
							break;
						case 6:
							GameForm.addRecipe(GameForm.friendSweets6,true,GameForm.friendName6,GameForm.friendShopName6);
							break;
						case 7:
							GameForm.addRecipe(GameForm.friendSweets7,true,GameForm.friendName7,GameForm.friendShopName7);
							break;
						case 8:
							GameForm.addRecipe(GameForm.friendSweets8,true,GameForm.friendName8,GameForm.friendShopName8);
							break;
						case 9:
							GameForm.addRecipe(GameForm.friendSweets9,true,GameForm.friendName9,GameForm.friendShopName9);
							break;
						}						

						openForm(SubForm.message("\u30d5\u30ec\u30f3\u30c9\u306e\u30aa\u30b9\u30b9\u30e1\u304a\u83d3\u5b50\u30ec\u30b7\u30d4\u3092\u8cfc\u5165\u3057\u307e\u3057\u305f!!\u5e97\u5185\u306b\u4e26\u3079\u3066\u307f\u307e\u3057\u3087\u3046\u3002"));
					}
					dialog=null;
				}else{
					
					dialog=null;
					
				}
			}

			// The cursor wraps within 0..10. From 0, 0-1+11 = 10, and from 10, 10+1+11 = 22, which
			// is 0 modulo 11.
			if( keys.isRepeated( 131072) ){
				cursor=(cursor-1+11) % 11;
				
			}
			else if(keys.isRepeated(524288)){
				cursor=(cursor+1+11) % 11;
				
			}
			// Changing friend sets buttonState to -1, so a stale highlight cannot trigger a
			// purchase on the new friend.
			if(keys.isRepeated(65536)){
				selectedIndex=selectedIndex-1;
				buttonState=-1;
			}else if(keys.isRepeated(262144)){
				selectedIndex=selectedIndex+1;
				buttonState=-1;
			}
			if(selectedIndex<0)
				selectedIndex=9;
			
			else if(selectedIndex>9)
				selectedIndex=0;		
				
			// SELECT buys when buttonState is 0, toggles detailMode when it is 1, and does nothing
			// when it is -1.
			if( keys.isTriggered(GameView.SELECT) ){
				if(buttonState==0){
					int price=getPrice(selectedIndex);
					if(appData.getMedals()<price){
						openForm(SubForm.message("\u6e80\u8db3\uff92\uff80\uff9e\uff99\u304c\u8db3\u308a\u307e\u305b\u3093\u2026"));
					}else {
						dialog=SubForm.confirmDialog("\u3053\u306e\uff9a\uff7c\uff8b\uff9f\u3092\u8cfc\u5165\u3057\u307e\u3059\u304b\uff1f", "はい\tいいえ" );
						openForm(dialog);
					}
				}else if(buttonState==1){
					if(!detailMode){
						detailMode=true;
					}
					else if(detailMode){
						detailMode=false;
					}
				}
			}else{
				if( AppData.isPressed(3) )
				{
					detailMode=false;
					close();
				}
			}
		}else if(mode==COMBAT){
			// COMBAT handles only the back input; the page has nothing to select.
			if( AppData.isPressed(3) ){
				close();
			}
		}
		// Runs at the end of every normal frame, so the soft keys follow stage and mode.
		refreshState();
		

		return true;
	
	}

	@Override
	public final boolean resume() {

		super.resume();
		return true;
	}

	@Override
	public final boolean leave() {

		super.leave();

		return true;
	}

	@Override
	public final int getValue(int type,int value){

		// Only the upper 16 bits choose the field, so 1507329 reads buttonState just as 1507328
		// does. Other types go to the superclass with their low bits already stripped.
		switch( type & 0xFFFF0000 ){
		case 131072:
			return cursor;
		case 196608:
			return subTab;
		case 262144:
			return detailPage;
		case 1507328:
			return buttonState;

		default:
			return super.getValue(type & 0xFFFF0000,value);
		}
	}

	@Override
	public final void setValue(int type,int value){
		// Uses the same masking as getValue, so each touch key sets the field of its upper 16
		// bits.
		switch( type & 0xFFFF0000){
		case 131072:
			cursor=value;
			break;
		case 196608:
			subTab=value;
			break;
		case 262144:
			detailPage=value;
			break;
		case 1507328:
			buttonState=value;
			break;
			
		default:
			super.setValue(type & 0xFFFF0000,value);
		}
	}

	@Override
	public void run() {
		try {

			KairoService service=KairoService.getInstance();
			if (!service.isLoggedIn())
				service.login();
			// needsSave is cleared only after KairoService.syncRecord returns. If anything before that
			// throws, it stays true and the next request on this form repeats the upload.
			if( needsSave ){
				// v0 holds user value 1, which the ranking query sorts on. s0 holds user text 0,
				// shown as the shop name in the ranking. s1 joins user values 1..3 and the title
				// with commas.
				String userValues = appData.user.values[1]+","+appData.user.values[2]+","+appData.user.values[3];
				GameDataRecord record = new GameDataRecord((byte) 0);
				record.putLong("v0", appData.user.values[1]  );

				record.put("s0", appData.user.texts[0]  );
				record.put("s1", userValues+","+appData.userTitle  );

				// d1 is binary, in this order: three shorts (shelf, table and counter levels), an
				// int hall point, the best sweets as Sweets.write emits them, then eight bytes of
				// furnishing types. The (short) and (byte) casts keep only the low bits of larger
				// values.
				ByteArrayOutputStream shopData = new ByteArrayOutputStream();
				StreamUtil.writeShort(shopData, (short) GameForm.shelfLevel);
				StreamUtil.writeShort(shopData, (short) GameForm.tableLevel);
				StreamUtil.writeShort(shopData, (short) GameForm.counterLevel);
				StreamUtil.writeInt(shopData, GameForm.hallPoint );
				GameForm.bestSweets.write( shopData );

				StreamUtil.writeByte( shopData ,  (byte) appData.getFloorType() );
				StreamUtil.writeByte( shopData ,  (byte) appData.getWallType() );
				StreamUtil.writeByte( shopData ,  (byte) appData.getShelfType() );
				StreamUtil.writeByte( shopData ,  (byte) appData.getTableType() );
				StreamUtil.writeByte( shopData ,  (byte) appData.getCounterType() );
				StreamUtil.writeByte( shopData ,  (byte) appData.getDoorType() );
				StreamUtil.writeByte( shopData ,  (byte) appData.getWindowType() );
				StreamUtil.writeByte( shopData ,  (byte) appData.getSignType() );

				record.put("d1",shopData.toByteArray());
				shopData.close();
				// is_alive 1 matches the is_alive=1 condition of the ranking query, so an uploaded
				// player can appear in the ranking.
				record.putLong("is_alive", 1L );

				KairoService.syncRecord( record );
				pendingBytes=null;
				needsSave = false;
			}
			if (requestType == REQ_LOAD) {
				
				// Builds one record per friend, requesting s0, d1 and the user name. friendId is
				// written into the first free entry of friendIds, in list order. A friendId text
				// that is not numeric throws, and the catch block turns this into STAGE_ERROR.
				friendData = FriendData.getInstance();
				int[] friendIds=new int[slotCount];
				
			    for(int i = 0; i < friendIds.length; i++){
						friendIds[i]=-1;
					}
					GameDataRecord[]  requests=new GameDataRecord[friendData.friends.size()];

				   for(int i=0; i < friendData.friends.size(); i++ ){

					int friendId=Integer.parseInt( ( (Friend)friendData.friends.elementAt(i) ).friendId.getText() );
					GameDataRecord  record = new GameDataRecord(friendId, 0);
					record.request("s0");
					record.request("d1");
					record.request("t_user.name");
					requests[i]=record;

					// Once slotCount ids are stored, further friends are still requested but get
					// no place in friendIds.
					for(int j = 0; j < friendIds.length; j++ ){
						if(friendIds[j] == -1){
							friendIds[j]=friendId;
							break;
						}
					}

				}
				// All friends are loaded in one batch. The result replaces the cached friend data
				// before the slots are reassigned from friendIds.
				GameDataRecord[] friendRecords = KairoService.syncRecords(requests);
				AppData.clearFriends();
				appData.loadFriends(friendRecords);

				assignSlots(friendIds);
			}
			else if (requestType == REQ_SERVER) {
				// The query asks for players matching the where text, ordered by v0, limited to
				// rankLimit rows.
				String fields = "friendid, number, v0, t_user.name, s0";
				String where = "pid=91, ban=0, is_alive=1";
				String order = "v0";
				int limit = rankLimit;
				GameDataRecord[][] rankLists = KairoService.fetchRanking( service.getToken(), fields, where,order, String.valueOf(limit));
				for(int row=0;row<rankLists.length;row++)
				{

					// Each row array is replaced with one sized to its list. The long score and
					// rank are cast to int, and a missing name becomes --.
					entryGrid[row]= new RankEntry[rankLists[row].length];
					for(int i=0;i<entryGrid[row].length;i++){
						GameDataRecord rec =rankLists[row][i];
							RankEntry entry = entryGrid [row][i] = new RankEntry();
							entry.friendId = rec.getFriendId() ;
							entry.number = rec.getNumber();
							entry.score= (int)rec.getLong( "v0" );
							entry.name=rec.getString("t_user.name");
							entry.shopName=rec.getString("s0");
							entry.rank=(int)rec.getLong("_rank");
							if( entry.name == null ){
								entry.name = "--";
							}
						}
					}
			} else if (requestType == REQ_FRIENDSHIP) {
				// For up to ten friends, sends a record under myEntry.number that puts the text
				// v1+1 into v1 and requests d1 and v1.
				friendData = FriendData.getInstance();
					for(int i=0; i< 10 && i<friendData.friends.size() ; i++ ){

							for(int k=0; k<friendSlots.length ; k++ ){
								friendSlots[k]=-1;
							}					

							int friendId=Integer.parseInt( ( (Friend)friendData.friends.elementAt(i) ).friendId.getText() );

							GameDataRecord  record = new GameDataRecord(friendId,myEntry.number);
							record.put("v1", "v1+1");
							record.request("d1");
							record.request("v1");
							KairoService.syncRecord(record);
					}

			}
			// This is reached only when every step above has finished. tick() consumes it on the
			// next frame.
			stage = STAGE_PARSED;
		}catch (Throwable e) {
			// Any failure, including parse errors, takes the last HTTP error text and sets
			// STAGE_ERROR; tick() shows that text in a dialog on the next frame.
			e.printStackTrace();
			errorMessage = Http.getLastErrorText();
			stage = STAGE_ERROR;
			worker=null;
			
		}finally{
				// The reference is released, whether the request succeeded or failed.
				worker=null;
		}
	}

	@Override
	public String toString() {
		// Includes mode, so 0 means TOP and 1 means COMBAT.
		return "MatchForm:" + mode;
	}

	
}
