// Stand-in for FBReader's org.geometerplus.zlibrary.core.util.ZLColor (reading engine): an RGB colour.
package org.geometerplus.zlibrary.core.util;

public final class ZLColor {
    public final short Red;
    public final short Green;
    public final short Blue;

    public ZLColor(int r, int g, int b) {
        Red = (short) (r & 0xFF);
        Green = (short) (g & 0xFF);
        Blue = (short) (b & 0xFF);
    }

    public ZLColor(int intValue) {
        this(intValue >> 16, intValue >> 8, intValue);
    }

    /** The opaque ARGB value, as android.graphics.Color uses it. */
    public int getIntValue() {
        return 0xFF000000 | (Red << 16) | (Green << 8) | Blue;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ZLColor && ((ZLColor) o).getIntValue() == getIntValue();
    }

    @Override
    public int hashCode() {
        return getIntValue();
    }
}
