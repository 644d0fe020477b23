package com.xiaomi.appuniverse.common.component.componentbeans

/**
 * PGC帖子类型，字段与FeaturedListComponent完全一致，因此直接继承即可
 */
class GamePgcSubjectComponent : FeaturedListComponent()
