/*
 * Checks for and requests a persisted read-write grant on the Android/data folder of the primary
 * external storage, through the external storage documents provider. startForRoot opens the folder
 * picker at that folder, and isGrant sees the grant only once it has been persisted.
 */
package com.tordadex.epub.json;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.provider.DocumentsContract;

/**
 * The persisted grant for the Android/data document tree, which the tree URIs built by
 * changeToUri live under.
 */
public class DocumentUtil {
    private static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String DATA_DOCUMENT_ID = "primary:Android/data";

    //是否已持久授权Android/data目录的读写
    public static boolean isGrant(Context context) {
        // Builds the tree URI that the grant would be stored under and compares it whole, so a
        // grant on another folder, or one with read access only, does not count.
        Uri treeUri = DocumentsContract.buildTreeDocumentUri(AUTHORITY, DATA_DOCUMENT_ID);
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            if (permission.isReadPermission() && permission.isWritePermission() && treeUri.equals(permission.getUri())) {
                return true;
            }
        }
        return false;
    }

    //打开系统文件夹选择器，定位到Android/data，申请可持久的读写授权
    public static void startForRoot(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, DocumentsContract.buildDocumentUri(AUTHORITY, DATA_DOCUMENT_ID));
        activity.startActivityForResult(intent, requestCode);
    }
}
