// Stand-in for com.arasthel:asyncjob-library (AsyncJob), which no registry here serves: only the
// part the app calls, running a job on the main thread.
package com.arasthel.asyncjob;

import android.os.Handler;
import android.os.Looper;

public class AsyncJob {

    public interface OnMainThreadJob {
        void doInUIThread();
    }

    /**
     * Posts the job to the main thread's looper, so it runs there after the current message, from
     * whatever thread this is called.
     */
    public static void doOnMainThread(final OnMainThreadJob job) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                job.doInUIThread();
            }
        });
    }
}
