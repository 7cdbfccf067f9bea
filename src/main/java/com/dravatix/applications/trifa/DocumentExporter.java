/*
 * Keeps an export folder chosen with the system folder picker and creates files in it.
 * ensureDirectory runs onReady at once if the stored tree Uri still has a persisted read and write
 * grant; otherwise it goes through changeDirectory, which stashes the callbacks and starts the
 * picker. The owning Activity must pass its results to handleActivityResult. That method persists
 * the grant, stores the Uri and runs the stashed callbacks. Only one pair of callbacks is held, so
 * a second picker opened before the first returns replaces the first pair. createFileUri then
 * creates documents under the stored tree.
 */
package com.dravatix.applications.trifa;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;

import java.util.function.Consumer;

/**
 * Remembers an export folder picked with the system folder picker (a document tree Uri, kept in
 * SharedPreferences under the given key) and creates files in it.
 */
public class DocumentExporter
{
    /**
     * Both flags are asked of the picker and persisted, and ensureDirectory accepts a folder only
     * when both grants are present.
     */
    private static final int TREE_FLAGS = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;

    private final Activity activity;
    private final String pref_key;
    private final int request_code;
    private final SharedPreferences prefs;

    /* the callbacks of the picker that is open */
    private Runnable pending_ready = null;
    private Consumer<String> pending_error = null;

    public DocumentExporter(Activity activity, String pref_key, int request_code)
    {
        this.activity = activity;
        this.pref_key = pref_key;
        this.request_code = request_code;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /**
     * Runs onReady at once when the remembered folder is still granted, else opens the picker.
     */
    public void ensureDirectory(Runnable onReady, Consumer<String> onError)
    {
        final Uri tree = getTreeUri();
        if (tree != null)
        {
            // A stored string alone is not enough. The resolver must still list a persisted grant
            // with read and write, or the picker opens again.
            for (UriPermission permission : activity.getContentResolver().getPersistedUriPermissions())
            {
                if (permission.getUri().equals(tree) && permission.isReadPermission() && permission.isWritePermission())
                {
                    onReady.run();
                    return;
                }
            }
        }
        changeDirectory(onReady, onError);
    }

    public void changeDirectory(Runnable onReady, Consumer<String> onError)
    {
        pending_ready = onReady;
        pending_error = onError;
        final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // The persistable flag lets handleActivityResult keep the grant across restarts with
        // takePersistableUriPermission.
        intent.addFlags(TREE_FLAGS | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        activity.startActivityForResult(intent, request_code);
    }

    /**
     * Results with another request code are ignored, so the Activity can forward every result
     * here.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode != request_code)
        {
            return;
        }
        // The callbacks are copied and cleared before any of them runs. A callback that opens the
        // picker again then keeps its new pair instead of having it wiped.
        final Runnable onReady = pending_ready;
        final Consumer<String> onError = pending_error;
        pending_ready = null;
        pending_error = null;

        // Cancelling, or a result without data, leads to onError. Any earlier stored folder stays
        // as it was.
        final Uri tree = (resultCode == Activity.RESULT_OK && data != null) ? data.getData() : null;
        if (tree == null)
        {
            if (onError != null) onError.accept("No export folder selected");
            return;
        }
        // The grant is persisted before the Uri is saved, so a later ensureDirectory finds both.
        activity.getContentResolver().takePersistableUriPermission(tree, TREE_FLAGS);
        prefs.edit().putString(pref_key, tree.toString()).apply();
        if (onReady != null) onReady.run();
    }

    /**
     * Creates the document in the remembered folder. Returns its Uri, or null when it can't.
     */
    public Uri createFileUri(String fileName, String mimeType)
    {
        final Uri tree = getTreeUri();
        if (tree == null)
        {
            return null;
        }
        try
        {
            // A tree Uri is not itself a document. The document Uri of the tree's root is built so
            // the file can be created inside it.
            final Uri folder = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
            // Creation may fail by throwing; the catch turns that into null, like a missing
            // folder.
            return DocumentsContract.createDocument(activity.getContentResolver(), folder, mimeType, fileName);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Null until a folder has been picked.
     */
    private Uri getTreeUri()
    {
        final String value = prefs.getString(pref_key, null);
        return (value == null) ? null : Uri.parse(value);
    }
}
