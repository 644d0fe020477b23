/*
 * Passes each progress callback on to one linked ProgressNotifiable and does nothing while none is
 * linked. linkTo returns its argument, so links chain, e.g. a.linkTo(b).linkTo(c) when b is also a
 * LinkedProgressNotifiable.
 */
package com.xiaomi.appuniverse.data;

public class LinkedProgressNotifiable implements ProgressNotifiable {
    private ProgressNotifiable mLinkedNotifiable;

    @Override
    public void init(boolean isShowLoadingIcon, boolean hasAccountedInfo) {
        if (mLinkedNotifiable != null) {
            mLinkedNotifiable.init(isShowLoadingIcon, hasAccountedInfo);
        }
    }

    public <T extends ProgressNotifiable> T linkTo(T progressNotifiable) {
        this.mLinkedNotifiable = progressNotifiable;
        return progressNotifiable;
    }

    @Override
    public void startLoading(boolean showLoadingUiInstantly) {
        if (mLinkedNotifiable != null) {
            mLinkedNotifiable.startLoading(showLoadingUiInstantly);
        }
    }

    /**
     * Final: it forwards with accountInfoVisible false, so subclasses change behaviour by
     * overriding the four-argument overload.
     */
    @Override
    final public void stopLoading(boolean success, boolean hasMore, int totalCount) {
        stopLoading(success, hasMore, false, totalCount);
    }

    @Override
    public void stopLoading(boolean success, boolean hasMore, boolean accountInfoVisible,
            int totalCount) {
        if (mLinkedNotifiable != null) {
            mLinkedNotifiable.stopLoading(success, hasMore, accountInfoVisible, totalCount);
        }
    }
}
