package com.ixneren.ads.listener;

/**
 * The chapter-page ad's listener (AdvtisementChapterContentView), handed to its PlaqueAdController.
 */
public interface ChapterContentClickListener extends AdOverlayListener {
}
