// Stand-in for the maker's synofile library: SAFUtils, file operations that work both on plain
// paths and on storage the app reaches through a document-tree grant of the Storage Access
// Framework (a persisted tree URI permission whose folder contains the path). Paths are always
// plain absolute paths; the tree is looked up from them.
package com.zalvono.sylibx.synofile;

import android.content.ContentResolver;
import android.content.Context;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.documentfile.provider.DocumentFile;

import com.zalvono.sylib.utilities.contextprovider.SynoContextProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public final class SAFUtils {

    /** What to do when the target of a copy, move or rename exists. */
    public enum ConflictAction {
        /** Give up and report failure. */
        Stop,
        /** Replace the existing target. */
        Overwrite,
        /** Use a free name such as "name (1).ext" next to the target. */
        Rename
    }

    private SAFUtils() {
    }

    /** Root of the primary shared storage, for example /storage/emulated/0. */
    public static String getExternalStorageRoot() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /** Deletes a file, or a folder with all it holds. */
    public static boolean deleteFile(File file) {
        if (file == null) {
            return false;
        }
        SynoFile f = file instanceof SynoFile ? (SynoFile) file : new SynoFile(file);
        return f.exists() && f.deleteRecursively();
    }

    /**
     * Moves (or renames) a file or folder. A plain rename is tried first; otherwise a rename in
     * the same document-tree folder, and last a copy followed by deleting the source.
     */
    public static boolean moveFile(File src, File dst) {
        if (src == null || dst == null) {
            return false;
        }
        SynoFile from = src instanceof SynoFile ? (SynoFile) src : new SynoFile(src);
        SynoFile to = dst instanceof SynoFile ? (SynoFile) dst : new SynoFile(dst);
        if (!from.exists() || to.exists()) {
            return false;
        }
        if (from.plainRenameTo(to)) {
            return true;
        }
        Context context = context();
        String srcParent = from.getParent();
        if (context != null && srcParent != null && srcParent.equals(to.getParent())) {
            DocumentFile doc = findDocument(context, from.getAbsolutePath());
            if (doc != null && doc.renameTo(to.getName())) {
                return true;
            }
        }
        try {
            if (!copyRecursively(from, to)) {
                return false;
            }
        } catch (IOException e) {
            return false;
        }
        return from.deleteRecursively();
    }

    /**
     * Copies one file. Returns false when the target exists under Stop, or when the target cannot
     * be created.
     */
    public static boolean copyFile(File src, File dst, ConflictAction action) throws IOException {
        SynoFile from = src instanceof SynoFile ? (SynoFile) src : new SynoFile(src);
        SynoFile to = resolveConflict(dst instanceof SynoFile ? (SynoFile) dst : new SynoFile(dst), action);
        if (to == null) {
            return false;
        }
        if (!to.exists() && !to.createNewFile()) {
            return false;
        }
        try (InputStream in = from.getInputStream();
             OutputStream out = to.getOutputStream(SynoFile.OpenMode.WriteOnly)) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        return true;
    }

    /** The file of a media store entry, or null when it has no readable path. */
    public static File getFileFromMediaUri(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath() == null ? null : new File(uri.getPath());
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                return path == null || path.isEmpty() ? null : new File(path);
            }
        } catch (RuntimeException e) {
            return null;
        }
        return null;
    }

    // ---- helpers shared with SynoFile and PermissionUtils ----

    /** The target to use under the action, or null when the copy must stop. */
    static SynoFile resolveConflict(SynoFile target, ConflictAction action) {
        if (!target.exists()) {
            return target;
        }
        if (action == ConflictAction.Overwrite) {
            return target.deleteRecursively() ? target : null;
        }
        if (action == ConflictAction.Rename) {
            return freeName(target);
        }
        return null;
    }

    /** "name (1).ext", "name (2).ext", ... next to the file, the first that does not exist. */
    static SynoFile freeName(SynoFile file) {
        String parent = file.getParent();
        String name = file.getName();
        int dot = file.isDirectory() ? -1 : name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; ; i++) {
            SynoFile candidate = new SynoFile(parent, base + " (" + i + ")" + ext);
            if (!candidate.exists()) {
                return candidate;
            }
        }
    }

    private static boolean copyRecursively(SynoFile from, SynoFile to) throws IOException {
        if (from.isDirectory()) {
            if (!to.exists() && !to.mkdirs()) {
                return false;
            }
            SynoFile[] children = from.listFiles();
            if (children == null) {
                return true;
            }
            for (SynoFile child : children) {
                if (!copyRecursively(child, new SynoFile(to, child.getName()))) {
                    return false;
                }
            }
            return true;
        }
        return copyFile(from, to, ConflictAction.Stop);
    }

    static Context context() {
        try {
            return SynoContextProvider.get();
        } catch (IllegalStateException e) {
            return null;
        }
    }

    /** The document of an existing path inside a granted tree, or null. */
    static DocumentFile findDocument(Context context, String path) {
        if (context == null || path == null) {
            return null;
        }
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            Uri tree = permission.getUri();
            if (!permission.isReadPermission() || !DocumentsContract.isTreeUri(tree)) {
                continue;
            }
            String root = treeUriToPath(context, tree);
            if (root == null) {
                continue;
            }
            String relative;
            if (path.equals(root)) {
                relative = "";
            } else if (path.startsWith(root + "/")) {
                relative = path.substring(root.length() + 1);
            } else {
                continue;
            }
            DocumentFile doc = DocumentFile.fromTreeUri(context, tree);
            for (String segment : relative.split("/")) {
                if (doc == null) {
                    break;
                }
                if (!segment.isEmpty()) {
                    doc = doc.findFile(segment);
                }
            }
            if (doc != null && doc.exists()) {
                return doc;
            }
        }
        return null;
    }

    /** Whether a granted tree with write access contains the path. */
    static boolean isInWritableTree(Context context, String path) {
        if (context == null || path == null) {
            return false;
        }
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            Uri tree = permission.getUri();
            if (!permission.isWritePermission() || !DocumentsContract.isTreeUri(tree)) {
                continue;
            }
            String root = treeUriToPath(context, tree);
            if (root != null && (path.equals(root) || path.startsWith(root + "/"))) {
                return true;
            }
        }
        return false;
    }

    /** Plain path of a tree URI of the external storage provider, for example "primary:DCIM". */
    static String treeUriToPath(Context context, Uri treeUri) {
        String docId;
        try {
            docId = DocumentsContract.getTreeDocumentId(treeUri);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = docId.indexOf(':');
        if (colon < 0) {
            return null;
        }
        String volumeId = docId.substring(0, colon);
        String relative = docId.substring(colon + 1);
        String root = volumeRoot(context, volumeId);
        if (root == null) {
            return null;
        }
        return relative.isEmpty() ? root : root + "/" + relative;
    }

    private static String volumeRoot(Context context, String volumeId) {
        if ("primary".equalsIgnoreCase(volumeId)) {
            return getExternalStorageRoot();
        }
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if (sm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            for (StorageVolume volume : sm.getStorageVolumes()) {
                if (volumeId.equalsIgnoreCase(volume.getUuid()) && volume.getDirectory() != null) {
                    return volume.getDirectory().getAbsolutePath();
                }
            }
        }
        return "/storage/" + volumeId;
    }

    /** MIME type for a new document of that name; octet-stream when unknown. */
    static String mimeTypeOf(String name) {
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            String type = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
            if (type != null) {
                return type;
            }
        }
        return "application/octet-stream";
    }
}
