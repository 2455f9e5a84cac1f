/*
 * Declares a single scheduled close-trade job that throws ServiceException.
 */
package com.crm.globex.service;

import com.crm.rely.backend.exception.ServiceException;

public interface RiskCloseTradeService {

    /**
     * 定时平仓
     */
    void scheduleCloseTrade() throws ServiceException;
}
