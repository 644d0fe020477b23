// Stand-in for the market SDK (com.market.sdk): asks the system market app to start, pause or resume a download
// shown on its floating card. Only that app can carry the request out; this device has none, so each answers false.
package com.market.sdk;

public class FloatCardManager {

    public boolean downloadByFloat(String data) {
        return false;
    }

    public boolean pauseByFloat(String data) {
        return false;
    }

    public boolean resumeByFloat(String data) {
        return false;
    }
}
