/*
 * Stand-in for the phone's document storage: the DocumentsProvider behind the system folder
 * picker. Under Robolectric there is none, so this one keeps its documents as files in a folder of
 * this machine; a document id is the file's absolute path. Only what DocumentExporter and the
 * battery chart's export reach is done: creating and opening files in a picked folder.
 */
package stubs;

import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class LocalFolderDocumentsProvider extends DocumentsProvider
{
    public static final String AUTHORITY = "stubs.localfolder.documents";

    /**
     * Registers the provider and returns the tree Uri of the folder, as the picker hands it back.
     */
    public static Uri install(File folder)
    {
        final ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(LocalFolderDocumentsProvider.class).create(info);
        folder.mkdirs();
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder.getAbsolutePath());
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId)
    {
        return documentId.startsWith(parentDocumentId + File.separator) || documentId.equals(parentDocumentId);
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException
    {
        /* like the phone's storage, a taken name gets a number: name (1).png */
        final int dot = displayName.lastIndexOf('.') < 0 ? displayName.length() : displayName.lastIndexOf('.');
        File file = new File(parentDocumentId, displayName);
        try
        {
            for (int n = 1; !file.createNewFile(); n++)
            {
                file = new File(parentDocumentId, displayName.substring(0, dot) + " (" + n + ")" + displayName.substring(dot));
            }
        }
        catch (IOException e)
        {
            throw new FileNotFoundException(e.getMessage());
        }
        return file.getAbsolutePath();
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException
    {
        return ParcelFileDescriptor.open(new File(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor queryRoots(String[] projection)
    {
        throw new UnsupportedOperationException("not reached by the app");
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection)
    {
        throw new UnsupportedOperationException("not reached by the app");
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder)
    {
        throw new UnsupportedOperationException("not reached by the app");
    }
}
