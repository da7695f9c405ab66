// Stand-in for FBReader's ZLStringOption (reading engine): a string option kept with the other
// options.
package org.geometerplus.zlibrary.core.options;

public class ZLStringOption {
    private final String myKey;
    private final String myDefault;

    public ZLStringOption(String group, String name, String defaultValue) {
        myKey = group + ":" + name;
        myDefault = defaultValue;
    }

    public String getValue() {
        return ZLBooleanOption.ourPrefs == null ? myDefault : ZLBooleanOption.ourPrefs.getString(myKey, myDefault);
    }
}
