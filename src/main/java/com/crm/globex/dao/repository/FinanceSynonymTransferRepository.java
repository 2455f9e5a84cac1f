/*
 * Reads single FinanceSynonymTransferTable rows through Spring Data derived queries, each under a
 * pessimistic write lock, so callers must run inside a transaction and hold the row until it ends.
 * Three finders narrow by operation type, deposit status and withdraw status plus status; one
 * fetches by serial.
 */
package com.crm.globex.dao.repository;

import com.crm.rely.backend.core.pojo.table.FinanceSynonymTransferTable;
import com.crm.rely.backend.dao.repository.BaseRepository;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.stereotype.Repository;

@Repository
public interface FinanceSynonymTransferRepository extends BaseRepository<FinanceSynonymTransferTable> {
    /**
     * Selects on operation type being null and returns null when nothing matches; with no
     * ordering, any matching row may come back.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    FinanceSynonymTransferTable findFirstByOperationTypeIsNullAndStatus(Integer status);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    FinanceSynonymTransferTable findFirstByOperationTypeAndDepositStatusAndStatus(Integer operationType, Integer depositStatus, Integer status);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    FinanceSynonymTransferTable findFirstByOperationTypeAndDepositStatusAndWithdrawStatusAndStatus(Integer operationType,
                                                                                                  Integer depositStatus,
                                                                                                  Integer withdrawStatus,
                                                                                                  Integer status);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    FinanceSynonymTransferTable findFirstBySerial(String serial);
}
