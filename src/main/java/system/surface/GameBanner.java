package system.surface;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import form.FormManager;
import form.TitleForm;

import java.util.Random;
import java.util.Vector;

import ralrarex.android.ad.AdMobView;
import ralrarex.android.io.Storage;
import ralrarex.android.surface.SurfaceBase;
import ralrarex.android.surface.SurfaceManagerBase;
import ralrarex.android.surface.TouchComponent;
import ralrarex.android.surface.TouchEvent;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Image;
import ralrarex.android.util.JarInflater;
import ralrarex.android.util.Log;
import ralrarex.common.cfg.Config;

import main.AppData;

import surface.TouchEffectManager;

import system.KairoText;
import system.billing.MyBilling;
import system.form.BillingForm;

//--------------
// Banner surface shown while no ad is displayed
//--------------
public class GameBanner extends SurfaceBase {
    //------------------
    // Banner image files inside banner.dat
    //------------------
	protected static final String[] bannerFiles = {
                "friend_banner_00.png",
                "ad_off_banner_00.png",
		        "park_banner_00.png",
                "park_banner_01.png",
                "park_banner_02.png",
                "park_banner_03.png",
                "park_banner_04.png",
                };
    
    //------------------
    // Instance
    //------------------
    protected static GameBanner instance = null;
    //------------------
    // Current banner image
    //------------------
    protected static Image bannerImage = null;
    //------------------
    // Index of the current banner
    //------------------
    protected int bannerIndex = -1;
    //------------------
    // Time the banner was loaded (ms)
    //------------------
    protected long loadTime;
    //------------------
    // Text for recommending the app to a friend
    //------------------
    protected String friendText;
    //------------------
    // Creation time (ms)
    //------------------
    protected long startTime;
    //------------------
    // Whether ads may be started
    //------------------
    protected boolean adEnabled;
    //------------------
    // Application
    //------------------
    protected IApplication app = IApplication.getInstance();
    //------------------
    // Canvas
    //------------------
    protected Canvas canvas = Canvas.getInstance();
    //------------------
    // Touch effects
    //------------------
    protected TouchEffectManager touchEffects = TouchEffectManager.getInstance();
    //------------------
    // Random generator for picking a banner
    //------------------
    protected Random random = new Random();
    
    /**
     * Returns the instance.
     * 
     * @return instance
     */
    public static GameBanner getInstance() {
        if (instance == null) {
            instance = new GameBanner();
        }
        return instance;
    }
    
    /**
     * Checks whether the device model is in the model list.
     * 
     * @return true if the model is listed
     */
    private boolean isListedModel() {
        boolean result = false;
        String message = "\u7aef\u672b\u540d = " + Build.MODEL;
        Log.debug();
        String[] modelNames = new String[0];
        for (int i = 0; i < modelNames.length; i++) {
            if (Build.MODEL.equals(modelNames[i])) {
                result = true;
                break;
            }
        }
        return result;
    }
    
    /**
     * Checks whether ads must not be started on this device.
     * 
     * @return true if ads are excluded
     */
    private boolean isExcludedDevice() {
        boolean result = false;
        if (isListedModel()) {
            result = true;
        }else 
        if (!app.isAdAvailable()) {
            result = true;
        }
        return result;
    }

    /**
     * Releases the banner image.
     */
    private void releaseImage() {
        if (bannerImage != null) {
            bannerImage.reset();
        }
        bannerImage = null;
        bannerIndex = -1;
    }
    
    //------------------
    // Constructor
    //------------------
    private GameBanner() {
        startTime = System.currentTimeMillis();
        adEnabled = !isExcludedDevice();
    }
    
    //------------------
    // Not modal
    //------------------    
    @Override
    public final boolean isModal() {
        return false;
    }
    
    //------------------
    // Release
    //------------------
    @Override
    public final void release() {
    }
    
