package com.xiaomi.appuniverse.ui;

import java.util.Map;

/**
 * A {@link CommonWebActivity} whose page is marked as an internal page.
 */
public class InternalWebActivity extends CommonWebActivity {

    @Override
    public Map<String, Object> getPageFeatures() {
        // Adds the internal-page flag on top of the parent's features instead of replacing them.
        Map<String, Object> pageFeatures = super.getPageFeatures();
        pageFeatures.put("isInternalPage", true);
        return pageFeatures;
    }

}
