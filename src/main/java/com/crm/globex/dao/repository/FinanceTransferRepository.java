/*
 * Finds one FinanceTransferTable row at a time under a pessimistic write lock, so each call needs
 * an active transaction and keeps other writers off the row until it commits. Lookups narrow by
 * operation type (or its absence), deposit status, withdraw status and status, or go straight to a
 * serial.
 */
package com.crm.globex.dao.repository;

import com.crm.rely.backend.core.pojo.table.FinanceTransferTable;
import com.crm.rely.backend.dao.repository.BaseRepository;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.stereotype.Repository;

@Repository
public interface FinanceTransferRepository extends BaseRepository<FinanceTransferTable> {
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    FinanceTransferTable findFirstByOperationTypeIsNullAndStatus(Integer status);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    FinanceTransferTable findFirstByOperationTypeAndDepositStatusAndStatus(Integer operationType, Integer depositStatus, Integer status);

    /**
     * With several matches and no order clause, the database decides which row comes first.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    FinanceTransferTable findFirstByOperationTypeAndDepositStatusAndWithdrawStatusAndStatus(Integer operationType,
                                                                                            Integer depositStatus,
                                                                                            Integer withdrawStatus,
                                                                                            Integer status);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    FinanceTransferTable findFirstBySerial(String serial);
}
