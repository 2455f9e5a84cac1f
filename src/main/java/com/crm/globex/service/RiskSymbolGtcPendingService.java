/*
 * Declares GTC pending handling as a scheduled start job paired with a callback that receives a
 * SymbolGtcPendingUpdateCallbackEntity; both throw ServiceException.
 */
package com.crm.globex.service;

import com.crm.rely.backend.core.entity.manager.callback.SymbolGtcPendingUpdateCallbackEntity;
import com.crm.rely.backend.exception.ServiceException;

public interface RiskSymbolGtcPendingService {

    /**
     * 自动开启GtcPending
     */
    void scheduleSymbolGtcPendingStart() throws ServiceException;

    /**
     * 自动开启GtcPending回调
     */
    void callbackSymbolGtcPendingUpdate(SymbolGtcPendingUpdateCallbackEntity symbolGtcPendingUpdateCallbackEntity) throws ServiceException;
}
