/*
 * Uses SkeletonComponent's parsing unchanged and starts with no data.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

class SkeletonRatingsAndReviewsComponent : SkeletonComponent()
