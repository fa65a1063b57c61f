/*
 * Watches the shared media store for image and video changes and, when one fires, queues work on
 * PBService. One JobInfo is built statically with content-URI triggers and reused by scheduleJob,
 * while isScheduled and cancelJob find the job only by its id.
 */
package com.zalvono.DSfile.photobackup;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.zalvono.DSfile.app.App;

import java.util.List;

public class MediaStoreMonitorJobService extends JobService {

    static final Uri MEDIA_URI = Uri.parse("content://media/");
    /**
     * Derived from the class name, so the id stays the same across runs, and scheduling again
     * replaces the pending job rather than adding a second one.
     */
    static final int JOB_ID = MediaStoreMonitorJobService.class.getName().hashCode();
    static final JobInfo JOB_INFO;

    static {
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, new ComponentName(
                App.getContext(), MediaStoreMonitorJobService.class.getName()));
        builder.addTriggerContentUri(new JobInfo.TriggerContentUri(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
        builder.addTriggerContentUri(new JobInfo.TriggerContentUri(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
        // Flag 0 means only notifications for this exact URI trigger the job, not ones on its
        // descendants.
        builder.addTriggerContentUri(new JobInfo.TriggerContentUri(
                MEDIA_URI,
                0));
        // Changes arriving less than 3 seconds apart are batched into one run, but the 10 second
        // maximum below forces a run even if changes keep coming.
        builder.setTriggerContentUpdateDelay(3000);
        builder.setTriggerContentMaxDelay(10000);
        JOB_INFO = builder.build();
    }

    public static void scheduleJob(Context context) {
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        jobScheduler.schedule(JOB_INFO);
    }

    public static boolean isScheduled(Context context) {
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        List<JobInfo> jobList = jobScheduler.getAllPendingJobs();
        if (jobList == null) {
            return false;
        }
        for (int i = 0; i < jobList.size(); i++) {
            JobInfo jobInfo = jobList.get(i);
            if (jobInfo.getId() == JOB_ID) {
                return true;
            }
        }
        return false;
    }

    public static void cancelJob(Context context) {
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        jobScheduler.cancel(JOB_ID);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.e(MediaStoreMonitorJobService.class.getSimpleName(), "onStartJob");
        PBService.enqueueWork(this);
        // Content URI triggers fire only once, so re-arm the job.
        scheduleJob(this);
        // False tells the scheduler the job is already finished, since the real work is handed off
        // to PBService.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
