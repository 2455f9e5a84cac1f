/*
 * Queries FinanceTradeInterestTable by trade status or serial; the single-row finders lock their
 * row for the caller's transaction, and the list finder does not.
 */
package com.crm.globex.dao.repository;

import com.crm.rely.backend.core.pojo.table.FinanceTradeInterestTable;
import com.crm.rely.backend.dao.repository.BaseRepository;

import java.util.List;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.stereotype.Repository;

@Repository
public interface FinanceTradeInterestRepository extends BaseRepository<FinanceTradeInterestTable> {
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    FinanceTradeInterestTable findFirstByTradeStatus(Integer tradeStatus);

    /**
     * Returns an empty list, not null, when no row has the status.
     */
    List<FinanceTradeInterestTable> findAllByTradeStatus(Integer tradeStatus);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    FinanceTradeInterestTable findFirstBySerial(String serial);
}
