package com.google.android.gms.ads;

/**
 * Stand-in for AdMob's AdRequest (see AdView): a request without targeting.
 */
public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
