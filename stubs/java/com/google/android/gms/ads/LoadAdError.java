// Stand-in for Google Mobile Ads: the error a load answers with (the stand-in never has an ad).
package com.google.android.gms.ads;

public class LoadAdError {
    private final String message;

    public LoadAdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
