// Stand-in for FBReader's ZLIntegerRangeOption (reading engine): an int option clamped to a range,
// kept with the other options.
package org.geometerplus.zlibrary.core.options;

public class ZLIntegerRangeOption {
    private final int myMin;
    private final int myMax;
    private final String myKey;
    private final int myDefault;

    public ZLIntegerRangeOption(String group, String name, int min, int max, int defaultValue) {
        myKey = group + ":" + name;
        myMin = min;
        myMax = max;
        myDefault = defaultValue;
    }

    public int getValue() {
        return ZLBooleanOption.ourPrefs == null ? myDefault : ZLBooleanOption.ourPrefs.getInt(myKey, myDefault);
    }

    public void setValue(int value) {
        value = Math.max(myMin, Math.min(myMax, value));
        if (ZLBooleanOption.ourPrefs != null) ZLBooleanOption.ourPrefs.edit().putInt(myKey, value).apply();
    }
}
