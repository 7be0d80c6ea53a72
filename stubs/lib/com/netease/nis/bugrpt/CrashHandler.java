// Stand-in for NetEase's crash-report service: keeps an uncaught exception's stack trace in the app's files dir, then lets the crash go on.
package com.netease.nis.bugrpt;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final File dir;
    private final Thread.UncaughtExceptionHandler next;

    private CrashHandler(File dir, Thread.UncaughtExceptionHandler next) {
        this.dir = dir;
        this.next = next;
    }

    public static void init(Context context) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current instanceof CrashHandler) {
            current = ((CrashHandler) current).next;
        }
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(context.getFilesDir(), current));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        // The trace only goes to a local file and nothing is sent, unlike the service, which
        // reports crashes to its servers.
        try (PrintWriter writer = new PrintWriter(new FileWriter(new File(dir, "crash-" + System.currentTimeMillis() + ".txt")))) {
            e.printStackTrace(writer);
        } catch (IOException ignored) {
        }
        if (next != null) {
            next.uncaughtException(thread, e);
        }
    }
}
