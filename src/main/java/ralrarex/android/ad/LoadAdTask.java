package ralrarex.android.ad;

import com.google.android.gms.ads.AdRequest;

/**
 * Loads the ad on the UI thread: puts the AdView into the AdMobView the first time and asks it for
 * an ad.
 */
final class LoadAdTask implements Runnable {

    private final AdMobView view;

    LoadAdTask(AdMobView view) {
        this.view = view;
    }

    @Override
    public void run() {
        if (view.adView.getParent() == null) {
            view.addView(view.adView);
        }
        view.lastLoadTime = System.currentTimeMillis();
        view.adView.loadAd(new AdRequest.Builder().build());
    }
}
