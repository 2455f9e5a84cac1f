/*
 * Declares an argument-free schedule method and a callback taking a user delete callback entity.
 */
package com.crm.globex.service;

import com.crm.rely.backend.core.entity.manager.callback.UserDeleteCallbackEntity;
import com.crm.rely.backend.exception.ServiceException;

public interface CustomLoginDeleteRecordService {
    void scheduleAutomatic() throws ServiceException;

    /**
     * Declares plain Exception, so callers must handle any checked exception, not only
     * ServiceException.
     */
    void callbackAutomaticAccount(UserDeleteCallbackEntity entity) throws Exception;
}
