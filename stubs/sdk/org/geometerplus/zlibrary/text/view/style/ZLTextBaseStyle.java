// Stand-in for FBReader's ZLTextBaseStyle (reading engine): the base font size (in sp), kept as an
// option.
package org.geometerplus.zlibrary.text.view.style;

import org.geometerplus.zlibrary.core.options.ZLIntegerRangeOption;

public final class ZLTextBaseStyle {
    public final ZLIntegerRangeOption FontSizeOption;

    ZLTextBaseStyle(int fontSize) {
        FontSizeOption = new ZLIntegerRangeOption("Style", "Base:fontSize", 5, 72, fontSize);
    }

    public int getFontSize() {
        return FontSizeOption.getValue();
    }
}
