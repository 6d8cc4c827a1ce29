package com.dravolix.netcheck;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/** الرصد الخفيف: مهمة دورية (~30 دقيقة) تضيف عيّنة HealthSampler إلى سجل HealthLog. */
public class HealthJobService extends JobService {

    private static final int JOB_ID = 4711;
    private static final long PERIOD_MS = 30 * 60_000L;

    static void setEnabled(Context c, boolean on) {
        JobScheduler js = c.getSystemService(JobScheduler.class);
        if (!on) { js.cancel(JOB_ID); return; }
        js.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(c, HealthJobService.class))
                .setPeriodic(PERIOD_MS)
                .setPersisted(true)
                .build());
    }

    static boolean isEnabled(Context c) {
        return c.getSystemService(JobScheduler.class).getPendingJob(JOB_ID) != null;
    }

    @Override public boolean onStartJob(JobParameters params) {
        new Thread(() -> {
            HealthLog.append(this, HealthSampler.sample(this));
            jobFinished(params, false);
        }, "health-job").start();
        return true;
    }

    @Override public boolean onStopJob(JobParameters params) { return true; }
}
