/*
 * Runs domain lookups one batch at a time. enqueueDomain puts the first domain into queryQueue,
 * sets queryPending and posts an empty message to the main-looper handler. Domains that arrive
 * while a batch runs go into waitQueue instead. handleMessage works out which domains need
 * fetching. If none do, it copies valid domainCache records into the CacheDns cache and calls
 * processNextQuery right away. Otherwise it hands the batch to the executor, and queryDomains
 * calls processNextQuery when done. processNextQuery either promotes waitQueue into a new batch
 * and posts again, or clears queryPending.
 */
package app.dns;

import app.dns.net.DnsSource;
import app.dns.network.NetworkMonitor;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import app.cache.DnsCacheManager;
import app.dns.cache.DnsCache;
import app.dns.cache.DnsUtils;
import app.dns.cache.HostRecord;

import com.xiaomi.httpdns.Constant;
import com.xiaomi.httpdns.api.DnsProvider;
import com.xiaomi.httpdns.core.dns.AsyncLocalDns;
import com.xiaomi.httpdns.core.dns.XiaoMiDns;

import app.dns.thread.ThreadPools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;

/**
 * <code>DnsQueryScheduler</code> 保证查询操作按序进行，避免多线程冲突查询。
 */
public class DnsQueryScheduler {
    public final List<DnsProvider> providers = new ArrayList<>(8);
    /**
     * Stays true from the moment a batch is posted until processNextQuery finds waitQueue empty.
     * It is read and written only inside the two synchronized methods, so a caller can't start a
     * second batch while one is in flight.
     */
    public boolean queryPending;

    // 使用线程安全的队列来管理域名查询任务
    public final ConcurrentLinkedQueue<String> queryQueue = new ConcurrentLinkedQueue<>();
    /**
     * Collects domains enqueued while a batch is running; processNextQuery moves all of them into
     * queryQueue at once, so they become the next batch together.
     */
    public final ConcurrentLinkedQueue<String> waitQueue = new ConcurrentLinkedQueue<>();
    /**
     * Runs queryDomains so the lookups happen off the main looper that handleMessage runs on.
     */
    public final ExecutorService executor = ThreadPools.createAsyncLoadExecutor();
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        /**
         * 优先用MiDns批量查询，否则用LocalDns逐个查询，完成后处理下一批
         */
        private void queryDomains(List<String> domainBatch) {
            // The && short-circuits, so preload is only attempted when the miDns switch is on. A
            // false result from preload falls through to the per-domain LocalDns path. For
            // example, batch [a, b] with the switch on and preload returning false leads to two
            // AsyncLocalDns queries.
            XiaoMiDns miDns = new XiaoMiDns();
            // 判断当前查询模式是MiDns还是LocalDns
            if (DnsCache.switches.miDnsEnabled && miDns.preload(domainBatch, NetworkMonitor.Holder.INSTANCE.getNetworkType())) {
                DnsUtils.logDebug("用MiDns查询&缓存");
                DnsCacheManager cacheManager = DnsCacheManager.InstanceHolder.INSTANCE;
                if (cacheManager.domainCache.size() != 0) {
                    // 全部MiDns缓存放入CacheDns缓存
                    for (Map.Entry<String, HostRecord> miDnsEntry : cacheManager.domainCache.entrySet()) {
                        String miDnsDomain = miDnsEntry.getKey();
                        HostRecord miDnsHostRecord = miDnsEntry.getValue();
                        // Copies every domainCache entry into CacheDns with source CACHE, not only
                        // the domains in this batch.
                        cacheManager.putCache(miDnsDomain, DnsSource.CACHE, miDnsHostRecord);
                    }
                }
            } else {
                DnsUtils.logDebug("用LocalDns查询&缓存");
                // 使用LocalDns，逐个查询域名
                for (String domain : domainBatch) {
                    new AsyncLocalDns().query(domain, NetworkMonitor.Holder.INSTANCE.getNetworkType());
                }
            }
            // 查询完成后处理下一个查询
            processNextQuery();
        }

