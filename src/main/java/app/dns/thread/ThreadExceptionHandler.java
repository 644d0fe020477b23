/*
 * Handles uncaught exceptions on the threads ThreadPools creates. It logs the thread name and
 * message, then builds a text of the thread's name, id and stack frames. When reporting is
 * enabled, it sends that text through QueryLogger as a ThreadException record.
 */
package app.dns.thread;

import app.dns.cache.DnsQueryRecord;
import app.dns.cache.DnsUtils;
import app.dns.network.NetworkMonitor;
import app.dns.report.QueryLogger;

import android.text.TextUtils;

/**
 * 线程异常处理器
 * 用于捕获和处理线程中的未捕获异常
 */
public class ThreadExceptionHandler implements Thread.UncaughtExceptionHandler {
    /**
     * 处理未捕获异常
     * 
     * @param t 发生异常的线程
     * @param e 异常对象
     */
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Everything runs inside a catch of Throwable, so a failure while reporting is printed and
        // never escapes the handler.
        try {
            // 记录错误日志
            DnsUtils.logError("Catch an uncaught exception, " + t.getName() + ", error message: " + e.getMessage());
            // 格式化异常信息
            StringBuilder logContent = new StringBuilder();
            // The text starts like "name : httpDnsDb3-57", followed by one stack frame per line;
            // the exception message itself is not included.
            logContent.append("name : ").append(t.getName()).append("-").append(t.getId());
            logContent.append("\nmsg : ");
            StackTraceElement[] stackElements = e.getStackTrace();
            if (stackElements != null) {
                for (StackTraceElement item : stackElements) {
                    logContent.append(item.toString()).append("\n");
                }
            }
            // 报告异常
            QueryLogger logger = QueryLogger.getInstance();
            String content = logContent.toString();
            if (!TextUtils.isEmpty(content) && QueryLogger.enabled) {
                DnsQueryRecord record = new DnsQueryRecord();
                record.provider = "ThreadException";
                record.netType = NetworkMonitor.Holder.INSTANCE.networkName;
                record.message = content;
                logger.log(record);
            }
            // 打印堆栈跟踪
            e.printStackTrace();
        } catch (Throwable ignored) {
            // 忽略处理过程中的异常
            ignored.printStackTrace();
        }
    }
}
