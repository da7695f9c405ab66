// Stand-in for FBReader's ZLTextStyleCollection (reading engine): holds the base text style.
package org.geometerplus.zlibrary.text.view.style;

public final class ZLTextStyleCollection {
    private static ZLTextStyleCollection ourInstance;
    private final ZLTextBaseStyle myBaseStyle = new ZLTextBaseStyle(18);

    public static ZLTextStyleCollection Instance() {
        if (ourInstance == null) {
            ourInstance = new ZLTextStyleCollection();
        }
        return ourInstance;
    }

    public ZLTextBaseStyle getBaseStyle() {
        return myBaseStyle;
    }
}
