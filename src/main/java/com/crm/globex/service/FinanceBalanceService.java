/*
 * Declares balance jobs as three operation-type schedule methods, deposit and withdraw schedule
 * methods for plain and for transfer amounts, and two finance callbacks. All are void and throw
 * ServiceException.
 */
package com.crm.globex.service;

import com.crm.rely.backend.core.entity.manager.callback.FinanceCallbackEntity;
import com.crm.rely.backend.exception.ServiceException;

public interface FinanceBalanceService {

    void scheduleUpdateDepositOperationType() throws ServiceException;

    void scheduleUpdateWithdrawOperationType() throws ServiceException;

    void scheduleUpdateTransferOperationType() throws ServiceException;

    void scheduleAutomaticDeposit() throws ServiceException;

    void scheduleAutomaticWithdraw() throws ServiceException;

    void callbackAutomaticAmount(FinanceCallbackEntity entity) throws ServiceException;

    /**
     * The two transfer schedule methods and the transfer callback below have the same names and
     * signatures as those in FinanceAgentTransferService.
     */
    void scheduleAutomaticTransferDeposit() throws ServiceException;

    void scheduleAutomaticTransferWithdraw() throws ServiceException;

    void callbackAutomaticTransferAmount(FinanceCallbackEntity entity) throws ServiceException;
}
