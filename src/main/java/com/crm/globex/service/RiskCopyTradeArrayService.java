/*
 * Declares batch trade-import jobs: three no-argument scheduled methods, covering automatic open,
 * closing imported orders and automatic close. It also declares separate open and close callbacks,
 * both taking an ImportTradeCallbackEntity; all methods throw ServiceException.
 */
package com.crm.globex.service;

import com.crm.rely.backend.core.entity.manager.callback.ImportTradeCallbackEntity;
import com.crm.rely.backend.exception.ServiceException;

public interface RiskCopyTradeArrayService {

    /**
     * 批量导入开仓
     */
    void scheduleAutomaticArrayOpen() throws ServiceException;

    /**
     * 批量平仓导入单
     */
    void scheduleArrayClose() throws ServiceException;

    /**
     * 批量导入平仓
     */
    void scheduleAutomaticArrayClose() throws ServiceException;

    /**
     * 批量导入开仓回调
     */
    void callbackImportTradeArrayOpen(ImportTradeCallbackEntity importTradeCallbackEntity) throws ServiceException;

    /**
     * 批量导入平仓回调
     */
    void callbackImportTradeArrayClose(ImportTradeCallbackEntity importTradeCallbackEntity) throws ServiceException;
}
