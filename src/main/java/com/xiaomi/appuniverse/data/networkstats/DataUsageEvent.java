package com.xiaomi.appuniverse.data.networkstats;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.enums.AssignType;

import java.util.Map;

/**
 * One network request as DataUsageRecorder keeps it in the traffic database: its url, when it ran,
 * how many bytes it moved and the tag of the code that made it. The PARAM_* keys are the data usage
 * params that connections carry; setOverallTrafficParams holds params for all traffic of the
 * calling thread until it is cleared with null.
 */
@Table("data_usage_event")
public class DataUsageEvent {
    public static final String PARAM_TAG = "tag";
    public static final String PARAM_IS_THIRD_PARTY_CALL = "isThirdPartyCall";
    public static final String PARAM_IS_FROUNT_END_PROXIED = "isFrontEndProxied";
    public static final String PARAM_IS_FILE_REQUEST = "isFileRequest";
    public static final String VALUE_TRUE = "true";

    private static final ThreadLocal<Map<String, String>> sOverallTrafficParams = new ThreadLocal<>();

    @Column("_id")
    @PrimaryKey(AssignType.AUTO_INCREMENT)
    private int id;
    @Column("url")
    private String url;
    @Column("time")
    private long time;
    @Column("bytes")
    private long bytes;
    @Column("tag")
    private String tag;

    public static void setOverallTrafficParams(Map<String, String> params) {
        if (params == null) {
            sOverallTrafficParams.remove();
        } else {
            sOverallTrafficParams.set(params);
        }
    }

    public String getUrl() {
        return url;
    }

    public long getTime() {
        return time;
    }

    public long getBytes() {
        return bytes;
    }

    public String getTag() {
        return tag;
    }
}
