/*
 * Declares close-trade record handling: records can be added singly or as a list, and there is a
 * no-argument scheduled job and a callback that takes a CloseTradeCallbackEntity. Every method
 * throws ServiceException.
 */
package com.crm.globex.service;

import com.crm.rely.backend.core.entity.manager.callback.CloseTradeCallbackEntity;
import com.crm.rely.backend.core.entity.risk.close.trade.record.RiskCloseTradeRecordAddEntity;
import com.crm.rely.backend.exception.ServiceException;

import java.util.List;

public interface RiskCloseTradeRecordService {

    /**
     * 自动平仓记录批量添加
     */
    void add(List<RiskCloseTradeRecordAddEntity> riskCloseTradeAddEntities) throws ServiceException;

    /**
     * Single-record overload of the list add above, taking one RiskCloseTradeRecordAddEntity.
     */
    void add(RiskCloseTradeRecordAddEntity riskCloseTradeAddEntity) throws ServiceException;

    /**
     * 自动平仓记录
     */
    void scheduleCloseTradeRecord() throws ServiceException;

    /**
     * 自动平仓记录回调
     */
    void callback(CloseTradeCallbackEntity closeTradeCallbackEntity) throws ServiceException;
}
