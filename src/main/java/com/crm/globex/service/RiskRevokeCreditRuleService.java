/*
 * Declares one scheduled job that revokes credit automatically.
 */
package com.crm.globex.service;

import com.crm.rely.backend.exception.ServiceException;

public interface RiskRevokeCreditRuleService {

    /**
     * 自动撤销信用
     */
    void scheduleRevokeCredit() throws ServiceException;
}
