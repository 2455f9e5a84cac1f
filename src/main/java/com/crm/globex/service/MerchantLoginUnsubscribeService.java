/*
 * Declares a scheduled investor-password reset job, scheduleRest, and its callback, callbackRest,
 * which takes an AccountPasswordCallbackEntity; both throw ServiceException.
 */
package com.crm.globex.service;

import com.crm.rely.backend.core.entity.manager.callback.AccountPasswordCallbackEntity;
import com.crm.rely.backend.exception.ServiceException;

public interface MerchantLoginUnsubscribeService {

    /**
     * 定时自动重置 InvestorPassword
     */
    void scheduleRest() throws ServiceException;

    /**
     * 定时自动重置 InvestorPassword回调
     */
    void callbackRest(AccountPasswordCallbackEntity accountPasswordCallbackEntity) throws ServiceException;
}
