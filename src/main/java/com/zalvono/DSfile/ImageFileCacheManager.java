/*
 * Keeps decoded thumbnails as files in the temp directory, one file per thumb name with a .temp
 * suffix. writeToFile copies a stream into that file once. getBitmap later decodes it within the
 * 120 by 120 thumbnail bounds, giving null when the file is missing or fails to decode.
 * clearAllImageFile empties the whole temp directory.
 */
package com.zalvono.DSfile;

import android.graphics.Bitmap;
import android.util.Log;

import com.zalvono.DSfile.util.Utils;
import com.zalvono.lib.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageFileCacheManager {
    public static final int THUMB_WIDTH = 120;
    public static final int THUMB_HEIGHT = 120;
    
    /**
     * aItemPath here is already a thumb name, as ImageDisplayer passes it. A missing file, a
     * failed decode or a recycled bitmap all give null.
     */
    public static Bitmap getBitmap(String aItemPath) {
        String filename = getImageFilePathByName(aItemPath);
        File file = new File(filename);
        Bitmap bitmap = null;
        if(file.exists()){
            bitmap = Utils.decodeFile(filename, THUMB_WIDTH, THUMB_HEIGHT);
            if(bitmap == null || bitmap.isRecycled()){
                bitmap = null;
            }
        }
        return bitmap;
    }

    /**
     * For example, the name abc with temp directory D maps to D/abc.temp.
     */
    public static String getImageFilePathByName(String aItemPath) {
        String directory = Utils.getTempDirectoryPath();
        String filename = directory + "/" + aItemPath + ".temp";
        return filename;
    }

    /**
     * Converts the item path to its thumb name first, so the file lands where getBitmap looks for
     * it. The path is returned even when nothing was written.
     */
    public static String writeToFile(String aItemPath, InputStream is) {
        String filePath = getImageFilePathByName(Common.getThumbName(aItemPath));
        writeImageToFile(filePath,is);
        return filePath;
    }

    public static void writeImageToFile(String aFilePath, InputStream is) {
        try {
            File file;
            if (null != aFilePath) {
                file = new File(aFilePath);
                // An existing file is kept and the stream is not read, so an old file is replaced
                // only after clearAllImageFile.
                if (!file.exists()) {
                    file = new File(aFilePath);
                    FileOutputStream os = new FileOutputStream(file);
                    byte[] buffer = new byte[1024];
                    int read = 0;
                    int byteCount = 0;
                    boolean done = false;
                    try {
                        // Copies in 1024-byte chunks until read returns 0 or -1, counting bytes
                        // only for the log line.
                        while ((read = is.read(buffer)) > 0) {
                            byteCount += read;
                            os.write(buffer, 0, read);
                        }
                        done = true;
                    } finally {
                        try {
                            os.close();
                        } finally {
                            // If copying threw, the partial file is deleted after closing so a
                            // truncated file is not left for getBitmap to decode.
                            if (!done) {
                                file.delete();
                            }
                        }
                    }

                    Log.d("DSfile", FileUtils.byteCountToDisplaySize(byteCount, 10));
                }
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every entry in the temp directory, not just .temp files. A missing directory makes
     * listFiles return null, which is skipped.
     */
    public static void clearAllImageFile() {
        String dir = Utils.getTempDirectoryPath();
        File fileList = new File(dir);

        File[] filenames = fileList.listFiles();
        if (filenames != null) {
            for (File tmpf : filenames) {
                tmpf.delete();
            }
        }
    }

}
