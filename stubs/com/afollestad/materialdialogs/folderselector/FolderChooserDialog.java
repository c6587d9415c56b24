// Stand-in for the modified material-dialogs build that no registry serves,
// handing the dialog to the support library's AlertDialog. Only the callback type is used (nothing shows it).
package com.afollestad.materialdialogs.folderselector;

import java.io.File;

public class FolderChooserDialog
{
    public interface FolderCallback
    {
        void onFolderSelection(File folder);

        void onResetFolder();
    }
}
