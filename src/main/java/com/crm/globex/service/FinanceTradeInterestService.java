/*
 * Declares trade-interest processing as a no-argument scheduled job paired with a callback that
 * receives a FinanceCallbackEntity; both throw ServiceException.
 */
package com.crm.globex.service;

import com.crm.rely.backend.core.entity.manager.callback.FinanceCallbackEntity;
import com.crm.rely.backend.exception.ServiceException;

public interface FinanceTradeInterestService {

    /**
     * 自动交易生息
     */
    void scheduleAutomaticTrade() throws ServiceException;

    /**
     * 自动交易生息回调
     */
    void callbackAutomaticTrade(FinanceCallbackEntity financeCallbackEntity) throws ServiceException;
}