        @Override
        public void handleMessage(Message msg) {
            // needUpdate merges two sources without duplicates: hosts whose record is no longer
            // valid, and queued domains absent from domainCache. For example, domainCache {a:
            // expired, b: valid} with queryQueue [b, c] gives [a, c].
            super.handleMessage(msg);
            DnsUtils.logDebug("#########################触发 需要异步查询：");
            // 收集MiDns缓存中已失效的域名和查询队列中尚未缓存的域名
            DnsCacheManager cacheManager = DnsCacheManager.InstanceHolder.INSTANCE;
            List<String> needUpdate = new ArrayList<>();
            for (Map.Entry<String, HostRecord> entry : cacheManager.domainCache.entrySet()) {
                HostRecord hostRecord = entry.getValue();
                if (!hostRecord.isValid()) {
                    needUpdate.add(hostRecord.host);
                }
            }
            for (String waitUpdate : queryQueue) {
                if (!DnsCacheManager.InstanceHolder.INSTANCE.domainCache.containsKey(waitUpdate) && !needUpdate.contains(waitUpdate)) {
                    needUpdate.add(waitUpdate);
                }
            }

            // Nothing to fetch, but queued domains may sit in domainCache without a CacheDns
            // entry, so valid ones are copied across before moving on.
            if (needUpdate.size() == 0) {
                DnsUtils.logDebug("无需更新缓存");
                DnsCacheManager manager = DnsCacheManager.InstanceHolder.INSTANCE;
                ConcurrentLinkedQueue<String> domains = queryQueue;
                if (domains != null && domains.size() != 0) {
                    // 恢复MiDns缓存到CacheDNS缓存中。
                    for (String domain : domains) {
                        // 只有是明确CacheDns 没有缓存
                        if (manager.getCache(domain) == null) {
                            HostRecord hostRecord = manager.domainCache.get(domain);
                            // Invalid records are not copied, so an expired domainCache entry
                            // never reaches CacheDns from here.
                            if (hostRecord != null && hostRecord.isValid()) {
                                DnsUtils.logDebug("##同步有效的" + domain + "域名MiDnsCache 到 CacheDns缓存中");
                                manager.putCache(domain, DnsSource.CACHE, hostRecord);
                            }
                        }
                    }
                }
                // 处理下一个查询任务
                processNextQuery();
            } else {

                DnsUtils.logDebug("#########################" + "需要异步查询 【执行查询】");

                // The copy fixes the batch captured by the lambda. processNextQuery is not called
                // on this branch, so queryPending stays true until queryDomains finishes.
                final List<String> domainBatch = new ArrayList<>(needUpdate); // 复制查询列表，执行异步查询

                // 调试日志
                if (Constant.DEBUG) {
                    DnsUtils.logDebug("需要更新的缓存域名：");
                    for (int i = 0; i < domainBatch.size(); i++) {
                        DnsUtils.logDebug("   " + domainBatch.get(i));
                    }
                }
                // 执行异步查询任务
                executor.execute(() -> queryDomains(domainBatch));
            }

        }
    };

    /**
     * Holder idiom: INSTANCE is created when SingletonHolder is first initialised by the class
     * loader.
     */
    public static final class SingletonHolder {
        public static final DnsQueryScheduler INSTANCE = new DnsQueryScheduler();
    }

    public static DnsQueryScheduler getInstance() {
        return DnsQueryScheduler.SingletonHolder.INSTANCE;
    }


    /**
     * 添加域名到查询队列，保证每个域名的查询按序进行，避免冲突
     */
    public synchronized void enqueueDomain(String domain) {
        // Null or empty domains are dropped without queuing anything.
        if (TextUtils.isEmpty(domain)) {
            return;
        }
        // Duplicates are rejected across both queues. A domain already present in domainCache is
        // still accepted.
        if (waitQueue.contains(domain) || queryQueue.contains(domain)) {
            return; // 避免重复查询
        }
        // Only the first domain of an idle period starts a batch; every later one waits in
        // waitQueue until the batch completes.
        if (!queryPending) {
            // 立即开始查询
            DnsUtils.logDebug("查询队列：加入 " + domain);
            queryQueue.add(domain);
            queryPending = true;
            // queryPending is set before posting, so any concurrent enqueueDomain call routes to
            // waitQueue even before the message is handled.
            handler.sendMessage(handler.obtainMessage());
        } else {
            DnsUtils.logDebug("等待队列：加入 " + domain);
            waitQueue.add(domain);
        }
    }

    /**
     * 处理队列中的下一个域名查询任务
     */
    public final synchronized void processNextQuery() {
        DnsUtils.logDebug("检测是否还有待查询的域名：");
        // Clearing first keeps the finished batch from being collected again. Because
        // enqueueDomain is synchronized on the same instance, no domain can be added between
        // addAll and clear and be lost.
        queryQueue.clear();
        if (waitQueue.size() > 0) {
            queryPending = true;
            queryQueue.addAll(waitQueue);
            waitQueue.clear();
            DnsUtils.logDebug("有待查询的域名");
            handler.sendMessage(handler.obtainMessage());
        } else {
            DnsUtils.logDebug("无待查询的域名");
            queryPending = false;
        }
    }

}
