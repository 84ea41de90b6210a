package com.bravedor.fileencrypter.filechooser;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

/**
 * Lists the folders and files under the external storage folder. Tapping a folder enters it and
 * Back goes up again; tapping a file finishes with RESULT_OK and its absolute path in the extra
 * "FilePath". Leaving from the top folder finishes without data.
 */
public class FileChooser extends ListActivity {

    private File root;
    private File current;
    private File[] entries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = Environment.getExternalStorageDirectory();
        showFolder(root);
    }

    private void showFolder(File folder) {
        current = folder;
        setTitle(folder.getPath());
        File[] listed = folder.listFiles();
        entries = listed != null ? listed : new File[0];
        Arrays.sort(entries);
        String[] names = new String[entries.length];
        for (int i = 0; i < entries.length; i++) {
            names[i] = entries[i].isDirectory() ? entries[i].getName() + "/" : entries[i].getName();
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        File picked = entries[position];
        if (picked.isDirectory()) {
            showFolder(picked);
        } else {
            setResult(RESULT_OK, new Intent().putExtra("FilePath", picked.getAbsolutePath()));
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (current.equals(root)) {
            super.onBackPressed();
        } else {
            showFolder(current.getParentFile());
        }
    }
}
