/*
 * Lets the user browse external storage one folder at a time, starting at the storage root.
 * onCreate shows the root, and each folder click calls showDirectory again. showDirectory records
 * currentDir, rebuilds the row list and hands it to setRows in the base tab. rowName reads
 * currentDir to label the parent row, so currentDir must be set before any row is named.
 */
package com.ixneren.reader.ui;

import android.app.Activity;
import android.os.Environment;

import com.mianfeia.book.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The folder page: walks the storage from its root; a row above the folders goes back up, then
 * come the folders and the TXT files of the folder shown, each by name.
 */
public class LocalDirectoryTab extends LocalBookTab {
    private final File root;
    /**
     * The folder whose rows are shown; it stays null until onCreate runs, which is why rowName
     * checks for null.
     */
    private File currentDir;

    public LocalDirectoryTab(Activity activity) {
        super(activity, activity.getString(R.string.txt_import_dir_tab));
        root = Environment.getExternalStorageDirectory();
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        showDirectory(root);
    }

    private void showDirectory(File dir) {
        currentDir = dir;
        headerView.setText(dir.getAbsolutePath());
        List<File> list = new ArrayList<>();
        // The parent row is left out at the root, so browsing cannot climb above it. It is added
        // first so it sits above the folder's own entries.
        if (!dir.equals(root) && dir.getParentFile() != null) {
            list.add(dir.getParentFile());
        }
        // listFiles gives null for an unreadable folder, and then only the parent row is shown.
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    // Folders come before files, and within each kind names compare ignoring case.
                    // For example, folder "b" sorts before file "A.txt", and "a.txt" sorts before
                    // "B.txt".
                    if (a.isDirectory() != b.isDirectory()) return a.isDirectory() ? -1 : 1;
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            for (File f : files) {
                if (f.getName().startsWith(".")) continue;
                if (f.isDirectory() || LocalBookImporter.isTxtFile(f)) list.add(f);
            }
        }
        setRows(list);
    }

    @Override
    protected void onDirectoryClick(File dir) {
        showDirectory(dir);
    }

    @Override
    protected String rowName(File dir) {
        // A row gets the parent label only when it equals currentDir's parent and currentDir is
        // not the root; any other row shows its plain name.
        return currentDir != null && dir.equals(currentDir.getParentFile()) && !currentDir.equals(root)
                ? activity.getString(R.string.txt_import_parent) : dir.getName();
    }
}
