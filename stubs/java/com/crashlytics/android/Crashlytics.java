// Stand-in for Crashlytics' com.crashlytics.android.Crashlytics. There is no crash service: it
// only records the log lines and exceptions it is given.
package com.crashlytics.android;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Crashlytics {

    public static final List<LogLine> logLines = new CopyOnWriteArrayList<>();
    public static final List<Throwable> exceptions = new CopyOnWriteArrayList<>();

    public static void log(int priority, String tag, String msg) {
        logLines.add(new LogLine(priority, tag, msg));
    }

    public static void logException(Throwable throwable) {
        exceptions.add(throwable);
    }

    public static class LogLine {
        public final int priority;
        public final String tag;
        public final String msg;

        LogLine(int priority, String tag, String msg) {
            this.priority = priority;
            this.tag = tag;
            this.msg = msg;
        }
    }
}
