/*
 * Uses the same shape as the deal password change contract: two argument-free schedule methods and
 * a callback taking an account password callback entity.
 */
package com.crm.globex.service;

import com.crm.rely.backend.core.entity.manager.callback.AccountPasswordCallbackEntity;
import com.crm.rely.backend.exception.ServiceException;

public interface AccountDealPasswordResetService {

    void scheduleUpdateDealRestOperationType() throws ServiceException;

    void scheduleAutomaticDealRest() throws ServiceException;

    void callbackAutomaticDealRest(AccountPasswordCallbackEntity entity) throws ServiceException;

}
