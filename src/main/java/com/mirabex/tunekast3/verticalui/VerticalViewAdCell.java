/*
 * Hosts an AdMarvel banner inside a vertical list cell and reports when an ad request finishes.
 * After initialize binds the ad view and the loading image, a caller supplies the factory and the
 * ad item, then calls requestAd with the current activity. The listener built on the first request
 * sets adLoaded and posts the onAdLoaded callback through the controller's handler, whether the ad
 * arrived or failed, so the callback reads isAdLoaded to tell the two outcomes apart. Once an ad
 * is loaded, getViewHeight reports the ad's measured height. AdActivityListener passes the
 * activity's pause and resume on to the ad view.
 */
package com.mirabex.tunekast3.verticalui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.AdCellItem;
import com.mirabex.tunekast3.utils.AdMarvelFactory;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.RunnableWithParams;
import com.axhive.logging.LogFactory;

import java.util.Map;

/**
 * Class that will be responsible for ad cell.
 *
 */
public class VerticalViewAdCell extends VerticalItemView {
    /**
     * Supplies the display parameters, partner id and site id for each request, and must be set
     * before requestAd.
     */
    private AdCellItem adCellItem;
    private AdMarvelFactory adMarvelFactory;

    private AdMarvelView adView;
    /**
     * Built lazily on the first requestAd and reused by later requests on this cell, so the
     * success and failure runnables are created only once.
     */
    private AdMarvelView.AdMarvelViewListener adListener;

    private ImageView adLoadingImage;

    /**
     * One runnable shared by both outcomes; its parameter is set to this cell just before each
     * post.
     */
    private RunnableWithParams<VerticalViewAdCell> onAdLoaded;

    /**
     * Starts false, becomes true when an ad is received and false again when one fails;
     * getViewHeight depends on it.
     */
    private boolean adLoaded = false;

    public VerticalViewAdCell(Context context) {
        super(context);
    }

    public VerticalViewAdCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalViewAdCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAdMarvelFactory(AdMarvelFactory adMarvelFactory) {
        this.adMarvelFactory = adMarvelFactory;
    }

    public AdMarvelView getAdMarvelView() { return adView; }

    public void setAdCellItem(AdCellItem item) {
        this.adCellItem = item;
    }
    public AdCellItem getAdCellItem() { return adCellItem; }

    /**
     * Binds the child views, so it must run before requestAd or getViewHeight, which both use
     * adView.
     */
    public void initialize() {
        super.initialize();

        adView = (AdMarvelView) findViewById(R.id.admarvel_view);
        adLoadingImage = (ImageView) findViewById(R.id.ad_loading_image);
    }

    public ImageView getAdLoadingImage() {
        return adLoadingImage;
    }

    public void setOnAdLoaded(RunnableWithParams<VerticalViewAdCell> onAdLoaded) {
        this.onAdLoaded = onAdLoaded;
    }

    public boolean isAdLoaded() {
        return adLoaded;
    }

    /**
     * Requires initialize, setAdMarvelFactory and setAdCellItem to have run first.
     */
    public void requestAd(final Activity activity) {
        if (adListener == null) {
            adListener = adMarvelFactory.createAdViewListener(new Runnable() {
                @Override
                public void run() {
                    adLoaded = true;
                    LogFactory.get().i(VerticalViewAdCell.class, "AdCell: ad was recevied");
                    if (onAdLoaded != null) {
                        onAdLoaded.setParam(VerticalViewAdCell.this);
                        // Posting through the controller's handler runs the callback later on that
                        // handler's thread, not inside the ad listener's call.
                        controller.getHandler().post(onAdLoaded);
                    }
                }
            }, new Runnable() {
                @Override
                public void run() {
                    adLoaded = false;
                    LogFactory.get().e(VerticalViewAdCell.class, "AdCell: fail to recevied ad");
                    if (onAdLoaded != null) {
                        onAdLoaded.setParam(VerticalViewAdCell.this);
                        controller.getHandler().post(onAdLoaded);
                    }
                }
            }, "AdCell");
        }

        // Wrap-content in both directions lets the ad view size itself to the banner it receives.
        ViewGroup.LayoutParams params = adView.getLayoutParams();
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        adView.setLayoutParams(params);

        adView.setListener(adListener);
        adView.setEnableAutoScaling(true);

        // The same map goes to the factory and to the request, so both see identical parameters.
        Map<String, Object> adParameters = MirabexAppUtils.createMapFromAdParameters(adCellItem.getAdDisplayParameters());
        adMarvelFactory.setAdditionalParams(adParameters);
        adView.requestNewAd(adParameters, adCellItem.getAdDisplayPartnerId(), adCellItem.getAdDisplaySiteId(), activity);
    }

    @Override
    public int getViewHeight() {
        int result;
        if (adView != null && isAdLoaded()) {
            // Passing 0 for both specs means MeasureSpec.UNSPECIFIED with size 0, so the view
            // reports its natural height with no limit from a parent.
            adView.measure(0, 0);
            result = adView.getMeasuredHeight();
        } else {
            // Before an ad loads, or after one fails, the cell keeps the height from the base
            // class.
            result = super.getViewHeight();
        }
        return result;
    }

    /**
     * Pauses and resumes the wrapped ad view together with the activity.
     */
    public static class AdActivityListener implements VerticalUiController.ActivityListener {
        private AdMarvelView adView;
        public AdActivityListener(final AdMarvelView adView) {
            this.adView = adView;
        }

        public void onPause(Activity activity) {
            adView.pause(activity);
        }

        public void onResume(Activity activity) {
            adView.resume(activity);
        }
    }

    public interface OnAdLoaded {
        void run(VerticalViewAdCell viewCell);
    }
}
