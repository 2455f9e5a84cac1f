/*
 * Declares an argument-free schedule method and a callback taking an account trades verify
 * callback entity, both able to throw ServiceException.
 */
package com.crm.globex.service;

import com.crm.rely.backend.core.entity.manager.callback.AccountTradesVerifyCallbackEntity;
import com.crm.rely.backend.exception.ServiceException;

public interface CustomCommissionApplyService {

    void schedule()throws ServiceException;

    void callbackAutomaticAccountTraderVerify(AccountTradesVerifyCallbackEntity entity) throws ServiceException;
}
