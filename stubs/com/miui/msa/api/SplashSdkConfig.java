// Stand-in for the system ad service's splash SDK (com.miui.msa.api): how a splash ad is asked for.
package com.miui.msa.api;

public class SplashSdkConfig {
    public boolean supportMaterialRender;
    /** 1 cold start, 2 back from background. */
    public int startType;
    public boolean isShowDefaultImage;
    public int source;
}
