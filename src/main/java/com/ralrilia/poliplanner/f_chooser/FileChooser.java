/*
 * Lets the user walk the storage tree in a dialog and pick a file with a given extension. The
 * constructor fills the list with the storage root at once. Every tap either calls refresh for a
 * folder, which rewrites currentPath, the title and the adapter, or hands the file to the listener
 * and dismisses. currentPath is the shared state: taps resolve names against it, so it must always
 * match the listing shown.
 */
package com.ralrilia.poliplanner.f_chooser;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Dialog that browses the device storage from its root. It lists "..", the folders and the files
 * ending in the given extension; a folder is entered, ".." goes up, and a file is handed to the
 * FileSelectedListener before the dialog closes.
 */
public class FileChooser {
    private static final String PARENT_DIR = "..";

    private final Activity activity;
    private final String extension;
    private final ListView list;
    private final Dialog dialog;
    private File currentPath;
    private FileSelectedListener fileListener;

    public interface FileSelectedListener {
        void fileSelected(File file);
    }

    public FileChooser(Activity activity, String extension) {
        this.activity = activity;
        // Lowercased once here, and refresh lowercases each name too, so the match ignores case:
        // "DATA.XLS" passes for ".xls".
        this.extension = extension.toLowerCase();
        dialog = new Dialog(activity);
        list = new ListView(activity);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                String fileChosen = (String) list.getItemAtPosition(which);
                // List items are plain names, so they only make sense relative to currentPath;
                // ".." becomes the parent instead.
                File chosenFile = fileChosen.equals(PARENT_DIR) ?
                        currentPath.getParentFile() : new File(currentPath, fileChosen);
                // Folders keep the dialog open and replace its contents; only a file ends the
                // choice.
                if (chosenFile.isDirectory()) {
                    refresh(chosenFile);
                } else {
                    // The listener is optional; the dialog closes after a file tap either way.
                    if (fileListener != null) {
                        fileListener.fileSelected(chosenFile);
                    }
                    dialog.dismiss();
                }
            }
        });
        dialog.setContentView(list);
        // Done in the constructor so the list is already filled when showDialog is called.
        refresh(Environment.getExternalStorageDirectory());
    }

    public void setFileListener(FileSelectedListener fileListener) {
        this.fileListener = fileListener;
    }

    public void showDialog() {
        dialog.show();
    }

    public void close() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Lists the folders first, then the matching files, each group by name.
     */
    private void refresh(File path) {
        currentPath = path;
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> files = new ArrayList<>();
        // A filesystem root has no parent, so ".." is left out there.
        if (path.getParentFile() != null) {
            names.add(PARENT_DIR);
        }
        // listFiles gives null for a folder that cannot be read, which leaves a listing of at most
        // "..".
        File[] entries = path.listFiles();
        if (entries != null) {
            // File.compareTo compares pathnames, case-sensitively on Android, so within one folder
            // this orders by name with capitals first.
            Arrays.sort(entries);
            for (File entry : entries) {
                // Unreadable folders are hidden, so the user never enters one.
                if (entry.isDirectory() && entry.canRead()) {
                    names.add(entry.getName());
                } else if (entry.isFile() && entry.getName().toLowerCase().endsWith(extension)) {
                    files.add(entry.getName());
                }
            }
        }
        // Folders first, then files; each group keeps the sorted order.
        names.addAll(files);
        dialog.setTitle(currentPath.getPath());
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, names));
    }
}
