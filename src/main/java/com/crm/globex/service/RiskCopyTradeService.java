/*
 * Declares trade import jobs with the same five-method shape as RiskCopyTradeArrayService. It has
 * open, close and automatic-close scheduled jobs, plus open and close callbacks that take an
 * ImportTradeCallbackEntity.
 */
package com.crm.globex.service;

import com.crm.rely.backend.core.entity.manager.callback.ImportTradeCallbackEntity;
import com.crm.rely.backend.exception.ServiceException;

public interface RiskCopyTradeService {

    /**
     * 历史回补开仓
     */
    void scheduleAutomaticOpen() throws ServiceException;

    /**
     * 历史回补平仓
     */
    void scheduleClose() throws ServiceException;

    /**
     * 自动平仓
     */
    void scheduleAutomaticClose() throws ServiceException;

    /**
     * 历史回补开仓回调
     */
    void callbackImportTradeOpen(ImportTradeCallbackEntity importTradeCallbackEntity) throws ServiceException;

    /**
     * 历史回补平仓回调
     */
    void callbackImportTradeClose(ImportTradeCallbackEntity importTradeCallbackEntity) throws ServiceException;
}
