/*
 * Declares a save method taking an investor password verify add entity, an argument-free
 * accountPasswordVerify step, and a callback taking a password verify callback entity. All are
 * void and may throw ServiceException.
 */
package com.crm.globex.service;

import com.crm.rely.backend.core.entity.account.password.AccountInvestorPasswordVerifyAddEntity;
import com.crm.rely.backend.core.entity.manager.callback.AccountPasswordVerifyCallbackEntity;
import com.crm.rely.backend.exception.ServiceException;

public interface AccountPasswordVerifyService {

    void save(AccountInvestorPasswordVerifyAddEntity entity) throws ServiceException;

    void accountPasswordVerify()throws ServiceException;

    void callbackAutomaticAccountPasswordVerify(AccountPasswordVerifyCallbackEntity entity)throws ServiceException;

}
