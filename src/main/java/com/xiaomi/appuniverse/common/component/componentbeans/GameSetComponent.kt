/*
 * Component type that reuses AppSetComponent's fields and behaviour unchanged.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

class GameSetComponent : AppSetComponent()
