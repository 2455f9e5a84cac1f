/*
 * Declares the custom-transfer job contract: two no-argument scheduled methods and a callback that
 * takes a FinanceCallbackEntity. Only the callback may throw any checked Exception; the scheduled
 * methods throw ServiceException.
 */
package com.crm.globex.service;

import com.crm.rely.backend.core.entity.manager.callback.FinanceCallbackEntity;
import com.crm.rely.backend.exception.ServiceException;

public interface FinanceCustomTransferService {

    /**
     * 定时更新自定义交易的TransferOperation类型
     */
    void scheduleUpdateTransferOperationType() throws ServiceException;

    /**
     * 开盘时间推正确的平仓差价
     */
    void scheduleAutomaticTransfer() throws ServiceException;

    /**
     * 开盘时间推正确的平仓差价回调
     */
    void callbackAutomaticTransferAmount(FinanceCallbackEntity financeCallbackEntity) throws Exception;
}
