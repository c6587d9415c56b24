// Stand-in for the modified material-dialogs build that no registry serves,
// handing the dialog to the support library's AlertDialog. Only the callback type is used (nothing shows it).
package com.afollestad.materialdialogs.color;

public class ColorChooserDialog
{
    public interface ColorCallback
    {
        void onColorSelection(ColorChooserDialog dialog, int selectedColor);
    }
}
