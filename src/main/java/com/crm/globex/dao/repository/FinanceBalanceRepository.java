/*
 * Locks and returns a single FinanceBalanceTable row by trade status or by serial, or null when
 * none matches.
 */
package com.crm.globex.dao.repository;

import com.crm.rely.backend.core.pojo.table.FinanceBalanceTable;
import com.crm.rely.backend.dao.repository.BaseRepository;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.stereotype.Repository;

@Repository
public interface FinanceBalanceRepository extends BaseRepository<FinanceBalanceTable> {

    /**
     * Returns the first row in the given trade status under a lock held until the transaction
     * ends.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    FinanceBalanceTable findFirstByTradeStatus(Integer tradeStatus);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    FinanceBalanceTable findFirstBySerial(String serial);
}
