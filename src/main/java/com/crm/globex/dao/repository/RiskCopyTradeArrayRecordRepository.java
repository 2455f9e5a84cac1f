/*
 * Locks RiskCopyTradeArrayRecordTable rows for update, matched by open status alone, by open and
 * close status together, or by serial.
 */
package com.crm.globex.dao.repository;

import com.crm.rely.backend.core.pojo.table.RiskCopyTradeArrayRecordTable;
import com.crm.rely.backend.dao.repository.BaseRepository;

import java.util.List;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.stereotype.Repository;

@Repository
public interface RiskCopyTradeArrayRecordRepository extends BaseRepository<RiskCopyTradeArrayRecordTable> {
    /**
     * Locks every row in the given open status in one query, so a large status group holds many
     * rows until the transaction ends.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    List<RiskCopyTradeArrayRecordTable> findAllByOpenStatus(final Integer openStatus);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    RiskCopyTradeArrayRecordTable findFirstByOpenStatusAndCloseStatus(final Integer openStatus, final Integer closeStatus);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    List<RiskCopyTradeArrayRecordTable> findAllByOpenStatusAndCloseStatus(final Integer openStatus, final Integer closeStatus);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    RiskCopyTradeArrayRecordTable findFirstBySerial(String serial);
}
