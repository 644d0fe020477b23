/*
 * Persists formatted log lines to a pair of rotating files in a directory given by a callback, and
 * can print both files to a writer. save and dump act only when Log.context and localLogCallBack
 * are both set; otherwise the call is dropped silently. Each call queues its work on a
 * single-worker executor, so formatting, file selection, rotation and writing by the shared
 * LogFileOperator all happen on one thread, in submission order. LogFileOperator keeps the open
 * stream, the channel and the current/other file pair between calls, and switches to the other
 * file once the current one grows past 5 MB.
 */
package com.xiaomi.appuniverse.util;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Process;
import android.os.Trace;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class LogPersistManager {

    private static final String TAG = "LogPersistManager";
    private static final String LOG_PATH = "/persist_log";
    private static final String LOG_SURFIX = ".log";
    /**
     * 线程池中worker线程的空闲超时时间
     */
    private static final int THREAD_TIMEOUT = 60; // 60s

    /**
     * 日志文件大小上限为 5m 。
     */
    private static final long LOG_FILE_MAX_SIZE = 5 * 1024 * 1024; // 5m

    /**
     * One core thread, one maximum thread and an unbounded queue, so tasks never run in parallel;
     * the unsynchronized LogFileOperator relies on this. Keep-alive only retires threads beyond
     * the core size, so it does not time out the single worker.
     */
    private static final Executor EXECUTOR_LOG_PERSIST =
            new ThreadPoolExecutor(1, 1, THREAD_TIMEOUT, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(),
                    new LogPersistThreadFactory(),
                    new ThreadPoolExecutor.CallerRunsPolicy());

    /**
     * Read once at class load and written into every line.
     */
    private static int pid = android.os.Process.myPid();
    /**
     * Single shared instance whose fields are only touched from tasks running on the executor.
     */
    private static LogFileOperator logFileOperator = new LogFileOperator();


    /**
     * Supplies the log directory and must be assigned before save or dump do anything; it is
     * queried again whenever the file pair is re-selected.
     */
    public static LocalLogCallBack localLogCallBack;

    private static boolean checkPermission(final String permName,
                                           final String pkgName) {
        if (android.text.TextUtils.isEmpty(permName) || android.text.TextUtils.isEmpty(pkgName)) {
            return false;
        } else {
            return Log.context.getPackageManager().checkPermission(permName, pkgName) ==
                    PackageManager.PERMISSION_GRANTED;
        }
    }

    public interface LocalLogCallBack{
        String getExternalLogStorageDir();
    }

    /**
     * Exceptions from close are swallowed, so cleanup in finally blocks cannot hide the outcome of
     * the main work; streams, readers and channels use this overload.
     */
    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Used for the FileLock, which is AutoCloseable but not Closeable.
     */
    private static void closeQuietly(AutoCloseable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Returns at once; the files are printed to pw later on the worker thread, after any save
     * queued earlier, so pw must stay usable until that task runs.
     */
    public static void dump(final PrintWriter pw) {
        if(Log.context != null && localLogCallBack != null) {
            EXECUTOR_LOG_PERSIST.execute(() ->  logFileOperator.dump(pw));
        }
    }

    /**
     * Builds one line from time, pid, thread id, level letter, tag and message, followed by the
     * throwable's text and stack trace. For example, level 2, tag "Net" and msg "ok" give "<MM-dd
     * HH:mm:ss.SSS> <pid> <tid> I Net ok".
     */
    private static String getLogString(String tag, String msg, Throwable tr, int level, long time) {
        StringBuilder sb = new StringBuilder();
        sb.append(getTimeString(time, "MM-dd HH:mm:ss.SSS")).append(" ");
        // The thread id comes from whichever thread runs this method; when called from save, that
        // is the persist worker.
        sb.append(pid).append(" ").append(Thread.currentThread().getId()).append(" ");
        // Levels 0 to 4 map to E, W, I, D and V; any other value adds no letter, which leaves two
        // spaces between the thread id and the tag.
        switch (level) {
            case 0:
                sb.append("E");
                break;
            case 1:
                sb.append("W");
                break;
            case 2:
                sb.append("I");
                break;
            case 3:
                sb.append("D");
                break;
            case 4:
                sb.append("V");
                break;
            default:
                break;
        }
        sb.append(" ");
        sb.append(tag).append(" ").append(msg);
        if (tr != null) {
            sb.append(" \n").append(tr.toString());
            StringWriter traceString = new StringWriter();
            PrintWriter writer = new PrintWriter(traceString);
            tr.printStackTrace(writer);
            sb.append(traceString.toString());
        }
        return sb.toString();
    }

    @SuppressLint("SimpleDateFormat")
    private static String getTimeString(final long time, final String format) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            return sdf.format(new Date(time));
        } catch (final Exception e) {
            e.printStackTrace();
            return "--";
        }
    }

    public static void save(final String tag, final String msg, final Throwable tr, final int level) {
        if(Log.context == null || localLogCallBack == null) return;
        // The time is taken on the calling thread, so it reflects when save was called, not when
        // the queued task writes the line.
        final long time = System.currentTimeMillis();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // Separate trace sections let system traces tell formatting cost apart from file
                // I/O cost.
                Trace.beginSection("getLogString");
                String line = getLogString(tag, msg, tr, level, time);
                Trace.endSection();
                Trace.beginSection("save log");
                logFileOperator.save(line);
                Trace.endSection();
            }
        };

        EXECUTOR_LOG_PERSIST.execute(r);
    }

    private static class LogFileOperator {

        /**
         * Number of prepareFile calls between full checks of file existence and size.
         */
        private static final int CHECK_INTERVAL = 100;

        /**
         * The stream and its channel stay open across saves; the channel is used only for locking,
         * while the text is written through a separate FileWriter.
         */
        private FileOutputStream currFileOutputStream;
        private FileChannel currChannel;

        /**
         * currLogFile receives appends, and anotherLogFile holds older lines until rotation
         * deletes and reuses it.
         */
        private File currLogFile;
        private File anotherLogFile;
        private int fileSizeCheckCounter = 0;

        /**
         * 打印持久化log外部文件内容
         */
        private void dump(final PrintWriter pw) {
            // Going through prepareFile resolves the file pair, but the call also counts toward
            // the check interval and may rotate or open files.
            if (!prepareFile()) {
                return;
            }

            pw.println();
            pw.println("Persisted Log");

            // The other file is printed before the current one, so older lines come first.
            dumpLogFile(pw, anotherLogFile);
            pw.println();
            dumpLogFile(pw, currLogFile);
        }

        private static void dumpLogFile(final PrintWriter pw, File logFile) {
            BufferedReader reader = null;

            // A missing file prints nothing, not even its header line.
            if (!logFile.exists())
                return;

            try {
                pw.println("Printing file " + logFile.getPath());
                reader = new BufferedReader(new FileReader(logFile));
                String line;
                while ((line = reader.readLine()) != null) {
                    pw.println(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeQuietly(reader);
            }

        }

        /**
         * Builds <dir>/persist_log<index>.log, so index "1" gives persist_log1.log. The directory
         * is created if missing, and null is returned when there is no callback.
         */
        private File getLogFile(final String index) {
            if(localLogCallBack == null) return null;
            File extLoggerFile = new File(localLogCallBack.getExternalLogStorageDir());
            if(!extLoggerFile.exists()) {
                extLoggerFile.mkdirs();
            }
            return new File(extLoggerFile.getPath() + LOG_PATH + index + LOG_SURFIX);
        }

        /**
         * Returns true when currLogFile and currChannel are ready for writing. After a reset,
         * calls 1 to 99 return true at once, and the 100th resets the counter and re-checks, so
         * the file can pass the size limit by up to 99 lines. A null currLogFile always forces the
         * full path.
         */
        private boolean prepareFile() {
            fileSizeCheckCounter++;
            if (currLogFile != null && fileSizeCheckCounter < CHECK_INTERVAL) {
                return true;
            } else {
                fileSizeCheckCounter = 0;
            }

            if (currLogFile == null) {
                final File file1 = getLogFile("1");
                final File file2 = getLogFile("2");
                if (file1 == null || file2 == null) {
                    return false;
                }
                // Missing files count as time 0, so writing resumes in the newer file; if neither
                // file exists, both values are 0 and file1 wins the tie.
                final long lastModified1 = file1.exists() ? file1.lastModified() : 0;
                final long lastModified2 = file2.exists() ? file2.lastModified() : 0;

                if (lastModified1 >= lastModified2) {
                    currLogFile = file1;
                    anotherLogFile = file2;
                } else {
                    currLogFile = file2;
                    anotherLogFile = file1;
                }
            }

            // Past 5 MB, the open handles are closed, the other file's older content is deleted
            // and the two files swap roles, so at most two files exist and writing moves to a
            // fresh file.
            if (currLogFile.exists() && currLogFile.length() > LOG_FILE_MAX_SIZE) {
                if (currChannel != null) {
                    closeQuietly(currChannel);
                    currChannel = null;
                    closeQuietly(currFileOutputStream);
                    currFileOutputStream = null;
                }

                anotherLogFile.delete();

                final File temp = currLogFile;
                currLogFile = anotherLogFile;
                anotherLogFile = temp;
            }

            // The file is opened in append mode so a resumed file keeps its content; an open
            // failure returns false and the caller skips its work.
            if (currChannel == null) {
                try {
                    if (!currLogFile.exists()) {
                        currLogFile.createNewFile();
                    }
                    currFileOutputStream = new FileOutputStream(currLogFile, true);
                    currChannel = currFileOutputStream.getChannel();
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            return true;
        }

        /**
         * 操作持久化 log 外部文件，将当前的 log 写入文件
         */
        private void save(final String logLine) {
            FileLock fileLock = null;
            PrintWriter writer = null;
            try {
                if (!prepareFile()) {
                    return;
                }

                // lock blocks until this JVM holds an exclusive lock on the whole current file;
                // the finally block closes the writer before releasing the lock, so the line is
                // flushed while the lock is still held.
                fileLock = currChannel.lock();
                // Auto-flush is on, so println pushes the line to the file right away.
                writer = new PrintWriter(new FileWriter(currLogFile, true), true);
                writer.println(logLine);
            } catch (Exception e) {
                e.printStackTrace();
                closeQuietly(currChannel);
                closeQuietly(currFileOutputStream);
                currLogFile = null;
                anotherLogFile = null;
                currChannel = null;
                currFileOutputStream = null;
            } finally {
                closeQuietly(writer);
                closeQuietly(fileLock);
            }
        }

    }

    private static class LogPersistThreadFactory implements ThreadFactory {

        /**
         * Numbering starts at 1, so the first thread is named P-LogPersist-1.
         */
        private final AtomicInteger mThreadNumber = new AtomicInteger(1);
        private ThreadGroup mGroup;

        LogPersistThreadFactory() {
            SecurityManager s = System.getSecurityManager();
            // Uses the security manager's thread group when one is installed, and otherwise the
            // group of the thread creating the factory.
            mGroup = (s != null) ? s.getThreadGroup() :
                    Thread.currentThread().getThreadGroup();
        }


        @Override
        public Thread newThread(Runnable r) {
            final String name = "P-LogPersist-" + mThreadNumber.getAndIncrement();
            // The wrapper lowers priority from inside the new thread, because
            // Process.setThreadPriority(int) applies to the calling thread, and does so before the
            // task runs.
            Thread thread = new Thread(mGroup, () -> {
                if (Process.getThreadPriority(Process.THREAD_PRIORITY_DEFAULT)
                        != Process.THREAD_PRIORITY_BACKGROUND) {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                }
                r.run();
            }, name, 0);
            // Threads are forced to be non-daemon.
            if (thread.isDaemon()) {
                thread.setDaemon(false);
            }
            return thread;
        }
    }
}
