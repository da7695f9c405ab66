// Stand-in for FBReader's ZLTextHyphenator (reading engine): this plain engine has no hyphenation
// patterns, so loading a language's patterns finds none.
package org.geometerplus.zlibrary.text.hyphenation;

public final class ZLTextHyphenator {
    private static ZLTextHyphenator ourInstance;

    public static ZLTextHyphenator Instance() {
        if (ourInstance == null) {
            ourInstance = new ZLTextHyphenator();
        }
        return ourInstance;
    }

    public void load(String language) {
    }
}
