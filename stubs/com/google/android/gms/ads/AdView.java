// Stand-in for the Google Mobile Ads SDK (not served here): serves no ads and reaches no network.
// Once an ad is loaded it shows a plain placeholder banner of its size with the word "Ad".
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A TextView in this stub, unlike the SDK, where AdView is a ViewGroup.
 */
public class AdView extends TextView {
	private AdSize adSize;
	private String adUnitId;

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void loadAd(AdRequest request) {
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.rgb(0x1a, 0x5f, 0xb4));
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (getText().length() == 0) { // nothing loaded yet
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		float density = getResources().getDisplayMetrics().density;
		int width = adSize.widthDp < 0 ? getResources().getDisplayMetrics().widthPixels
				: (int) (adSize.widthDp * density + 0.5f);
		super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec((int) (adSize.heightDp * density + 0.5f), MeasureSpec.EXACTLY));
	}
}
