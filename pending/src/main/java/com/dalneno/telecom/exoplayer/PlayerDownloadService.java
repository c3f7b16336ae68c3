/*
 * Service subclass that supplies its superclass with the download manager shared through
 * DownloadManagerHolder, and a scheduler only on platform levels of 21 and above. It also builds
 * notifications on the "download_channel" channel: one from the whole array of task states, and
 * one per task when a single task reports state 2 or 4.
 */
package com.dalneno.telecom.exoplayer;

import android.app.Notification;

import com.google.android.exoplayer2.m.af;
import com.google.android.exoplayer2.m.q;
import com.google.android.exoplayer2.scheduler.PlatformScheduler;

public class PlayerDownloadService extends com.google.android.exoplayer2.h.e_2 {

    @Override
    protected com.google.android.exoplayer2.scheduler.c_2 c() {
        return createScheduler();
    }

    public PlayerDownloadService() {
        // The channel id passed here must match the "download_channel" string used by every
        // notification builder below.
        super(1,
                1000L,
                "download_channel",
                R.string.exo_download_notification_channel_name
        );
    }

    @Override
    protected com.google.android.exoplayer2.h.d_2 a() {
        // Uses the holder's singleton, so the service and the rest of the app drive the same
        // manager.
        return DownloadManagerHolder.getInstance().getDownloadManager();
    }


    protected PlatformScheduler createScheduler() {
        // Returns null when af.a is below 21, so on those levels no scheduler is supplied.
        return af.a >= 21 ? new PlatformScheduler(this, 1) : null;
    }

    @Override
    protected Notification a(com.google.android.exoplayer2.h.d_2.c_2[] taskStates) {
        return com.google.android.exoplayer2.ui.b_2.a(this, R.drawable.exo_controls_play, "download_channel", null, null, taskStates);
    }

    @Override
    protected void a(com.google.android.exoplayer2.h.d_2.c_2 taskState) {
        // Tasks whose b.d flag is set produce no notification at all.
        if (taskState.b.d) {
            return;
        }
        Notification notification = null;
        int state = taskState.c;
        if (state == 2) {
            notification = com.google.android.exoplayer2.ui.b_2.a(this,
                    R.drawable.exo_controls_play,
                    "download_channel",
                    null,
                    af.a(taskState.b.e));
        } else if (taskState.c == 4) {
            notification = com.google.android.exoplayer2.ui.b_2.b(this,
                    R.drawable.exo_controls_play,
                    "download_channel",
                    null,
                    af.a(taskState.b.e));
        }
        // The id is the task's a field plus 2, so task 0 posts under id 2. A state other than 2 or
        // 4 leaves notification null, and that null is still passed on.
        q.a(
                this,
                taskState.a + 2,
                notification);
    }

}
