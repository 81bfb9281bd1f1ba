/*
 * scheduleUpload queues one run of uploadFinishedFiles on a single daemon thread, so runs never
 * overlap and never keep the process alive. Each run lists GlideLogger's log directory and skips
 * the files still in use. It sends each remaining .log file's non-empty lines as one batch to the
 * transaction stream, deleting the file only after the send returns. A file that fails is kept and
 * the failure time recorded in SharedPrefsManager, so a later run retries it.
 */
package com.ixbeto.glideapp.logger;

import android.text.TextUtils;

import com.ixbeto.glideapp.Utils.SystemInfo;
import com.ixbeto.glideapp.Utils.Utils;
import com.ixbeto.glideapp.managers.SharedPrefsManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import kinesis.KinesisClient;

/**
 * Uploads the finished log files of GlideLogger to the Kinesis stream, one record a line, on its
 * own background thread.
 */
public class GlideLoggerUploadService {

    /**
     * One thread runs the scheduled uploads one after another, so no two runs read or delete the
     * same file at once.
     */
    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "GlideLoggerUpload");
            thread.setDaemon(true);
            return thread;
        }
    });

    // Can be called from any thread, with or without a Looper.
    public static void scheduleUpload(long delayMs) {
        // Calls are not merged: two calls give two runs, and the second finds only what the first
        // left.
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                uploadFinishedFiles();
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    static void uploadFinishedFiles() {
        GlideLogger logger = GlideLogger.getInstance();
        String directory = logger.getLogDirectory();
        // A missing directory name, or a directory that cannot be listed, gives null and the run
        // ends.
        File[] files = TextUtils.isEmpty(directory) ? null : new File(directory).listFiles();
        if (files == null) {
            return;
        }
        // The file being written, and the one the writer goes on with, stay.
        String currentFileKey = logger.getCurrentFileKey();
        String lastFileName = logger.getLastFileName();
        GlideLoggerConsts consts = GlideLoggerConsts.getInstance();
        KinesisClient kinesis = new KinesisClient(consts.getKinesisAccessKey(), consts.getKinesisSecretKey());
        for (File file : files) {
            String name = file.getName();
            // A null current key or last file name matches no file.
            if (!name.endsWith(".log") || name.equals(currentFileKey) || name.equals(lastFileName)) {
                continue;
            }
            try {
                List<String> records = new ArrayList<>();
                // The whole file is read into memory; each non-empty line becomes one record, and
                // an empty file sends an empty list.
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    if (!line.isEmpty()) {
                        records.add(line);
                    }
                }
                kinesis.putRecords(consts.getKinesisTransactionStream(), records);
                // Reached only when putRecords returned without throwing, so a failed send leaves
                // the file in place.
                file.delete();
            } catch (IOException | RuntimeException e) {
                // The file stays for the next upload.
                SharedPrefsManager.getInstance().setLastKinesisFailure(SystemInfo.getCurrentTimeMs());
                // Priority 5 is Log.WARN.
                Utils.log("GlideLoggerUploadService", "uploadFinishedFiles() " + name + ": " + e, 5);
            }
        }
    }
}
