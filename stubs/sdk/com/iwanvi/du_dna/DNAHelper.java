// Stand-in for the du_dna device-fingerprint SDK (com.iwanvi.du_dna.DNAHelper): remembers the
// channel it was started with; no fingerprint is collected or sent.
package com.iwanvi.du_dna;

import android.content.Context;

public class DNAHelper {
    private static String channel;

    public static void go(Context context, String cnid) {
        channel = cnid;
    }

}
