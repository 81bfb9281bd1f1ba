/*
 * start() sends an Intent carrying the reason's name to this Service. onStartCommand runs
 * fetchMissingInfo on a new thread and stops that start id when it finishes. fetchMissingInfo
 * walks users, then threads, then messages returned by getIncompleteIds and fetches each from
 * GlideBackend. It then marks each one COMPLETE and saves it back to the database.
 */
package com.ixbeto.glideapp.managers;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.backend.GlideBackend;
import com.ixbeto.glideapp.model.GlideMessage;
import com.ixbeto.glideapp.model.GlideThread;
import com.ixbeto.glideapp.model.GlideUser;

/**
 * Fetches from the server the users, threads and messages that the database holds only in part,
 * and stores them complete.
 */
public class BacklogService extends Service {

    public enum Reason {
        NEED_MISSING_INFO
    }

    public static void start(Reason reason) {
        Intent intent = new Intent(GlideApplication.appContext, BacklogService.class);
        intent.putExtra("reason", reason.name());
        GlideApplication.appContext.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // Service callbacks run on the main thread, so the server calls go to a new thread; each
        // start gets its own thread, so several can run at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchMissingInfo();
                // stopSelf with this start id stops the service only if no later start has
                // arrived, so an earlier thread finishing does not end a later one's work.
                stopSelf(startId);
            }
        }, "BacklogThread").start();
        // If the process is killed the service is not restarted; the rows stay incomplete until
        // the next start.
        return START_NOT_STICKY;
    }

    static void fetchMissingInfo() {
        Diablo1DatabaseHelper db = Diablo1DatabaseHelper.getInstance();
        GlideBackend backend = GlideBackend.getInstance();
        int complete = Diablo1DatabaseHelper.Status.COMPLETE.getValue();
        for (String userId : db.getIncompleteIds("users", "user_id")) {
            GlideUser user = backend.getUser(userId);
            // A null result leaves the row incomplete, so a later run tries it again.
            if (user != null) {
                user.status = complete;
                db.saveUser(user);
            }
        }
        for (String threadId : db.getIncompleteIds("threads", "thread_id")) {
            GlideThread thread = backend.getThread(threadId);
            if (thread != null) {
                thread.status = complete;
                db.saveThread(thread);
            }
        }
        for (String messageId : db.getIncompleteIds("messages", "message_id")) {
            GlideMessage message = backend.getMessage(messageId);
            if (message != null) {
                message.status = complete;
                db.saveMessage(message);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service works only through start().
        return null;
    }
}
