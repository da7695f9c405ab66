// Stand-in for FBReader's option classes (reading engine): a boolean option kept in
// SharedPreferences; init gives the options their store.
package org.geometerplus.zlibrary.core.options;

import android.content.Context;
import android.content.SharedPreferences;

public class ZLBooleanOption {
    static SharedPreferences ourPrefs;
    final String myKey;
    private final boolean myDefault;

    public static void init(Context context) {
        ourPrefs = context.getSharedPreferences("fbreader_options", Context.MODE_PRIVATE);
    }

    public ZLBooleanOption(String group, String name, boolean defaultValue) {
        myKey = group + ":" + name;
        myDefault = defaultValue;
    }

    public boolean getValue() {
        return ourPrefs == null ? myDefault : ourPrefs.getBoolean(myKey, myDefault);
    }

    public void setValue(boolean value) {
        if (ourPrefs != null) ourPrefs.edit().putBoolean(myKey, value).apply();
    }
}
