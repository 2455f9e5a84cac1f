/*
 * Declares a lookup that returns the leverage rule rows belonging to a given group leverage id.
 */
package com.crm.globex.service;

import com.crm.rely.backend.core.pojo.table.RiskGroupLeverageRuleTable;
import com.crm.rely.backend.exception.ServiceException;

import java.util.List;

public interface RiskGroupLeverageRuleService {

    /**
     * 根据账户组杠杆id获取杠杆规则
     */
    List<RiskGroupLeverageRuleTable> getAllByGroupLeverageId(Long groupLeverageId) throws ServiceException;
}
