package com.prirovan.connector.sdk.datamodel.responses;

/**
 * Recommended documents: {"documents": [ids]}.
 */
public class C1ConnectorGetRecommendationResponse {

    private String[] documents;

    public String[] getDocuments() {
        return documents;
    }
}
