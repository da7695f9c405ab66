/*
 * Finds TXT files on external storage on a background thread and lists them once. onShow starts a
 * scan only when none has finished and none is running. startScan runs scan on a worker thread,
 * sorts the results and posts them through sendToHandler as MSG_SCANNED; handleMessage then
 * updates the header and rows. The volatile scanning and cancelled flags are shared between the
 * worker and the tab, and onDestroy sets cancelled so a running scan stops opening further
 * folders.
 */
package com.ixneren.reader.ui;

import android.app.Activity;
import android.os.Environment;
import android.os.Message;

import com.ixneren.readerapi.common.GlobalConstants;
import com.mianfeia.book.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The scan page: when first shown it looks through the storage (hidden folders, Android/ and
 * the app's own folder left out, 8 levels deep) for TXT files and lists them by name.
 */
public class LocalFileTab extends LocalBookTab {
    private static final int MSG_SCANNED = 1;
    private static final int MAX_DEPTH = 8;

    /**
     * Set before the worker starts and cleared in handleMessage; while it is true, isActive
     * reports true.
     */
    private volatile boolean scanning;
    private volatile boolean cancelled;
    /**
     * Once true, later onShow calls do not scan again.
     */
    private boolean scanned;

    public LocalFileTab(Activity activity) {
        super(activity, activity.getString(R.string.txt_import_scan_tab));
    }

    @Override
    public void onShow() {
        if (!scanned && !scanning) {
            startScan();
        }
    }

    private void startScan() {
        scanning = true;
        headerView.setText(R.string.txt_import_scanning);
        final File root = Environment.getExternalStorageDirectory();
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<File> found = new ArrayList<>();
                // Starts at depth 0 at the storage root. The sort below orders every file found by
                // file name alone, ignoring case, so files from different folders are mixed
                // together.
                scan(root, 0, found);
                Collections.sort(found, new Comparator<File>() {
                    @Override
                    public int compare(File a, File b) {
                        return a.getName().compareToIgnoreCase(b.getName());
                    }
                });
                sendToHandler(Message.obtain(null, MSG_SCANNED, found));
            }
        }, "local_book_scan").start();
    }

    private void scan(File dir, int depth, List<File> found) {
        File[] files = dir.listFiles();
        // A null listing (an unreadable folder) or a cancel ends this branch. The cancel is
        // checked once per folder, not once per file.
        if (files == null || cancelled) return;
        for (File f : files) {
            String name = f.getName();
            if (f.isDirectory()) {
                // A subfolder is entered only while depth is below MAX_DEPTH. The root is depth 0,
                // so TXT files in folders at depth 8 are still collected, but those folders'
                // subfolders are not opened. Android is skipped only directly under the root, and
                // the app's ROOT_PATH folder is matched by absolute path.
                if (depth < MAX_DEPTH && !name.startsWith(".") && !(depth == 0 && name.equals("Android"))
                        && !f.getAbsolutePath().equals(new File(GlobalConstants.ROOT_PATH).getAbsolutePath())) {
                    scan(f, depth + 1, found);
                }
            } else if (LocalBookImporter.isTxtFile(f)) {
                found.add(f);
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void handleMessage(Message msg) {
        if (msg.what == MSG_SCANNED) {
            scanning = false;
            scanned = true;
            List<File> found = (List<File>) msg.obj;
            // The header shows the number of files found, even when it is zero.
            headerView.setText(activity.getString(R.string.txt_import_scan_result, found.size()));
            setRows(found);
        } else {
            super.handleMessage(msg);
        }
    }

    @Override
    public boolean isActive() {
        // Stays active for the whole background scan, whatever the base tab reports.
        return scanning || super.isActive();
    }

    @Override
    protected void onDestroy() {
        cancelled = true;
    }
}
