/*
 * Declares a scheduled job that opens symbol trading times. Its callback takes the same
 * SymbolDateUpdateCallbackEntity type as the quote-time contract.
 */
package com.crm.globex.service;

import com.crm.rely.backend.core.entity.manager.callback.SymbolDateUpdateCallbackEntity;
import com.crm.rely.backend.exception.ServiceException;

public interface RiskSymbolTraderDateService {

    /**
     * 定时开启品种允许交易时间
     */
    void scheduleSymbolTraderDateStart() throws ServiceException;

    /**
     * 定时开启品种允许交易时间回调
     */
    void callbackSymbolTraderDateUpdate(SymbolDateUpdateCallbackEntity symbolDateUpdateCallbackEntity) throws ServiceException;
}
