/*
 * Declares a scheduled investor-password change job and its callback, which receives an
 * AccountPasswordCallbackEntity rather than a finance callback; both throw ServiceException.
 */
package com.crm.globex.service;

import com.crm.rely.backend.core.entity.manager.callback.AccountPasswordCallbackEntity;
import com.crm.rely.backend.exception.ServiceException;

public interface MerchantLoginSubscribeService {

    /**
     * 定时自动更改 InvestorPassword
     */
    void scheduleChange() throws ServiceException;

    /**
     * 定时自动更改 InvestorPassword回调
     */
    void callbackChange(AccountPasswordCallbackEntity accountPasswordCallbackEntity) throws ServiceException;
}
