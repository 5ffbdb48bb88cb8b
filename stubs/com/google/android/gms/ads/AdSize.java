// Stand-in for the Google Mobile Ads SDK (not served here): the sizes MainActivity asks for.
package com.google.android.gms.ads;

public final class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);
	// -1: the width of the screen
	public static final AdSize SMART_BANNER = new AdSize(-1, 50);

	final int widthDp;
	final int heightDp;

	private AdSize(int widthDp, int heightDp) {
		this.widthDp = widthDp;
		this.heightDp = heightDp;
	}
}
