/*
 * Fetches AccountApplyTable rows by status filters, mostly under pessimistic write locks; the
 * batch queries return up to ten rows, the single lookups one row or null.
 */
package com.crm.globex.dao.repository;

import com.crm.rely.backend.core.pojo.table.AccountApplyTable;
import com.crm.rely.backend.dao.repository.BaseRepository;

import java.util.List;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.stereotype.Repository;

@Repository
public interface AccountApplyRepository extends BaseRepository<AccountApplyTable> {

    /**
     * Returns at most ten rows with a null operation type, locked until the calling transaction
     * ends, or an empty list when none match.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    List<AccountApplyTable> findTop10ByOperationTypeIsNullAndStatus(Integer status);

    /**
     * Unlike the other lookups here, this one takes no lock.
     */
    AccountApplyTable findFirstByOperationTypeAndAccountStatusAndStatus(Integer operationType, Integer accountStatus, Integer status);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    List<AccountApplyTable> findTop10ByAccountStatusAndStatus(Integer accountStatus,
                                                              Integer status);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    AccountApplyTable findFirstBySerial(String serial);
}
