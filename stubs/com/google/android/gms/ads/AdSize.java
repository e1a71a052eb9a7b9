// Stand-in for the ad service's banner size (com.google.android.gms.ads.AdSize): only the member
// this app calls.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
