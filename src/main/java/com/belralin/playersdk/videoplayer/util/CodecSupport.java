/*
 * Reports whether the device's video/avc decoders support adaptive playback, scanning
 * MediaCodecList only on the first call and caching the answer in a static field. Also holds
 * shared error message strings.
 */
package com.belralin.playersdk.videoplayer.util;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

public class CodecSupport {

    private static Boolean cachedAdaptive;

    public static boolean supportsAdaptivePlayback() {
        // The scan visits every decoder without stopping early, so when several handle video/avc,
        // the last one listed decides the cached answer.
        if (cachedAdaptive == null) {
            final MediaCodecList list = new MediaCodecList(MediaCodecList.ALL_CODECS);
            final MediaCodecInfo[] codecInfos = list.getCodecInfos();
            for (final MediaCodecInfo codecInfo : codecInfos) {
                if (!codecInfo.isEncoder()) {
                    final String[] supportedTypes = codecInfo.getSupportedTypes();
                    for (final String supportedType : supportedTypes) {
                        if (supportedType.equalsIgnoreCase("video/avc")) {
                            cachedAdaptive = codecInfo.getCapabilitiesForType(supportedType).isFeatureSupported("adaptive-playback");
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
