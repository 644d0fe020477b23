// Stand-in for the KCG download engine SDK (obfuscated i.i.a.* in the callers): told about the engine's state.
package com.ksyun.pp.kcg;

public interface KcgStatusListener {
    void onError(int error, String message);

    void onEvent(int event);
}
