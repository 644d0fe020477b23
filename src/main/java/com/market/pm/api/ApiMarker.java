package com.market.pm.api;

/**
 * 本包API接口的标记接口
 */
public interface ApiMarker {
}
