/*
 * Reads single FinanceAgentTransferTable rows by operation type, deposit and withdraw status, or
 * serial, locking rows in every lookup except the deposit-status one.
 */
package com.crm.globex.dao.repository;

import com.crm.rely.backend.core.pojo.table.FinanceAgentTransferTable;
import com.crm.rely.backend.dao.repository.BaseRepository;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.stereotype.Repository;

@Repository
public interface FinanceAgentTransferRepository extends BaseRepository<FinanceAgentTransferTable> {

    /**
     * Only rows with a null operation type match.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    FinanceAgentTransferTable findFirstByOperationTypeIsNullAndStatus(Integer status);

    /**
     * No lock is taken here.
     */
    FinanceAgentTransferTable findFirstByOperationTypeAndDepositStatusAndStatus(Integer operationType, Integer depositStatus, Integer status);

    /**
     * Adds withdraw status to the match and locks the row found.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    FinanceAgentTransferTable findFirstByOperationTypeAndDepositStatusAndWithdrawStatusAndStatus(Integer operationType, Integer depositStatus, Integer withdrawStatus, Integer status);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    FinanceAgentTransferTable findFirstBySerial(String serial);
}
