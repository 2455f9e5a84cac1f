/*
 * Declares the follow-withdraw job as a pair: one no-argument scheduled method and a callback that
 * receives a FinanceCallbackEntity and may throw any checked Exception.
 */
package com.crm.globex.service;

import com.crm.rely.backend.core.entity.manager.callback.FinanceCallbackEntity;
import com.crm.rely.backend.exception.ServiceException;

public interface FinanceFollowWithdrawService {

    /**
     * 自动挂起出金
     */
    void scheduleAutomaticWithdraw() throws ServiceException;

    /**
     * 自动挂起出金回调
     */
    void callbackAutomaticWithdrawAmount(FinanceCallbackEntity financeCallbackEntity) throws Exception;
}
