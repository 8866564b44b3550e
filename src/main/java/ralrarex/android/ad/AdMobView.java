/*
 * Wraps a Google Mobile Ads AdView in a ViewGroup whose visibility follows the application's
 * layout heights. Loading is requested through loadAd, which sets a flag and posts a task to the
 * application handler. The package-visible loaded and lastLoadTime fields feed isRefreshDue.
 * Drawing errors are swallowed, and every measure pass sets visibility again.
 */
package ralrarex.android.ad;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import ralrarex.android.ui.IApplication;

public class AdMobView extends ViewGroup {

    private static String adUnitId="ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    /**
     * -1 marks the pixel height as not yet computed; getDefaultHeight fills it on first use and
     * returns the cached value afterwards.
     */
    private static int defaultHeight=-1;

    public AdView adView;
    boolean loaded;

    long lastLoadTime;
    private boolean loadRequested;

    public AdMobView(final Activity context) {
        this(context, AdSize.BANNER,adUnitId);
    }

    private AdMobView(final Activity context, AdSize size, final String publishID) {
        super(context);

        adView=new AdView(context);
        adView.setAdUnitId(publishID);
        adView.setAdSize(size);

    }

    public static int getDefaultHeight() {

        if (defaultHeight==-1) {

            final Display display=((WindowManager)IApplication.getInstance().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            final DisplayMetrics metrics=new DisplayMetrics();
            display.getMetrics(metrics);
            // Converts 52 density-independent pixels to pixels with truncation; density 1.5 gives
            // 78.
            defaultHeight=(int)(52.0F*metrics.density);
        }
        return defaultHeight;
    }

    public final void loadAd() {

        // Set before posting, so isLoadRequested already returns true before the task runs.
        loadRequested=true;
        IApplication.getInstance().getHandler().post(new LoadAdTask(this));
    }

    public final boolean isLoadRequested() {

        return loadRequested;
    }

    public final boolean isRefreshDue() {

        // True only after a load, and only once more than 25 milliseconds have passed since
        // lastLoadTime.
        return loaded && (System.currentTimeMillis()-lastLoadTime>25L);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {

        // Any Throwable from child drawing is discarded so it does not escape the draw pass.
        try {
            super.dispatchDraw(canvas);
        } catch (final Throwable t) {
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, final long drawingTime) {

        boolean result=true;
        try {
            result=super.drawChild(canvas, child, drawingTime);
        } catch (Throwable t) {
        }
        return result;
    }

    @Override
    protected void onLayout(boolean changed, final int l, final int t, final int r, final int b) {
    }

    // Visible only while the total height exceeds the content height.
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        final IApplication app = IApplication.getInstance();

        final int contentHeight = app.getContentHeight();
        final int totalHeight = app.getTotalHeight();
        // INVISIBLE keeps the measured space, unlike GONE.
        if ( totalHeight > contentHeight ) this.setVisibility(VISIBLE);
        else this.setVisibility(INVISIBLE);
    }
}
