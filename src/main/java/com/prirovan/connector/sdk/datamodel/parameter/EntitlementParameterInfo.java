package com.prirovan.connector.sdk.datamodel.parameter;

import com.prirovan.connector.sdk.model.entity.EntitlementEntity;

import java.util.HashMap;
import java.util.Map;

/**
 * Query filters of an entitlement request, from EntitlementEntity.Retrieve entries whose values
 * are "key=value" strings.
 */
public class EntitlementParameterInfo {

    private final Map<String, String> queryMap = new HashMap<>();

    public EntitlementParameterInfo(EntitlementEntity.Retrieve... entries) {
        for (EntitlementEntity.Retrieve entry : entries) {
            String keyValue = entry.getValue();
            int split = keyValue == null ? -1 : keyValue.indexOf('=');
            if (split > 0) {
                queryMap.put(keyValue.substring(0, split), keyValue.substring(split + 1));
            }
        }
    }

    public Map<String, String> getQueryMap() {
        return queryMap;
    }
}
