/*
 * Declares two argument-free schedule methods for deal password change and a callback taking an
 * account password callback entity, each void and throwing ServiceException.
 */
package com.crm.globex.service;

import com.crm.rely.backend.core.entity.manager.callback.AccountPasswordCallbackEntity;
import com.crm.rely.backend.exception.ServiceException;

public interface AccountDealPasswordChangeService {

    void scheduleUpdateDealChangeOperationType() throws ServiceException;

    void scheduleAutomaticDealChange() throws ServiceException;

    void callbackAutomaticDealChange(AccountPasswordCallbackEntity entity) throws ServiceException;

}
