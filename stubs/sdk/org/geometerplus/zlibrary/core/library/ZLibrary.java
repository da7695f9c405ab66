// Stand-in for FBReader's org.geometerplus.zlibrary.core.library.ZLibrary (reading engine): the
// platform library singleton.
package org.geometerplus.zlibrary.core.library;

public abstract class ZLibrary {
    private static ZLibrary ourImplementation;

    public static ZLibrary Instance() {
        return ourImplementation;
    }

    protected ZLibrary() {
        ourImplementation = this;
    }
}
