package com.crm.globex.service.impl;

import com.crm.globex.dao.repository.FinanceRateRepository;
import com.crm.globex.service.FinanceRateService;
import com.crm.rely.backend.core.pojo.table.FinanceRateTable;
import com.crm.rely.backend.exception.ServiceException;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Exchange rates from finance_rate: one row per (type, currency, transformCurrency), where type 0
 * converts positive amounts and type 1 the others.
 */
@Service
public class FinanceRateServiceImpl implements FinanceRateService {

    @Autowired
    private FinanceRateRepository financeRateRepository;

    /**
     * The same currency converts at 1; an unknown pair gives null, which the callers treat as an
     * error.
     */
    @Override
    public BigDecimal getRate(String fromSymbolCurrency, String toSymbolCurrency, Integer changeType) throws ServiceException {
        if (fromSymbolCurrency != null && fromSymbolCurrency.equals(toSymbolCurrency)) {
            return BigDecimal.ONE;
        }
        FinanceRateTable table = financeRateRepository.getByTypeAndCurrencyAndTransformCurrency(
                changeType, fromSymbolCurrency, toSymbolCurrency
        );
        return table == null ? null : table.getRate();
    }

    @Override
    public BigDecimal getRateAmount(String fromSymbolCurrency, String toSymbolCurrency, Integer changeType, BigDecimal fromAmount)
            throws ServiceException {
        BigDecimal rate = getRate(fromSymbolCurrency, toSymbolCurrency, changeType);
        if (rate == null) {
            throw ServiceException.exception();
        }
        return fromAmount.multiply(rate);
    }
}