    //------------------
    // Touch handling
    //------------------
    @Override
    protected final void onTouch(TouchEvent e) {
        TouchComponent component = e.component;
        if (e.action == TouchEvent.CLICK) {
            if (component.tag == 0) {
                // Share the app with a friend
                String content = friendText +
                "\nhttp://games.example/friend/?gm=91&dl=store" +
                "\n\n";
                IApplication app = IApplication.getInstance();
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, content);
                try {
                	// If no app can take the share, the touch is ignored.
                	app.startActivity(Intent.createChooser(intent, KairoText.get("\u304a\u53cb\u9054\u306b\u3053\u306e\u30a2\u30d7\u30ea\u3092\u7d39\u4ecb")));
                }catch(ActivityNotFoundException exception) {
                }
            }else if (component.tag == 1) {
                // Ad removal purchase
                FormManager manager = FormManager.getInstance();
                MyBilling billing = MyBilling.getInstance();
                BillingForm form = new BillingForm(3);
                form.item = billing.getFirstItem();
                manager.addForm(form);
            }else {
                Canvas.openBrowser(Config.siteUrl);
            }
        }
    }

    //------------------
    // Drawing
    //------------------
    @Override
    public final void draw(Graphics g) {
        SurfaceManagerBase sfcMgr = canvas.getSurfaceManager();
        if (sfcMgr != null) {
            // While the manager is busy nothing is drawn or loaded, and the current image is kept.
            if (sfcMgr.isBusy()) {
                return;
            }
        }
        // Visible only below the screen height and while no ad is shown
        boolean visible = false;
        if (app.getScreenHeight() > getY()) {
            visible = true;
            AdMobView admobView = canvas.getAdView();
            if (admobView != null) {
                if (admobView.getVisibility() == View.VISIBLE) {
                    visible = false;
                }
            }
        }
        // Hiding frees the image and resets the index, so the next time the banner is shown it
        // starts again from the friend banner.
        if (!visible) {
            releaseImage();
            return;
        }
        AdMobView adView = canvas.getAdView();
        // Start the ad 10 seconds after creation
        if (adEnabled && adView != null) {
            // Runs at most once, since isLoadRequested() stays true afterwards. adEnabled is fixed
            // when the instance is built.
            if (!adView.isLoadRequested() && (System.currentTimeMillis() - startTime) >= 10000) {
                adView.loadAd();
            }
        }
        // Reload the banner every 20 seconds while no ad is running
        if ((adView == null || !adView.isLoadRequested()) && (bannerImage == null || (System.currentTimeMillis() - loadTime) > 20000)) {
            JarInflater inflater = null;
            try {
                inflater = new JarInflater(Storage.getPath("banner.dat"));
                // The text is reread on every reload. The share action on tag 0 is only reachable
                // after a banner has been drawn here, so the text has been loaded by then.
                friendText = new String(inflater.getBytes("friend_banner.txt"));
                // Collect candidates; only the friend banner until a banner has been shown
                Vector<Integer> candidates = new Vector<Integer>();
                for (int i = 0;i < bannerFiles.length;i ++) {
                    // While no banner is held only index 0 qualifies, so the friend banner always
                    // comes first; after that the banner now shown is excluded, so each reload
                    // changes the image, and files missing from the archive (size -1) are skipped.
                    // Example: with banner 2 shown, every file present and only the main and title
                    // forms open, the candidates are 0, 1, 3, 4, 5 and 6.
                    if ((bannerImage != null || i == 0) && i != bannerIndex && inflater.getSize(bannerFiles[i]) != -1) {
                        if (i == 1) {
                            // The ad-off banner only while no form but the main and title forms
                            // is open.
                            AppData appData = AppData.getInstance();
                            FormManager formMgr = FormManager.getInstance();
                            int j;
                            for (j = 0;j < formMgr.getFormCount();j ++) {
                                if (formMgr.getForm(j) != appData.rootForm) {
                                    TitleForm titleForm = appData.titleForm;
                                    if (formMgr.getForm(j) != titleForm) {
                                        break;
                                    }
                                }
                            }
                            if (j == formMgr.getFormCount()) {
                                candidates.addElement(new Integer(i));
                            }
                        }else {
                            candidates.addElement(new Integer(i));
                        }
                    }
                }
                // This must stay after the loop, because the filter reads bannerImage and
                // bannerIndex. If no candidate is found, the surface stays empty with index -1,
                // and the next draw tries again.
                releaseImage();
                if (candidates.size() > 0) {
                    // nextInt() may be negative and % keeps the sign, so abs maps the remainder
                    // into 0..size-1. Example: -7 % 3 = -1, giving 1.
                    bannerIndex = candidates.elementAt(Math.abs(random.nextInt() % candidates.size()));
                    bannerImage = Image.decodeImage(inflater.getBytes(bannerFiles[bannerIndex]));
                    loadTime = System.currentTimeMillis();
                }
            }catch(Throwable t) {
                releaseImage();
            }finally{
                // Closed on every path, including after a failure.
                if (inflater != null) {
                    inflater.close();
                }
            }
        }
        g.setRgbColor(0, 0, 0);
        g.fillRect(getX(), getY(), getWidth(), getHeight());
        if (bannerImage != null) {
            // Scale the banner to the surface height and center it
            float ratioY = getHeight() / (float)bannerImage.getHeight();
            float imageWidth = bannerImage.getWidth() * ratioY;
            float imageHeight = bannerImage.getHeight() * ratioY;
            float imageX = (getWidth() - imageWidth) / 2;
            float imageY = getY();
            if (isIdle(0)) {
                g.drawImage(bannerImage, imageX, imageY, imageWidth, imageHeight, 0, 0, bannerImage.getWidth(), bannerImage.getHeight());
            }else {
                g.setEffect(1, 240, 15);
                g.drawImage(bannerImage, imageX, imageY, imageWidth, imageHeight, 0, 0, bannerImage.getWidth(), bannerImage.getHeight());
                g.resetEffect();
            }
            // The component tag is the banner index, which onTouch uses to choose the action: 0
            // shares, 1 opens billing, and anything else opens the site. The coordinates are
            // relative to the surface.
            this.addComponent(0, (int)(imageX - getX()), (int)(imageY - getY()),
                    (int)imageWidth, (int)imageHeight, bannerIndex, null);
        }
    }

}
