/*
 * Receives the list of finished Google order entities in a single onFinish call.
 */
package com.qualetor.sdk.statistics.interf;

import com.qualetor.sdk.entity.GoogleOrderFinishEntity;

import java.util.List;

/**
 * 查询历史订单回调接口
 */
public interface QualetorFinishOrderCallback {
    void onFinish(List<GoogleOrderFinishEntity> googleOrderFinishList);
}
