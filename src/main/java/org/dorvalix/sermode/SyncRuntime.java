/*
 * Keeps background sync jobs and manual syncs from overlapping and stops background work while the
 * app is in front. The slot methods synchronize on the class, while foreground is read without
 * locking. schedule queues the single persisted job; reusing JOB_ID means a new schedule replaces
 * any pending one.
 */
package org.dorvalix.sermode;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import org.json.JSONObject;

final class SyncRuntime {
    static final int JOB_ID = 742;
    // Set by resumed() and read from worker threads.
    static volatile boolean foreground = false;
    private static SyncJobService worker;
    /**
     * Set between beginManual and endManual; callers must pair them or background jobs stay
     * refused.
     */
    private static boolean manual = false;

    static synchronized boolean beginManual() {
        if (worker != null || manual) return false;
        manual = true;
        return true;
    }

    static synchronized void endManual() {
        manual = false;
    }

    static synchronized boolean beginJob(SyncJobService service) {
        if (foreground || manual || worker != null) return false;
        worker = service;
        return true;
    }

    static synchronized void endJob(SyncJobService service) {
        // Clears only the slot held by this service, so a late end from an older instance leaves a
        // newer holder in place.
        if (worker == service) worker = null;
    }

    static void resumed(Context context) {
        foreground = true;
        SyncJobService current;
        synchronized (SyncRuntime.class) { current = worker; }
        // abort is called outside the lock; the job is then cancelled so it does not run while the
        // app is in front.
        if (current != null) current.abort();
        ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(JOB_ID);
    }

    static void schedule(Context context) { schedule(context, 0); }

    static void schedule(Context context, long notBeforeMs) {
        try {
            JSONObject profile = new CloudCredentials(context).profile();
            // Only profiles with role user and mustChange explicitly false get a job; any profile
            // error skips scheduling without a report.
            if (!"user".equals(profile.optString("role")) || profile.optBoolean("mustChange", true)) return;
        } catch (Exception error) {
            return;
        }
        // The delay is clamped between 1.5 s and 24 h; notBeforeMs 0 gives a negative gap and so
        // the 1,500 ms minimum.
        long delay = Math.max(1_500, Math.min(86_400_000, notBeforeMs - System.currentTimeMillis()));
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, SyncJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setMinimumLatency(delay)
                .setPersisted(true).build();
        if (((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE))
                .schedule(job) != JobScheduler.RESULT_SUCCESS) {
            throw new IllegalStateException("종료 동기화를 예약하지 못했습니다.");
        }
    }
}
