/*
 * Declares one scheduled group-type rule job with the same signature as the group-based rule
 * contract.
 */
package com.crm.globex.service;

import com.crm.rely.backend.exception.ServiceException;

public interface RiskGroupTypeLoginRuleService {

    /**
     * 根据客户账户类型变更
     */
    void scheduleGroupTypeRule() throws ServiceException;
}
