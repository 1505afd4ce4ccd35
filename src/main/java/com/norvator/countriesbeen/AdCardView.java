/*
 * Wraps one native express ad in a card whose contents come from the ad_card_view layout, with the
 * ad placed in its inner ad_view_layout. Every constructor calls createView, so that inner layout
 * is found before setAdView can run. setAdView swaps the hosted ad: it clears the layout, detaches
 * the incoming ad from any earlier parent, adds it, and then centers it.
 */
package com.norvator.countriesbeen;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.NativeExpressAdView;

public class AdCardView extends CardView {
    final static String TAG = "PB-AdCardView";

    private Context context = null;
    private RelativeLayout adViewLayout = null;

    public AdCardView(Context context) {
        super(context);
        createView(context);
    }

    public AdCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        createView(context);
    }

    public AdCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        createView(context);
    }

    protected void createView(Context context) {
        this.context = context;
        // Passing this as the root attaches the inflated views directly to this card.
        LayoutInflater.from(context).inflate(R.layout.ad_card_view, this);

        adViewLayout = (RelativeLayout) this.findViewById(R.id.ad_view_layout);
    }

    public void setAdView(NativeExpressAdView adView) {
        RLLogger.d(TAG, "TESTAD: adding new: " + adView.getId());

        // Remove the old from layout
        if(adViewLayout.getChildCount() > 0) {
            // Clearing first keeps at most one ad in the layout; the parent check below matters
            // because adding a view that still has a parent throws.
            adViewLayout.removeAllViews();
        }

        // Remove from most recent parent
        if(adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }

        // Replace new ad
        adViewLayout.addView(adView);

        // Layout parms
        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) adView.getLayoutParams();
        // The params are read after addView, so the RelativeLayout has already given the ad its
        // own params and the cast holds.
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        adView.setLayoutParams(layoutParams);

        RLLogger.d(TAG, "TESTAD: done adding");
    }
}
