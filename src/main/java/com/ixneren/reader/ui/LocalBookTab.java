/*
 * Runs one page of the local import screen on top of BaseHandlerView. Subclasses supply the rows
 * through setRows and react to folder taps through onDirectoryClick and rowName. Two path sets
 * drive the list: checked holds the ticked files in tick order, and onShelf holds the listed files
 * already on the shelf. update keeps them apart, so a shelved file is dropped from checked. The
 * import copies the ticked paths, runs LocalBookImporter.importFiles on a new thread, and gets the
 * count back as a handler message; the ticks then clear and the list refreshes.
 */
package com.ixneren.reader.ui;

import android.app.Activity;
import android.os.Message;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixneren.reader.ui.util.ShelfBookManager;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.reader.ui.view.BaseHandlerView;
import com.mianfeia.book.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A page of the local import screen: a list of folders and TXT files, where TXT files not yet on
 * the shelf can be ticked, "select all", and the import button that puts the ticked files on the
 * shelf on a worker thread (the page is active while it runs).
 */
abstract class LocalBookTab extends BaseHandlerView implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Carries the import count in arg1 back to handleMessage.
     */
    private static final int MSG_IMPORTED = 100;

    protected final Activity activity;
    private View contentView;
    protected TextView headerView;
    private TextView selectAllView;
    private TextView importView;
    private final RowAdapter adapter = new RowAdapter();
    protected final List<File> rows = new ArrayList<>();
    /**
     * The insertion order of the ticks is kept, so files are imported in the order they were
     * ticked.
     */
    private final Set<String> checked = new LinkedHashSet<>();
    private final Set<String> onShelf = new HashSet<>();
    /**
     * True from importChecked until MSG_IMPORTED is handled. It blocks a second import and is what
     * isActive reports.
     */
    private volatile boolean importing;

    LocalBookTab(Activity activity, String title) {
        super(title);
        this.activity = activity;
    }

    @Override
    protected void onCreate() {
        // Inflated without a parent. update checks contentView for null, so rows can be set before
        // this runs.
        contentView = activity.getLayoutInflater().inflate(R.layout.local_book_tab, null);
        headerView = (TextView) contentView.findViewById(R.id.local_book_tab_header);
        ListView listView = (ListView) contentView.findViewById(R.id.local_book_tab_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        selectAllView = (TextView) contentView.findViewById(R.id.local_book_tab_select_all);
        importView = (TextView) contentView.findViewById(R.id.local_book_tab_import);
        selectAllView.setOnClickListener(this);
        importView.setOnClickListener(this);
        // Sets the first labels and enabled states of both buttons.
        refreshButtons();
    }

    @Override
    protected View getContentView() {
        return contentView;
    }

    /**
     * Shows these folders and files; ticks of files no longer listed are dropped.
     */
    protected void setRows(List<File> files) {
        rows.clear();
        rows.addAll(files);
        Set<String> paths = new HashSet<>();
        for (File f : files) paths.add(f.getAbsolutePath());
        // Drops ticks of files that are no longer listed, for example after moving to another
        // folder.
        checked.retainAll(paths);
        update();
    }

    /**
     * Marks the listed files that are on the shelf now (they can't be ticked) and redraws.
     */
    @Override
    public void update() {
        // Rebuilt from scratch each time. Directories are never counted, since they are not files.
        onShelf.clear();
        ShelfBookManager manager = ShelfBookManager.getInstance();
        for (File f : rows) {
            if (f.isFile() && manager.isInShelf(f.getAbsolutePath())) {
                onShelf.add(f.getAbsolutePath());
            }
        }
        // A file that reached the shelf since it was ticked loses its tick.
        checked.removeAll(onShelf);
        // Before onCreate the sets are still updated; only the redraw is skipped.
        if (contentView != null) {
            adapter.notifyDataSetChanged();
            refreshButtons();
        }
    }

    private boolean canCheck(File f) {
        return f.isFile() && !onShelf.contains(f.getAbsolutePath());
    }

    protected void onDirectoryClick(File dir) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File f = rows.get(position);
        if (f.isDirectory()) {
            onDirectoryClick(f);
        } else if (canCheck(f)) {
            String path = f.getAbsolutePath();
            // remove returns false when the path was not ticked, so this one line toggles the
            // tick.
            if (!checked.remove(path)) checked.add(path);
            adapter.notifyDataSetChanged();
            refreshButtons();
        }
    }

    private List<File> checkable() {
        List<File> list = new ArrayList<>();
        for (File f : rows) if (canCheck(f)) list.add(f);
        return list;
    }

    @Override
    public void onClick(View v) {
        if (v == selectAllView) {
            List<File> all = checkable();
            // When every checkable file is ticked this clears them all; otherwise it ticks them
            // all. With 3 checkable files and 2 ticked, the third gets ticked and the label turns
            // to "unselect all".
            if (!all.isEmpty() && checked.size() == all.size()) {
                checked.clear();
            } else {
                for (File f : all) checked.add(f.getAbsolutePath());
            }
            adapter.notifyDataSetChanged();
            refreshButtons();
        } else if (v == importView) {
            importChecked();
        }
    }

    /**
     * Imports the ticked files on a worker thread; the result comes back as a message.
     */
    public void importChecked() {
        // A second tap during an import is ignored, and an empty selection only shows a toast.
        if (importing) return;
        if (checked.isEmpty()) {
            ToastUtil.show(R.string.txt_import_none_selected);
            return;
        }
        // The paths are copied, so the worker never reads checked while the UI thread changes it.
        final List<File> files = new ArrayList<>();
        for (String path : checked) files.add(new File(path));
        importing = true;
        importView.setText(R.string.txt_import_importing);
        new Thread(new Runnable() {
            @Override
            public void run() {
                int count = 0;
                // The message is sent in finally, so importing is reset even when importFiles
                // throws; the count is then 0.
                try {
                    count = LocalBookImporter.importFiles(files);
                } finally {
                    sendToHandler(Message.obtain(null, MSG_IMPORTED, count, 0));
                }
            }
        }, "local_book_import").start();
    }

    @Override
    protected void handleMessage(Message msg) {
        if (msg.what == MSG_IMPORTED) {
            importing = false;
            checked.clear();
            // Shows the count of books actually added. Files already on the shelf and unreadable
            // files are not counted.
            ToastUtil.show(activity.getString(R.string.txt_import_done, msg.arg1));
            // Marks the newly shelved files, which then show their state and can no longer be
            // ticked.
            update();
        }
    }

    @Override
    public boolean isActive() {
        // True only while an import runs.
        return importing;
    }

    @Override
    protected void onPause() {
    }

    @Override
    protected void onDestroy() {
    }

    private void refreshButtons() {
        List<File> all = checkable();
        selectAllView.setEnabled(!all.isEmpty());
        selectAllView.setText(!all.isEmpty() && checked.size() == all.size() ? R.string.txt_import_unselect_all : R.string.txt_import_select_all);
        // While an import runs the button keeps its "importing" label instead of the count.
        if (!importing) {
            importView.setText(activity.getString(R.string.txt_import_button, checked.size()));
        }
        // Import stays disabled while nothing is ticked.
        importView.setEnabled(!checked.isEmpty());
    }

    private class RowAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every view field is set again below for each position.
            if (convertView == null) {
                convertView = activity.getLayoutInflater().inflate(R.layout.item_local_book, parent, false);
            }
            File f = rows.get(position);
            String path = f.getAbsolutePath();
            boolean dir = f.isDirectory();
            ((ImageView) convertView.findViewById(R.id.local_book_item_icon)).setImageResource(dir ? R.drawable.icon_local_folder : R.drawable.icon_local_txt);
            TextView name = (TextView) convertView.findViewById(R.id.local_book_item_name);
            TextView info = (TextView) convertView.findViewById(R.id.local_book_item_info);
            ImageView check = (ImageView) convertView.findViewById(R.id.local_book_item_check);
            TextView state = (TextView) convertView.findViewById(R.id.local_book_item_state);
            if (dir) {
                name.setText(rowName(f));
                info.setText(R.string.txt_import_folder);
            } else {
                name.setText(f.getName());
                // Shows the file's formatted size followed by its parent folder.
                info.setText(Formatter.formatFileSize(activity, f.length()) + "  " + f.getParent());
            }
            // A shelved file shows its state label and no check box.
            boolean shelf = onShelf.contains(path);
            state.setVisibility(shelf ? View.VISIBLE : View.GONE);
            check.setVisibility(canCheck(f) ? View.VISIBLE : View.GONE);
            check.setImageResource(checked.contains(path) ? R.drawable.shelf_check_on : R.drawable.shelf_check_off);
            return convertView;
        }
    }

    /**
     * The shown name of a folder row (the directory page shows its parent row differently).
     */
    protected String rowName(File dir) {
        // Shows the folder's own name by default.
        return dir.getName();
    }
}
