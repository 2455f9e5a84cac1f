/*
 * Declares import-trade record handling as a scheduled job paired with a callback that receives an
 * ImportTradeCallbackEntity; both throw ServiceException.
 */
package com.crm.globex.service;

import com.crm.rely.backend.core.entity.manager.callback.ImportTradeCallbackEntity;
import com.crm.rely.backend.exception.ServiceException;

public interface RiskImportTradeRecordService {

    /**
     * 自动导入记录
     */
    void scheduleImportTrade() throws ServiceException;

    /**
     * 自动导入记录回调
     */
    void callbackImportTrade(ImportTradeCallbackEntity importTradeCallbackEntity) throws ServiceException;
}
