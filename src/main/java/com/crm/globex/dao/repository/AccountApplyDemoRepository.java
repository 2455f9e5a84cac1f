/*
 * Looks up single AccountApplyDemoTable rows under a pessimistic write lock, returning the first
 * match or null when nothing matches.
 */
package com.crm.globex.dao.repository;

import com.crm.rely.backend.core.pojo.table.AccountApplyDemoTable;
import com.crm.rely.backend.dao.repository.BaseRepository;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.stereotype.Repository;

@Repository
public interface AccountApplyDemoRepository extends BaseRepository<AccountApplyDemoTable> {

    /**
     * Matches only rows whose operation type is null; the lock needs an open transaction and holds
     * the row until that transaction ends.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    AccountApplyDemoTable findFirstByOperationTypeIsNullAndStatus(Integer status);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    AccountApplyDemoTable findFirstByOperationTypeAndAccountStatusAndBalanceStatusAndStatus(Integer operationType, Integer accountStatus, Integer balanceStatus, Integer status);

    /**
     * Locks the row found by serial, so concurrent writers to it wait.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    AccountApplyDemoTable findFirstBySerial(String serial);
}
