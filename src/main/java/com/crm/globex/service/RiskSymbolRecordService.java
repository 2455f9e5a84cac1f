/*
 * Declares a scheduled symbol status check paired with a callback that receives a
 * SymbolCallbackEntity; both throw ServiceException.
 */
package com.crm.globex.service;

import com.crm.rely.backend.core.entity.manager.callback.SymbolCallbackEntity;
import com.crm.rely.backend.exception.ServiceException;

public interface RiskSymbolRecordService {

    /**
     * 定时验证品种状态
     */
    void scheduleSymbol() throws ServiceException;

    /**
     * 定时验证品种状态回调
     */
    void callbackSymbol(SymbolCallbackEntity symbolCallbackEntity) throws ServiceException;
}
