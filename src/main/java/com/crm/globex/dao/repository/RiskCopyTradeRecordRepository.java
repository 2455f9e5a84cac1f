/*
 * Locks and returns one RiskCopyTradeRecordTable row per call, selected by open status, by open
 * and close status, or by serial; a call needs a running transaction and yields null when nothing
 * matches.
 */
package com.crm.globex.dao.repository;

import com.crm.rely.backend.core.pojo.table.RiskCopyTradeRecordTable;
import com.crm.rely.backend.dao.repository.BaseRepository;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.stereotype.Repository;

@Repository
public interface RiskCopyTradeRecordRepository extends BaseRepository<RiskCopyTradeRecordTable> {
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    RiskCopyTradeRecordTable findFirstByOpenStatus(final Integer openStatus);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    RiskCopyTradeRecordTable findFirstByOpenStatusAndCloseStatus(final Integer openStatus, final Integer closeStatus);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    RiskCopyTradeRecordTable findFirstBySerial(final String serial);
}
