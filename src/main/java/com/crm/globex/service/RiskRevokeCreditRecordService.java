/*
 * Declares revoke-credit record handling: a batch add, a scheduled job, and a callback that takes
 * a FinanceCallbackEntity. Unlike the close-trade and leverage record contracts, it has no
 * single-record add.
 */
package com.crm.globex.service;

import com.crm.rely.backend.core.entity.manager.callback.FinanceCallbackEntity;
import com.crm.rely.backend.core.entity.risk.revoke.credit.record.RiskRevokeCreditRecordAddEntity;
import com.crm.rely.backend.exception.ServiceException;

import java.util.List;

public interface RiskRevokeCreditRecordService {

    /**
     * 自动撤销信用记录添加
     */
    void add(List<RiskRevokeCreditRecordAddEntity> riskRevokeCreditRecordAddEntities) throws ServiceException;

    /**
     * 自动撤销信用记录
     */
    void scheduleRevokeRecord() throws ServiceException;

    /**
     * 自动撤销信用记录回调
     */
    void callbackRevoke(FinanceCallbackEntity financeCallbackEntity) throws ServiceException;
}
