/*
 * Declares rate lookups between two currency codes under an Integer change type. getRate returns
 * the rate as a BigDecimal, and getRateAmount converts a given BigDecimal amount.
 */
package com.crm.globex.service;

import com.crm.rely.backend.exception.ServiceException;

import java.math.BigDecimal;

public interface FinanceRateService {

    /**
     * 获取汇率
     */
    BigDecimal getRate(String fromSymbolCurrency, String toSymbolCurrency, Integer changeType) throws ServiceException;

    /**
     * 汇率换算
     */
    BigDecimal getRateAmount(String fromSymbolCurrency, String toSymbolCurrency, Integer changeType, BigDecimal fromAmount) throws ServiceException;
}
