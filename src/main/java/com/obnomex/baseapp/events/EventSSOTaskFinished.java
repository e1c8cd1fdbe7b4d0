/*
 * Holds the outcome of a finished SSO task for whoever receives this event: the external abo
 * object, the status from checking it, and the login type. The constructor keeps each argument as
 * given, nulls included, and the three getters return them unchanged. No field is set anywhere
 * else, so an instance never changes after construction.
 */
package com.obnomex.baseapp.events;

import com.obnomex.baseapp.c1sdk.TSPExternalAboC1;
import com.obnomex.baseapp.logic.SSOManager;
import com.obnomex.p4p.model.ExternalAbo;

/**
 * Result of a finished SSO task: the external abo, its check result and the login type.
 */

public class EventSSOTaskFinished {

    private TSPExternalAboC1 externalAbo;
    private ExternalAbo.EXT_ABO_STATUS checkResult;
    private SSOManager.LOGIN_TYPE loginType;

    public EventSSOTaskFinished(TSPExternalAboC1 externalAbo, ExternalAbo.EXT_ABO_STATUS checkResult, SSOManager.LOGIN_TYPE loginToType) {
        this.externalAbo = externalAbo;
        this.checkResult = checkResult;
        this.loginType = loginToType;
    }

    public ExternalAbo.EXT_ABO_STATUS getCheckResult() {
        return checkResult;
    }

    public TSPExternalAboC1 getExternalAbo() {
        return externalAbo;
    }

    public SSOManager.LOGIN_TYPE getLoginType() {
        return loginType;
    }
}
