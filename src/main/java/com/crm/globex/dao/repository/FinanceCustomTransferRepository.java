/*
 * Locks and returns single FinanceCustomTransferTable rows by operation type and status, or by
 * serial, each lookup yielding null when nothing matches.
 */
package com.crm.globex.dao.repository;

import com.crm.rely.backend.core.pojo.table.FinanceCustomTransferTable;
import com.crm.rely.backend.dao.repository.BaseRepository;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.stereotype.Repository;

@Repository
public interface FinanceCustomTransferRepository extends BaseRepository<FinanceCustomTransferTable> {

    /**
     * Matches rows whose operation type is still null.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    FinanceCustomTransferTable findFirstByOperationTypeIsNullAndStatus(Integer status);

    /**
     * Requires operation type, trade status and status all to match.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    FinanceCustomTransferTable findFirstByOperationTypeAndTradeStatusAndStatus(Integer operationType, Integer tradeStatus, Integer status);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    FinanceCustomTransferTable findFirstBySerial(String serial);
}
