/*
 * Reads FinanceRateTable rows by type and currency pair, without locking.
 */
package com.crm.globex.dao.repository;

import com.crm.rely.backend.core.pojo.table.FinanceRateTable;
import com.crm.rely.backend.dao.repository.BaseRepository;

import org.springframework.stereotype.Repository;

@Repository
public interface FinanceRateRepository extends BaseRepository<FinanceRateTable> {

    /**
     * Without First or Top, more than one match makes Spring Data throw
     * IncorrectResultSizeDataAccessException.
     */
    FinanceRateTable getByTypeAndCurrencyAndTransformCurrency(Integer type, String currency, String transformCurrency);
}
