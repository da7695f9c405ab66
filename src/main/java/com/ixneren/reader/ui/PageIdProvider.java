package com.ixneren.reader.ui;

/**
 * A screen that names itself for the ad slots and statistics (the ad views read it from their
 * activity).
 */
public interface PageIdProvider {
    String getPageId();
}
