/* Stand-in for the Google Mobile Ads SDK, which no registry here serves: it lets the app run and shows no ads. */
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize();
}
