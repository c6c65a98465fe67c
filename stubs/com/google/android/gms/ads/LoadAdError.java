// Stand-in for the ad network SDK (play-services-ads, not served). Ads are not rebuilt: nothing ever fills.
package com.google.android.gms.ads;

public class LoadAdError {
    private final int code;
    private final String message;

    public LoadAdError(int code, String message) { this.code = code; this.message = message; }

    static LoadAdError noFill() { return new LoadAdError(3, "No fill."); }

    public int getCode() { return code; }

    public String getMessage() { return message; }

    @Override public String toString() { return code + ": " + message; }
}
