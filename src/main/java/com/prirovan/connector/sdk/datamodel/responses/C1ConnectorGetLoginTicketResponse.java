package com.prirovan.connector.sdk.datamodel.responses;

/**
 * {"login_ticket"}
 */
public class C1ConnectorGetLoginTicketResponse {

    private String login_ticket;

    public String getLogin_ticket() {
        return login_ticket;
    }
}
