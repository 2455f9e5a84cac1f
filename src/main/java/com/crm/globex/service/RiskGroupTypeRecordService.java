/*
 * Declares a single add operation that stores one group-type change record from its add entity.
 */
package com.crm.globex.service;

import com.crm.rely.backend.core.entity.risk.group.type.record.RiskGroupTypeRecordAddEntity;
import com.crm.rely.backend.exception.ServiceException;

public interface RiskGroupTypeRecordService {

    /**
     * 自动变更客户组记录添加
     */
    void add(RiskGroupTypeRecordAddEntity riskGroupTypeRecordAddEntity) throws ServiceException;
}
