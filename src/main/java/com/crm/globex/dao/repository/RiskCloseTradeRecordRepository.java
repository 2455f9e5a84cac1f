/*
 * Fetches RiskCloseTradeRecordTable rows by id, close-trade status or serial.
 */
package com.crm.globex.dao.repository;

import com.crm.rely.backend.core.pojo.table.RiskCloseTradeRecordTable;
import com.crm.rely.backend.dao.repository.BaseRepository;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.stereotype.Repository;

@Repository
public interface RiskCloseTradeRecordRepository extends BaseRepository<RiskCloseTradeRecordTable> {
    /**
     * Reads by id without a lock, unlike the two finders below, which hold a pessimistic write
     * lock and so need a transaction.
     */
    RiskCloseTradeRecordTable getFirstById(Long id);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    RiskCloseTradeRecordTable findFirstByCloseTradeStatus(final Integer closeTradeStatus);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    RiskCloseTradeRecordTable findFirstBySerial(final String serial);
}
