/*
 * Declares two argument-free schedule methods for investor password change and a callback taking
 * an account password callback entity, all void and able to throw ServiceException.
 */
package com.crm.globex.service;

import com.crm.rely.backend.core.entity.manager.callback.AccountPasswordCallbackEntity;
import com.crm.rely.backend.exception.ServiceException;

public interface AccountInvestorPasswordChangeService {

    void scheduleUpdateInvestorPasswordChangeOperationType()throws ServiceException;

    void scheduleAutomaticInvestorPasswordChange()throws ServiceException;

    void callbackAutomaticInvestorPasswordChange(AccountPasswordCallbackEntity entity)throws ServiceException;

}
