/*
 * Declares one scheduled job that changes leverage according to rules.
 */
package com.crm.globex.service;

import com.crm.rely.backend.exception.ServiceException;

public interface RiskLeverageRuleService {

    /**
     * 根据规则定时修改杠杆
     */
    void scheduleLeverageRule() throws ServiceException;
}
