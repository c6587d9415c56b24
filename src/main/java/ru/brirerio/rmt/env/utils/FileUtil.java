package ru.brirerio.rmt.env.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.File;

/**
 * Filesystem paths of storage access framework URIs.
 */
public class FileUtil {

    private static final String PRIMARY_VOLUME_NAME = "primary";

    /**
     * Filesystem path of the root of an external-storage tree URI (also of a document inside a
     * tree), without a trailing separator. Null for a null or non-tree URI.
     */
    public static String getFullPathFromTreeUri(Uri treeUri, Context con) {
        if (treeUri == null)
            return null;
        String docId;
        try {
            docId = DocumentsContract.getTreeDocumentId(treeUri);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (docId == null)
            return null;
        // Document id looks like "<volume>:<relative path>", e.g. "primary:Music/Rec"
        String[] split = docId.split(":", 2);
        String volumeId = split[0];
        String docPath = split.length > 1 ? split[1] : "";

        String volumePath;
        if (PRIMARY_VOLUME_NAME.equals(volumeId))
            volumePath = Environment.getExternalStorageDirectory().getPath();
        else
            volumePath = "/storage/" + volumeId;

        String fullPath = volumePath;
        if (docPath.length() > 0) {
            if (docPath.startsWith(File.separator))
                fullPath += docPath;
            else
                fullPath += File.separator + docPath;
        }
        while (fullPath.length() > 1 && fullPath.endsWith(File.separator))
            fullPath = fullPath.substring(0, fullPath.length() - 1);
        return fullPath;
    }
}
