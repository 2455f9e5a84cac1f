/*
 * Declares one argument-free deposit schedule method and a callback taking a finance callback
 * entity, both void and throwing ServiceException.
 */
package com.crm.globex.service;

import com.crm.rely.backend.core.entity.manager.callback.FinanceCallbackEntity;
import com.crm.rely.backend.exception.ServiceException;

public interface AgentBalanceTransferService {

    void scheduleAutomaticDeposit() throws ServiceException;

    void callbackAutomaticAmount(FinanceCallbackEntity entity) throws ServiceException;

}
