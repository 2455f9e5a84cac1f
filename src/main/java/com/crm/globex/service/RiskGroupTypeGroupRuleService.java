/*
 * Declares one scheduled job that changes customer groups by group-type rule.
 */
package com.crm.globex.service;

import com.crm.rely.backend.exception.ServiceException;

public interface RiskGroupTypeGroupRuleService {

    /**
     * 根据客户账户组类型变更
     */
    void scheduleGroupTypeRule() throws ServiceException;
}
