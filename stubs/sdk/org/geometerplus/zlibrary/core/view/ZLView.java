// Stand-in for FBReader's org.geometerplus.zlibrary.core.view.ZLView (reading engine): the view
// model the widget draws.
package org.geometerplus.zlibrary.core.view;

import org.geometerplus.fbreader.library.Bookmark;

import java.util.List;

public abstract class ZLView {
    /** Drops page data still being prepared in the background. */
    public abstract void stopPendingLoadPageData();

    /** The bookmarks that lie on the page now shown. */
    public abstract List<Bookmark> getBookmarksInCurPage();
}
