/*
 * Phone variant whose static entry points only log a warning, and whose isGameCenterSupported
 * always reports false whatever the inherited instance checks would say.
 */
package com.xiaomi.appuniverse.common.game_controller;

import com.xiaomi.appuniverse.util.Log;

public class GameCenterController extends BaseGameCenterController {
    public static void init() {
        Log.w("GameCenterController", "init do nothing for phone");
    }

    public static void updateGameCenterState() {
        Log.w("GameCenterController", "update do nothing for phone");
    }

    public static boolean isGameCenterSupported() {
        return false;
    }
}
