// Stand-in for the maker's synofile library: SynoFile, a java.io.File that also works on storage
// the app reaches only through a document-tree grant (Storage Access Framework). Every operation
// is tried on the plain path first; when that is not possible and a granted tree contains the
// path, it is done on the tree's documents instead.
package com.zalvono.sylibx.synofile;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SynoFile extends File {
    private static final long serialVersionUID = 1L;

    public enum OpenMode {
        /** Replace the content. */
        WriteOnly,
        /** Add to the end of the content. */
        Append
    }

    public SynoFile(String path) {
        super(path);
    }

    public SynoFile(String parent, String child) {
        super(parent, child);
    }

    public SynoFile(File parent, String child) {
        super(parent, child);
    }

    public SynoFile(File file) {
        super(file.getPath());
    }

    private DocumentFile document() {
        return SAFUtils.findDocument(SAFUtils.context(), getAbsolutePath());
    }

    private DocumentFile parentDocument() {
        String parent = getParent();
        return parent == null ? null : SAFUtils.findDocument(SAFUtils.context(), new File(parent).getAbsolutePath());
    }

    @Override
    public boolean exists() {
        return super.exists() || document() != null;
    }

    @Override
    public boolean isDirectory() {
        if (super.isDirectory()) {
            return true;
        }
        if (super.exists()) {
            return false;
        }
        DocumentFile doc = document();
        return doc != null && doc.isDirectory();
    }

    @Override
    public boolean isFile() {
        if (super.isFile()) {
            return true;
        }
        if (super.exists()) {
            return false;
        }
        DocumentFile doc = document();
        return doc != null && doc.isFile();
    }

    @Override
    public boolean canRead() {
        if (super.canRead()) {
            return true;
        }
        DocumentFile doc = document();
        return doc != null && doc.canRead();
    }

    @Override
    public boolean canWrite() {
        if (super.canWrite()) {
            return true;
        }
        DocumentFile doc = document();
        return doc != null && doc.canWrite();
    }

    @Override
    public long length() {
        if (super.exists()) {
            return super.length();
        }
        DocumentFile doc = document();
        return doc == null ? 0L : doc.length();
    }

    @Override
    public long lastModified() {
        if (super.exists()) {
            return super.lastModified();
        }
        DocumentFile doc = document();
        return doc == null ? 0L : doc.lastModified();
    }

    @Override
    public String[] list() {
        String[] names = super.list();
        if (names != null) {
            return names;
        }
        DocumentFile doc = document();
        if (doc == null || !doc.isDirectory()) {
            return null;
        }
        DocumentFile[] children = doc.listFiles();
        String[] result = new String[children.length];
        for (int i = 0; i < children.length; i++) {
            result[i] = children[i].getName();
        }
        return result;
    }

    /** The folder's entries as SynoFiles; null when this is not a readable folder. */
    @Override
    public SynoFile[] listFiles() {
        String[] names = list();
        if (names == null) {
            return null;
        }
        SynoFile[] files = new SynoFile[names.length];
        for (int i = 0; i < names.length; i++) {
            files[i] = new SynoFile(this, names[i]);
        }
        return files;
    }

    public SynoFile getParentSynoFile() {
        String parent = getParent();
        return parent == null ? null : new SynoFile(parent);
    }

    @Override
    public boolean delete() {
        if (super.delete()) {
            return true;
        }
        DocumentFile doc = document();
        return doc != null && doc.delete();
    }

    /** Deletes this file, or this folder with all it holds; false if anything stays. */
    public boolean deleteRecursively() {
        boolean ok = true;
        if (isDirectory()) {
            SynoFile[] children = listFiles();
            if (children != null) {
                for (SynoFile child : children) {
                    ok &= child.deleteRecursively();
                }
            }
        }
        return delete() && ok;
    }

    @Override
    public boolean mkdir() {
        if (super.mkdir()) {
            return true;
        }
        if (exists()) {
            return false;
        }
        DocumentFile parent = parentDocument();
        return parent != null && parent.isDirectory() && parent.createDirectory(getName()) != null;
    }

    @Override
    public boolean mkdirs() {
        if (exists()) {
            return false;
        }
        SynoFile parent = getParentSynoFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        return mkdir();
    }

    @Override
    public boolean createNewFile() throws IOException {
        try {
            if (super.createNewFile()) {
                return true;
            }
            if (super.exists()) {
                return false;
            }
        } catch (IOException e) {
            DocumentFile parent = parentDocument();
            if (parent == null) {
                throw e;
            }
        }
        if (document() != null) {
            return false;
        }
        DocumentFile parent = parentDocument();
        return parent != null && parent.isDirectory()
                && parent.createFile(SAFUtils.mimeTypeOf(getName()), getName()) != null;
    }

    public InputStream getInputStream() throws FileNotFoundException {
        if (super.exists() && super.canRead()) {
            return new FileInputStream(this);
        }
        DocumentFile doc = document();
        Context context = SAFUtils.context();
        if (doc == null || context == null) {
            return new FileInputStream(this);
        }
        InputStream in = context.getContentResolver().openInputStream(doc.getUri());
        if (in == null) {
            throw new FileNotFoundException(getPath());
        }
        return in;
    }

    /** Opens the file for writing; a missing file is created. */
    public OutputStream getOutputStream(OpenMode mode) throws FileNotFoundException {
        boolean append = mode == OpenMode.Append;
        try {
            return new FileOutputStream(this, append);
        } catch (FileNotFoundException e) {
            Context context = SAFUtils.context();
            DocumentFile doc = document();
            if (doc == null) {
                DocumentFile parent = parentDocument();
                if (parent != null && parent.isDirectory()) {
                    doc = parent.createFile(SAFUtils.mimeTypeOf(getName()), getName());
                }
            }
            if (doc == null || context == null) {
                throw e;
            }
            OutputStream out = context.getContentResolver().openOutputStream(doc.getUri(), append ? "wa" : "wt");
            if (out == null) {
                throw e;
            }
            return out;
        }
    }

    /** Moves this file to dest; an existing dest is handled as the action says. */
    public boolean renameTo(SynoFile dest, SAFUtils.ConflictAction action) {
        if (dest == null || getAbsolutePath().equals(dest.getAbsolutePath())) {
            return false;
        }
        SynoFile target = SAFUtils.resolveConflict(dest, action == null ? SAFUtils.ConflictAction.Stop : action);
        return target != null && SAFUtils.moveFile(this, target);
    }

    boolean plainRenameTo(SynoFile dest) {
        return super.renameTo(dest);
    }

    /**
     * Whether this path is on shared storage that, on this device, an app reaches only through
     * the Storage Access Framework or the media store (Android 10 and later without legacy or
     * all-files access), and not in the app's own folders.
     */
    public boolean isScopedStorage() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Environment.isExternalStorageLegacy()) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()) {
            return false;
        }
        Context context = SAFUtils.context();
        String path = getAbsolutePath();
        if (context != null && PermissionUtils.isAppSpecific(context, path)) {
            return false;
        }
        return PermissionUtils.isOnSharedStorage(context, path);
    }

    public Uri getUri() {
        return getUri(false);
    }

    /**
     * The URI to hand to others: the document URI when the file is reached through a granted
     * tree, otherwise the bare path (a URI without scheme). With preferContent, a file on plain
     * storage that the media store knows gets its media store URI instead.
     */
    public Uri getUri(boolean preferContent) {
        boolean plain = super.exists() && super.canRead();
        if (!plain) {
            DocumentFile doc = document();
            if (doc != null) {
                return doc.getUri();
            }
        }
        if (preferContent) {
            Uri media = mediaStoreUri();
            if (media != null) {
                return media;
            }
        }
        return Uri.parse(getAbsolutePath());
    }

    private Uri mediaStoreUri() {
        Context context = SAFUtils.context();
        if (context == null) {
            return null;
        }
        Uri table = MediaStore.Files.getContentUri("external");
        String[] projection = {MediaStore.MediaColumns._ID};
        try (Cursor cursor = context.getContentResolver().query(table, projection,
                MediaStore.MediaColumns.DATA + "=?", new String[]{getAbsolutePath()}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return Uri.withAppendedPath(table, String.valueOf(cursor.getLong(0)));
            }
        } catch (RuntimeException e) {
            return null;
        }
        return null;
    }
}
