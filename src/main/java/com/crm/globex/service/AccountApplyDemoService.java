/*
 * Declares demo account application work as three argument-free schedule methods and two
 * callbacks. One callback takes an account callback entity and the other a finance callback
 * entity. All return nothing and report failure through ServiceException.
 */
package com.crm.globex.service;

import com.crm.rely.backend.core.entity.manager.callback.AccountCallbackEntity;
import com.crm.rely.backend.core.entity.manager.callback.FinanceCallbackEntity;
import com.crm.rely.backend.exception.ServiceException;

public interface AccountApplyDemoService {

    void scheduleUpdateAccountOperationType() throws ServiceException;

    void scheduleAutomaticAccount() throws ServiceException;

    void callbackAutomaticAccount(AccountCallbackEntity entity) throws ServiceException;

    void scheduleAutomaticAccountBalance() throws ServiceException;

    void callbackAutomaticAccountBalance(FinanceCallbackEntity entity) throws ServiceException;

}
