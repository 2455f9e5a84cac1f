/*
 * Declares symbol leverage jobs: a start job and an end job, but only one callback, which takes a
 * SymbolLeverageUpdateCallbackEntity. All three methods throw ServiceException.
 */
package com.crm.globex.service;

import com.crm.rely.backend.core.entity.manager.callback.SymbolLeverageUpdateCallbackEntity;
import com.crm.rely.backend.exception.ServiceException;

public interface RiskSymbolLeverageService {

    /**
     * 根据杠杆规则定时更改品种杠杆
     */
    void scheduleSymbolLeverageStart() throws ServiceException;

    /**
     * 根据杠杆规则定时恢复品种杠杆
     */
    void scheduleSymbolLeverageEnd() throws ServiceException;

    /**
     * 根据杠杆规则定时更改品种杠杆回调
     */
    void callbackSymbolLeverageUpdate(SymbolLeverageUpdateCallbackEntity symbolLeverageUpdateCallbackEntity) throws ServiceException;
}
