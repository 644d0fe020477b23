package com.belralin.playersdk.videoplayer.util;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

public class CodecSupport {

    private static Boolean cachedAdaptive;

    /**
     * Computed once and cached in a static for the process. Only decoders for video/avc are
     * checked, and if several match, the last one's answer is kept.
     */
    public static boolean supportsAdaptivePlayback() {
        if (cachedAdaptive == null) {
            // 1 is MediaCodecList.ALL_CODECS.
            final MediaCodecList list = new MediaCodecList(1);
            final MediaCodecInfo[] codecInfos = list.getCodecInfos();
            for (final MediaCodecInfo codecInfo : codecInfos) {
                if (!codecInfo.isEncoder()) {
                    final String[] superTypes = codecInfo.getSupportedTypes();
                    for (final String superType : superTypes) {
                        if (superType.equalsIgnoreCase("video/avc")) {
                            cachedAdaptive = codecInfo.getCapabilitiesForType(superType).isFeatureSupported("adaptive-playback");
                        }
                    }
                }
            }
        }
        return cachedAdaptive;
    }

    public static class ErrorMessages {
        public static String URL_EMPTY_MESSAGE = "url is empty";

        public static String BAD_NET_MESSAGE = "net is bad";
    }
}
