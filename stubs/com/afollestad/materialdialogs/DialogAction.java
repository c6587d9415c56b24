// Stand-in for the modified material-dialogs build that no registry serves,
// handing the dialog to the support library's AlertDialog: the dialog's buttons.
package com.afollestad.materialdialogs;

public enum DialogAction
{
    POSITIVE, NEUTRAL, NEGATIVE
}
