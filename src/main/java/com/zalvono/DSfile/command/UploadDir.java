/*
 * Recreates a local directory tree on the server one level at a time. exec makes the target
 * directory, queues an UploadDir for each subdirectory and a Put for each file on
 * BackgroundTaskService, then starts that service. Deeper levels are handled as later queued
 * commands rather than by recursion here.
 */
package com.zalvono.DSfile.command;

import com.zalvono.DSfile.AbsConnectionManager;
import com.zalvono.DSfile.BackgroundTaskService;
import com.zalvono.DSfile.CacheManager;
import com.zalvono.DSfile.WebIOException;
import com.zalvono.lib.util.Utilities;
import com.zalvono.sylibx.synofile.SynoFile;

import java.io.IOException;
import java.net.HttpURLConnection;

public class UploadDir extends TransferCommand {
    private String mNewDirName;

    public UploadDir(String src, String dst, String newDirName) {
        // Content length is 0 because this command moves no file bytes itself.
        super(Command.CommandName.UPLOAD_DIR, src, dst, 0);

        mNewDirName = newDirName;
    }

    @Override
    public void stopTransferring() {
    }

    @Override
    public void exec(AbsConnectionManager conn) throws IOException {
        try {
            String dst = getDst();

            if (dst == null) {
                throw new IOException("Destination is invalid");
            }

            conn.makeDir(Utilities.getDirPath(dst), mNewDirName);
            // Drops the cached listing for the destination so the new directory shows up on the
            // next read.
            CacheManager.getInstance().removeCache(dst);

            String newDir = Utilities.convertDirPath(dst + mNewDirName);
            SynoFile currFile = new SynoFile(getSrc());

            for (SynoFile targetFile : currFile.listFiles()) {
                if (targetFile.isDirectory()) {
                    // Each child directory becomes its own UploadDir, aimed at the new directory
                    // and named after the local child.
                    UploadDir dir = new UploadDir(targetFile.getAbsolutePath(), newDir, targetFile.getName());
                    BackgroundTaskService.getInstance().addCommand(dir);
                } else if (targetFile.isFile()) {
                    Put put = new Put(targetFile.getAbsolutePath(), newDir, targetFile.getName(), targetFile.length());
                    BackgroundTaskService.getInstance().addCommand(put);
                }
            }

            mFinished = true;
            setResponseCode(HttpURLConnection.HTTP_OK);
            BackgroundTaskService.getInstance().exec();
        } catch (WebIOException e) {
            // Server errors keep their own status code, and any other failure is reported as 500;
            // finally marks the command finished in every case.
            setResponseCode(e.getStatusCode());
        } catch (Exception e) {
            setResponseCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
            e.printStackTrace();
        } finally {
            mFinished = true;
        }
    }

    @Override
    public boolean isModifyContainer() {
        return true;
    }

    public String getUploadDirName() { return mNewDirName; }
}
