/*
 * Declares a scheduled job that opens symbol quote times, paired with a callback that receives a
 * SymbolDateUpdateCallbackEntity; both throw ServiceException.
 */
package com.crm.globex.service;

import com.crm.rely.backend.core.entity.manager.callback.SymbolDateUpdateCallbackEntity;
import com.crm.rely.backend.exception.ServiceException;

public interface RiskSymbolQuoteDateService {

    /**
     * 定时开启品种允许报价时间
     */
    void scheduleSymbolQuoteDateStart() throws ServiceException;

    /**
     * 定时开启品种允许报价时间回调
     */
    void callbackSymbolQuoteDateUpdate(SymbolDateUpdateCallbackEntity symbolDateUpdateCallbackEntity) throws ServiceException;
}
