/*
 * Locks and returns one FinanceWithdrawTable row per call: one with no operation type in a given
 * status, one matching operation type, withdraw status and status, or one by serial.
 */
package com.crm.globex.dao.repository;

import com.crm.rely.backend.core.pojo.table.FinanceWithdrawTable;
import com.crm.rely.backend.dao.repository.BaseRepository;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.stereotype.Repository;

@Repository
public interface FinanceWithdrawRepository extends BaseRepository<FinanceWithdrawTable> {
    /**
     * A null result means no row has an unset operation type in that status.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    FinanceWithdrawTable findFirstByOperationTypeIsNullAndStatus(Integer status);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    FinanceWithdrawTable findFirstByOperationTypeAndWithdrawStatusAndStatus(Integer operationType, Integer withdrawStatus, Integer status);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    FinanceWithdrawTable findFirstBySerial(String serial);
}
