// Stand-in for the DianGuan (iclicash advlib) ad SDK: ICliFactory, made per activity.
package com.iclicash.advlib.core;

import android.content.Context;

public class ICliFactory {
    private final Context context;

    public ICliFactory(Context context) {
        this.context = context.getApplicationContext();
    }

    public AdRequest getADRequest() {
        return new AdRequest(context);
    }
}
