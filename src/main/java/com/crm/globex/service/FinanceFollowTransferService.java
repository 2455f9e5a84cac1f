/*
 * Declares the follow-transfer job contract with the same three method signatures as
 * FinanceCustomTransferService. Here too the callback throws the broad checked Exception rather
 * than ServiceException.
 */
package com.crm.globex.service;

import com.crm.rely.backend.core.entity.manager.callback.FinanceCallbackEntity;
import com.crm.rely.backend.exception.ServiceException;

public interface FinanceFollowTransferService {

    /**
     * 定时更新跟单转账的TransferOperation类型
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
