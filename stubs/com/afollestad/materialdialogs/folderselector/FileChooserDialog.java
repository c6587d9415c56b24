// Stand-in for the modified material-dialogs build that no registry serves,
// handing the dialog to the support library's AlertDialog: a file chooser listing one folder at a time.
package com.afollestad.materialdialogs.folderselector;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The library's FileChooserDialog is a DialogFragment, but this stub is a plain AlertDialog. It is
 * therefore not restored after a configuration change, and its callback is the Builder's context
 * cast to FileCallback.
 */
public class FileChooserDialog extends AlertDialog
{
    public interface FileCallback
    {
        void onFileSelection(File file);

        void onNeitralClick();
    }

    private final ArrayAdapter<String> adapter;
    private final List<File> entries = new ArrayList<>();

    private FileChooserDialog(Context context, File folder, CharSequence neutralText)
    {
        super(context);
        final FileCallback callback = (FileCallback) context;
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView list = new ListView(context);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            File file = entries.get(position);
            if (file.isDirectory()) showFolder(file);
            else
            {
                callback.onFileSelection(file);
                dismiss();
            }
        });
        setView(list);
        if (neutralText != null)
            setButton(DialogInterface.BUTTON_NEUTRAL, neutralText, (d, w) -> callback.onNeitralClick());
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(android.R.string.cancel), (d, w) -> { });
        showFolder(folder);
    }

    /** Lists ".." (when there is a parent), then sub-folders, then files, each sorted by name. */
    private void showFolder(File folder)
    {
        setTitle(folder.getAbsolutePath());
        entries.clear();
        List<String> names = new ArrayList<>();
        File parent = folder.getParentFile();
        if (parent != null)
        {
            entries.add(parent);
            names.add("..");
        }
        File[] files = folder.listFiles();
        if (files != null)
        {
            Arrays.sort(files, (a, b) -> {
                if (a.isDirectory() != b.isDirectory()) return a.isDirectory() ? -1 : 1;
                return a.getName().compareToIgnoreCase(b.getName());
            });
            for (File f : files)
            {
                entries.add(f);
                names.add(f.isDirectory() ? f.getName() + "/" : f.getName());
            }
        }
        adapter.clear();
        adapter.addAll(names);
    }

    public static class Builder
    {
        private final Context context;
        private String initialPath;
        private CharSequence neutralText;

        /** The context must implement FileCallback. */
        public Builder(Context context)
        {
            this.context = context;
        }

        public Builder initialPath(String path)
        {
            initialPath = path;
            return this;
        }

        public Builder neutralText(int res)
        {
            neutralText = context.getText(res);
            return this;
        }

        /** Starts in initialPath, or its nearest existing folder, or the external storage folder. */
        public FileChooserDialog show()
        {
            File folder = initialPath != null ? new File(initialPath) : null;
            while (folder != null && !folder.isDirectory()) folder = folder.getParentFile();
            if (folder == null) folder = Environment.getExternalStorageDirectory();
            FileChooserDialog dialog = new FileChooserDialog(context, folder, neutralText);
            dialog.show();
            return dialog;
        }
    }
}
