/*
 * Runs a single system ping and parses its text output into a PingResult holding the host name,
 * address, raw output and whether a reply came back.
 */
package com.xiaomi.appuniverse.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class NetworkUtils {

    private static final String TAG = "NetworkUtils";


    /**
     * 执行一次 ping，从输出中解析域名、ip 以及是否收到回包。
     *
     * @param netAddress ip or domain
     * @return PingResult
     */
    public static PingResult ping(String netAddress) {
        PingResult pingResult = new PingResult();
        Process p = null;
        BufferedReader reader = null;
        try {
            StringBuilder sb = new StringBuilder();
            // Blocks while the command's output is read; the address is concatenated into the
            // command line as given.
            p = Runtime.getRuntime().exec("ping -c 1 " + netAddress);
            reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            // Lines are joined with no separator, so the indexes below refer to the concatenated
            // text.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            String content = sb.toString();
            if (!TextUtils.isEmpty(content)) {
                pingResult.resultString = content;
                int startIndex = content.indexOf("(");
                int endIndex = content.indexOf(")");

                // Finds the reply count between "transmitted," and "received,"; if "transmitted,"
                // is missing, indexOf gives -1 and time_start becomes 11.
                int time_start = content.indexOf("transmitted,") + "transmitted,".length();
                int time_end = content.indexOf("received,");

                pingResult.cName = getParam(content, 4, startIndex);
                pingResult.ip = getParam(content, startIndex + 1, endIndex);

                if (!TextUtils.isEmpty(pingResult.cName) && !TextUtils.isEmpty(pingResult.ip)) {
                    // For "1 packets transmitted, 1 received," the text between the markers trims
                    // to "1", so isSuccess is true; a non-numeric value throws, the catch logs it,
                    // and isSuccess stays false.
                    pingResult.isSuccess = Integer.valueOf(getParam(content, time_start, time_end)) == 1;
                    if (!pingResult.isSuccess) {
                        if (MarketUtils.DEBUG) {
                            Log.e(TAG, "ping failed: " + content);
                        }
                    }
                }
            } else if (MarketUtils.DEBUG) {
                Log.e(TAG, "ping failed: " + content);
            }
        } catch (Exception e) {
            Log.e(TAG, "ping failed: " + e.toString());
        } finally {
            // The process is destroyed and the reader closed whether parsing succeeded or not.
            if (p != null) {
                p.destroy();
            }
            IOUtils.closeQuietly(reader);
        }
        return pingResult;
    }

    private static String getParam(String content, int start, int end) {
        // Returns an empty string when the range is empty or inverted. For example, with no "("
        // startIndex is -1, cName is empty, and success is never evaluated.
        return start < end ? content.substring(start, end).trim() : "";
    }

    public static class PingResult {
        public boolean isSuccess = false;  // 是否正常返回
        public String resultString; // 所有返回的结果
        public String ip; // 域名对应的ip地址
        public String cName; // 域名
    }
}
