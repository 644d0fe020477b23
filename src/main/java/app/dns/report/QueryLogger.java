/*
 * Turns DNS query outcomes into a key-value event and sends it through the OneTrack instance held
 * by the tracker field. Callers reach the shared instance through getInstance. reportFailure fills
 * a DnsQueryRecord from an OkHttp call and hands it to log, which drops everything while the
 * static enabled flag is false. Before events can be sent, tracker must be set to a TrackerHolder
 * whose oneTrack is not null.
 */
package app.dns.report;

import app.dns.cache.DnsQueryRecord;
import app.dns.cache.DnsUtils;
import app.dns.network.NetworkMonitor;

import android.text.TextUtils;

import com.xiaomi.httpdns.Constant;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import okhttp3.Call;

/**
 * DNS查询日志记录器
 * 用于记录DNS查询结果并上报到统计服务
 */
public class QueryLogger {
    // 单例实例
    public volatile static QueryLogger instance;
    // 是否启用日志记录
    public static boolean enabled = false;
    // 统计持有者
    public Tracker tracker;

    /**
     * 获取单例实例
     * 
     * @return 查询日志记录器实例
     */
    public static QueryLogger getInstance() {
        // Double-checked locking: the volatile field lets the unsynchronized first read see a
        // fully built instance, and the second check inside the lock stops two threads from
        // creating two loggers.
        if (instance == null) {
            synchronized (QueryLogger.class) {
                if (instance == null) {
                    instance = new QueryLogger();
                }
            }
        }
        return instance;
    }

    /**
     * 记录DNS查询结果
     * 
     * @param queryRecord 查询记录对象
     */
    public void log(DnsQueryRecord queryRecord) {
        // The flag is static, so it switches reporting for every caller at once; a null record is
        // ignored.
        if (!enabled || queryRecord == null) {
            return;
        }
        Map<String, Object> param = new HashMap<>();
        // 添加主机名
        param.put("mi_dns_host", queryRecord.host);
        // 添加IP列表
        param.put("mi_dns_ips", queryRecord.ipList);
        // 添加查询名称
        param.put("mi_dns_name", queryRecord.provider);
        // 添加错误信息
        param.put("mi_dns_error", queryRecord.message);
        // 添加网络类型
        param.put("mi_dns_net_type", queryRecord.netType);
        // 添加ping延迟(固定为0)
        param.put("mi_dns_bd_ping", 0L);
        // 添加状态
        param.put("mi_dns_status", queryRecord.result);
        // 添加错误类型
        param.put("mi_dns_error_type", queryRecord.errorType);
        // 添加子查询名称
        param.put("mi_dns_sub_name", queryRecord.subSource);
        // 添加原始IP列表
        param.put("mi_dns_origin_ips", queryRecord.originIps);
        // 添加状态码
        param.put("mi_dns_code", queryRecord.errorCode);
        // 添加是否重定向标记
        param.put("mi_dns_is_redirect", queryRecord.redirected);
        // 添加时间
        param.put("mi_dns_time", queryRecord.costMs);
        // 如果有额外信息则添加
        if (!TextUtils.isEmpty(queryRecord.extra)) {
            // When there is no extra text, the extra key is left out entirely rather than stored
            // empty.
            param.put("mi_dns_extra", queryRecord.extra);
        }
        // 调试输出
        if (Constant.LOG_DEBUG) {
            DnsUtils.logDebug("Report::" + queryRecord.toString());
        }

        // 如果有统计工具则上报事件
        if (tracker != null) {
            // The cast sits outside the try, so a tracker of another Tracker type throws
            // ClassCastException to the caller of log.
            TrackerHolder holder = (TrackerHolder) tracker;
            try {
                if (holder.oneTrack != null) {
                    holder.oneTrack.track("EVENT_HTTP_MI_DNS", param);
                } else {
                    // Thrown so that a missing OneTrack goes through the same logging path as a
                    // failing track call; the event is dropped.
                    throw new Exception("oneTrack has not init");
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                DnsUtils.logError(Objects.requireNonNull(throwable.getMessage()));
            }
        }
    }

    /**
     * 记录请求信息
     * 
     * @param providerName 查询名称
     * @param subName   子查询名称
     * @param status    状态
     * @param call      OkHttp调用对象
     * @param e         异常对象，可为空
     * @param ips       IP列表
     * @param code      状态码
     * @param redirect  是否重定向
     * @param extra     额外信息
     */
    public void reportFailure(String providerName, String subName, String status, Call call, IOException e, String ips,
                              int code, boolean redirect, String extra) {
        // The record's host comes from the call's request URL. A null call fails here and the
        // report is skipped silently.
        try {
            DnsQueryRecord dnsQueryRecord = new DnsQueryRecord();
            dnsQueryRecord.ipList = ips;
            // Fields not set in this method, such as the cost time and the original IPs, keep
            // whatever a new DnsQueryRecord starts with.
            if (e != null) {
                dnsQueryRecord.message = e.getMessage();
            }
            dnsQueryRecord.host = call.request().url().host();
            dnsQueryRecord.subSource = subName;
            dnsQueryRecord.errorCode = code;
            dnsQueryRecord.result = status;
            dnsQueryRecord.redirected = redirect;
            // The network name is read when the report is built, not when the request started.
            dnsQueryRecord.netType = NetworkMonitor.Holder.INSTANCE.networkName;
            dnsQueryRecord.provider = providerName;
            dnsQueryRecord.extra = extra;
            log(dnsQueryRecord);
        } catch (Exception exception) {
            // 忽略上报过程中的异常
            exception.printStackTrace();
        }
    }
}
