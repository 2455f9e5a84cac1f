/*
 * Declares withdraw-refund processing as a no-argument scheduled job paired with a callback that
 * receives a FinanceCallbackEntity; both may throw ServiceException.
 */
package com.crm.globex.service;

import com.crm.rely.backend.core.entity.manager.callback.FinanceCallbackEntity;
import com.crm.rely.backend.exception.ServiceException;

public interface FinanceWithdrawRefundService {

    /**
     * 自动回撤出金
     */
    void scheduleAutomaticRefundWithdraw() throws ServiceException;

    /**
     * 自动回撤出金回调
     */
    void callbackAutomaticAmount(FinanceCallbackEntity financeCallbackEntity) throws ServiceException;
}
