// Stand-in for DroidPlugin's PluginHelper (com.morgoo.droidplugin): no plugin framework is loaded;
// it only keeps the application context it was handed.
package com.morgoo.droidplugin;

import android.content.Context;

public class PluginHelper {
    private static final PluginHelper INSTANCE = new PluginHelper();
    private Context context;

    public static PluginHelper getInstance() {
        return INSTANCE;
    }

    public void applicationAttachBaseContext(Context base) {
        context = base;
    }

    public void applicationOnCreate(Context base) {
        if (base != null) context = base;
    }

}
