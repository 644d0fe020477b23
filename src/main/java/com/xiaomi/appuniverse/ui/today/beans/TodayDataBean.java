package com.xiaomi.appuniverse.ui.today.beans;

import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppJsonInfo;

import java.util.List;

/**
 * One item of the today feed. dataType is the list's view type (4097 empty, 4098 footer, 4099
 * date card, 4102 topic card, ...); the card beans are filled by Gson from the server's "listSubject"
 * entries, whose keys are the field names here. dataPos, dataHost and sId are set by the data
 * source after parsing.
 */
public class TodayDataBean {
    private int dataType;
    private String dataPos;
    private String dataHost;
    private String sId;
    private int rId;
    private int mediaType;
    private long id;
    private long subjectId;
    private String onlineTime;
    private List<AppJsonInfo> listApp;
    private String installCardBg;
    private String installCardTextColor;
    private String installTextColor;
    private String installBtn_StartColor;
    private String installBtn_CenterColor;
    private String installBtn_EndColor;
    private String installBtn_Angle;
    private boolean gradientColor;

    public TodayDataBean() {
    }

    public TodayDataBean(int dataType) {
        this.dataType = dataType;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public String getDataPos() {
        return dataPos;
    }

    public void setDataPos(String dataPos) {
        this.dataPos = dataPos;
    }

    public String getDataHost() {
        return dataHost;
    }

    public void setDataHost(String dataHost) {
        this.dataHost = dataHost;
    }

    public String getsId() {
        return sId;
    }

    public void setsId(String sId) {
        this.sId = sId;
    }

    public int getRId() {
        return rId;
    }

    public void setRId(int rId) {
        this.rId = rId;
    }

    public int getMediaType() {
        return mediaType;
    }

    public long getId() {
        return id;
    }

    public long getSubjectId() {
        return subjectId;
    }

    public String getOnlineTime() {
        return onlineTime;
    }

    public void setOnlineTime(String onlineTime) {
        this.onlineTime = onlineTime;
    }

    public List<AppJsonInfo> getListApp() {
        return listApp;
    }

    public String getInstallCardBg() {
        return installCardBg;
    }

    public String getInstallCardTextColor() {
        return installCardTextColor;
    }

    public String getInstallTextColor() {
        return installTextColor;
    }

    public String getInstallBtn_StartColor() {
        return installBtn_StartColor;
    }

    public String getInstallBtn_CenterColor() {
        return installBtn_CenterColor;
    }

    public String getInstallBtn_EndColor() {
        return installBtn_EndColor;
    }

    public String getInstallBtn_Angle() {
        return installBtn_Angle;
    }

    /**
     * Whether the install button is drawn with the start, center and end colours at installBtn_Angle
     * instead of the start colour alone.
     */
    public boolean isGradientColor() {
        return gradientColor;
    }
}
