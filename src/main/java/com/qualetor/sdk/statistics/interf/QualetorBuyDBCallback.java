/*
 * Receives a list of records, each a string-keyed map, in one call.
 */
package com.qualetor.sdk.statistics.interf;

import java.util.List;
import java.util.Map;

public interface QualetorBuyDBCallback {
    void onFinish(List<Map<String, Object>> list);
}
