/*
 * Declares an argument-free schedule method and a callback taking a finance callback entity. The
 * callback declares plain Exception rather than ServiceException.
 */
package com.crm.globex.service;

import com.crm.rely.backend.core.entity.manager.callback.FinanceCallbackEntity;
import com.crm.rely.backend.exception.ServiceException;

public interface FinanceBalancePayService {

    void scheduleAutomatic() throws ServiceException;

    void callbackAutomaticAmount(FinanceCallbackEntity entity) throws Exception;

}
