/*
 * Locks and returns single AccountLeverageChangeTable rows by status or serial, each yielding the
 * first match or null.
 */
package com.crm.globex.dao.repository;

import com.crm.rely.backend.core.pojo.table.AccountLeverageChangeTable;
import com.crm.rely.backend.dao.repository.BaseRepository;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.stereotype.Repository;

@Repository
public interface AccountLeverageRepository extends BaseRepository<AccountLeverageChangeTable> {

    /**
     * Matches only rows whose operation type is null; the lock lasts until the caller's
     * transaction ends.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    AccountLeverageChangeTable findFirstByOperationTypeIsNullAndStatus(Integer status);

    /**
     * Narrows by operation type as well as leverage status and status.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    AccountLeverageChangeTable findFirstByOperationTypeAndLeverageStatusAndStatus(Integer operationType, Integer leverageStatus, Integer status);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    AccountLeverageChangeTable findFirstBySerial(String serial);
}
