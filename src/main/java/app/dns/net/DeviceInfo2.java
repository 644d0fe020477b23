/*
 * Computes hex digests of the calling app's signing certificates and caches them by digest
 * algorithm name. getSha1Signature asks getSignature for the SHA1 entry. getSignature reads the
 * signatures from PackageManager once and turns each into a colon-separated hex string through
 * toDigestString. It then stores the list and returns its first element, or an empty string when
 * nothing is available.
 */
package app.dns.net;

import app.dns.cache.DnsUtils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceInfo2 {
    // 缓存的签名信息
    public static final ConcurrentHashMap<String, ArrayList<String>> signatureCache = new ConcurrentHashMap<>();

    /**
     * 获取应用的SHA1签名
     *
     * @param context 应用上下文
     * @return SHA1签名字符串
     */
    public static String getSha1Signature(Context context) {
        return getSignature(context, "SHA1");
    }

    private static String getSignature(Context context, String type) {
        ArrayList<String> signatureList = null;
        if (context != null) {
            String packageName = context.getPackageName();
            if (packageName != null) {
                // The cache key is the algorithm name alone, not the package, so the first list
                // stored is returned for every later context.
                if (signatureCache.get(type) != null) {
                    signatureList = signatureCache.get(type);
                } else {
                    signatureList = new ArrayList<>();
                    try {
                        Signature[] signatures = null;
                        try {
                            PackageManager packageManager = context.getPackageManager();
                            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                            signatures = packageInfo.signatures;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Returning here skips the put, so a failed signature read is tried again
                        // on the next call.
                        if (signatures == null) {
                            return "";
                        }
                        DnsUtils.logDebug("signType:" + type);
                        for (Signature signature : signatures) {
                            String sign = toDigestString(signature, type);
                            signatureList.add(sign);
                            DnsUtils.logDebug("\nsign : " + sign);
                        }
                    } catch (Exception e) {
                        DnsUtils.logError(e.toString());
                    }
                    // The list is stored even when an exception stopped the loop early, so a
                    // partial or empty list is cached.
                    signatureCache.put(type, signatureList);
                }
            }
        }
        return signatureList != null && signatureList.size() != 0 ? signatureList.get(0) : "";
    }

    public static String toDigestString(Signature signature, String type) {
        String hexString;
        byte[] byteStr = signature.toByteArray();

        try {
            // 根据签名类型获取摘要算法
            MessageDigest md = MessageDigest.getInstance(type);
            // 计算签名数据的摘要
            byte[] digest = md.digest(byteStr);
            // 转化为16进制字符串
            StringBuilder hexBuilder = new StringBuilder();
            for (byte b : digest) {
                // Setting bit 8 makes every value exactly three hex digits, and dropping the first
                // digit keeps a zero-padded pair: 0x0A becomes 0x10A, then "10a", then "0A".
                int b2 = (b & 0xFF) | 0x100;
                hexBuilder.append(Integer.toHexString(b2).substring(1, 3).toUpperCase());
                hexBuilder.append(":");
            }
            // Drops the trailing colon; a 20-byte SHA1 digest gives 40 hex digits and 19 colons,
            // 59 characters in all.
            hexString = hexBuilder.substring(0, hexBuilder.length() - 1);
        } catch (Exception e) {
            DnsUtils.logError("getSignatureByteString failed  " + e.getMessage());
            // An unknown algorithm name also lands here, and getSignature then caches "error!" as
            // the result for that name.
            hexString = "error!";
        }

        return hexString;
    }
}
