/*
 * Declares the synonym-transfer job contract: an operation-type update job, separate scheduled
 * deposit and withdraw jobs, and a single callback that takes a FinanceCallbackEntity. All four
 * methods throw ServiceException.
 */
package com.crm.globex.service;

import com.crm.rely.backend.core.entity.manager.callback.FinanceCallbackEntity;
import com.crm.rely.backend.exception.ServiceException;

public interface FinanceSynonymTransferService {

    /**
     * 定时更新跟单的TransferOperation类型
     */
    void scheduleUpdateTransferOperationType() throws ServiceException;

    /**
     * 开盘时间推正确的入金平仓差价
     */
    void scheduleAutomaticTransferDeposit() throws ServiceException;

    /**
     * 开盘时间推正确的出金平仓差价
     */
    void scheduleAutomaticTransferWithdraw() throws ServiceException;

    /**
     * 开盘时间推正确的平仓差价回调
     */
    void callbackAutomaticTransferAmount(FinanceCallbackEntity financeCallbackEntity) throws ServiceException;

}
