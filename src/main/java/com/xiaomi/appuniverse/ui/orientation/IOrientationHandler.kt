/*
 * Callbacks that a component runs for each orientation it is switched to.
 */
package com.xiaomi.appuniverse.ui.orientation

interface IOrientationHandler {

    fun handleOnLandscape()

    fun handleOnPortrait()

}
