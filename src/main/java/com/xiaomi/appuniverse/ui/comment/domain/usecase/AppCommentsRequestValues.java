/*
 * Immutable bundle of the parameters for one comments request: app id, comment type, page, ref and
 * source package. GetAppCommentsUseCase reads each getter and passes the values on to the
 * repository method that the type selects.
 */
package com.xiaomi.appuniverse.ui.comment.domain.usecase;

/**
 * commentType
 * 0：全部
 * 1：好评
 * 2：差评
 */
public final class AppCommentsRequestValues implements UseCase.RequestValues {
    private final String mAppId;
    /**
     * Matched against GetAppCommentsUseCase's COMMENT_TYPE_* constants; any other value makes that
     * use case skip the request and never call back.
     */
    private final int mType;
    private final int mPage;
    private final String mRef;
    private final String mSourcePackage;

    public AppCommentsRequestValues(String appId, int type, int page, String ref, String sourcePackage){
        mAppId = appId;
        mType = type;
        mPage = page;
        mRef = ref;
        mSourcePackage = sourcePackage;
    }

    public String getAppId() {
        return mAppId;
    }

    public int getPage() {
        return mPage;
    }

    public String getRef() {
        return mRef;
    }

    public String getSourcePackage() {
        return mSourcePackage;
    }

    public int getType() {
        return mType;
    }
}
