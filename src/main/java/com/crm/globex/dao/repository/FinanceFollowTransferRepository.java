/*
 * Locks and returns single FinanceFollowTransferTable rows by operation type and status, or by
 * serial, each giving null when nothing matches.
 */
package com.crm.globex.dao.repository;

import com.crm.rely.backend.core.pojo.table.FinanceFollowTransferTable;
import com.crm.rely.backend.dao.repository.BaseRepository;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.stereotype.Repository;

@Repository
public interface FinanceFollowTransferRepository extends BaseRepository<FinanceFollowTransferTable> {

    /**
     * Only rows with a null operation type can match.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    FinanceFollowTransferTable findFirstByOperationTypeIsNullAndStatus(Integer status);

    /**
     * All three values must match for a row to be locked and returned.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    FinanceFollowTransferTable findFirstByOperationTypeAndTradeStatusAndStatus(Integer operationType, Integer tradeStatus, Integer status);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    FinanceFollowTransferTable findFirstBySerial(String serial);
}
