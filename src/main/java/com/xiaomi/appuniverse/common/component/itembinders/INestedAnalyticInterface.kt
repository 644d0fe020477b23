/*
 * Subtype of IAnalyticInterface that adds no members of its own.
 */
package com.xiaomi.appuniverse.common.component.itembinders

interface INestedAnalyticInterface: IAnalyticInterface
