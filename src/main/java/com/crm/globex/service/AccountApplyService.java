/*
 * Declares two argument-free schedule methods and one callback taking an account callback entity,
 * all void and able to throw ServiceException.
 */
package com.crm.globex.service;

import com.crm.rely.backend.core.entity.manager.callback.AccountCallbackEntity;
import com.crm.rely.backend.exception.ServiceException;

public interface AccountApplyService {
    void scheduleUpdateAccountOperationType() throws ServiceException;
    void scheduleAutomaticAccount() throws ServiceException;
    void callbackAutomaticAccount(AccountCallbackEntity entity) throws ServiceException;
}
