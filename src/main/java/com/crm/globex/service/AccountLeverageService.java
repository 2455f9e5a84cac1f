/*
 * Declares two argument-free leverage schedule methods and a callback taking an account update
 * callback entity, all void and throwing ServiceException.
 */
package com.crm.globex.service;

import com.crm.rely.backend.core.entity.manager.callback.AccountUpdateCallbackEntity;
import com.crm.rely.backend.exception.ServiceException;

public interface AccountLeverageService {

    void scheduleUpdateLeverageOperationType()throws ServiceException;

    void scheduleAutomaticLeverage()throws ServiceException;

    void callbackAutomaticLeverage(AccountUpdateCallbackEntity entity)throws ServiceException;

}
