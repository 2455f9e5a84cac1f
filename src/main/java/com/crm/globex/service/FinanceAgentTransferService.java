/*
 * Declares agent transfer jobs: a schedule method for the operation type, separate deposit and
 * withdraw schedule methods, and one callback taking a finance callback entity.
 */
package com.crm.globex.service;

import com.crm.rely.backend.core.entity.manager.callback.FinanceCallbackEntity;
import com.crm.rely.backend.exception.ServiceException;

public interface FinanceAgentTransferService {

    void scheduleUpdateTransferOperationType() throws ServiceException;

    void scheduleAutomaticTransferDeposit() throws ServiceException;

    void scheduleAutomaticTransferWithdraw() throws ServiceException;

    void callbackAutomaticTransferAmount(FinanceCallbackEntity entity) throws ServiceException;
}
