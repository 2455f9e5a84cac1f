/*
 * Declares the deposit-gift contract: an add method that takes an add entity, a no-argument
 * scheduled method, and a callback that takes a FinanceCallbackEntity; each may throw
 * ServiceException.
 */
package com.crm.globex.service;

import com.crm.rely.backend.core.entity.finance.deposit.give.FinanceDepositGiveAddEntity;
import com.crm.rely.backend.core.entity.manager.callback.FinanceCallbackEntity;
import com.crm.rely.backend.exception.ServiceException;

public interface FinanceDepositGiveService {

    /**
     * 添加
     */
    void add(FinanceDepositGiveAddEntity financeDepositGiveAddEntity) throws ServiceException;

    /**
     * 有效期过后 赠送资金
     */
    void scheduleAutomaticDeposit() throws ServiceException;

    /**
     * 有效期过后 赠送资金回调
     */
    void callbackAutomaticAmount(FinanceCallbackEntity financeCallbackEntity) throws ServiceException;
}
