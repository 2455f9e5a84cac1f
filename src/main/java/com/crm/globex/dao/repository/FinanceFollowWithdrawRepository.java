/*
 * Locks and returns a single FinanceFollowWithdrawTable row by withdraw status or by serial, or
 * null when none matches.
 */
package com.crm.globex.dao.repository;

import com.crm.rely.backend.core.pojo.table.FinanceFollowWithdrawTable;
import com.crm.rely.backend.dao.repository.BaseRepository;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.stereotype.Repository;

@Repository
public interface FinanceFollowWithdrawRepository extends BaseRepository<FinanceFollowWithdrawTable> {

    /**
     * The first row in the given withdraw status is locked until the transaction ends.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    FinanceFollowWithdrawTable findFirstByWithdrawStatus(Integer withdrawStatus);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    FinanceFollowWithdrawTable findFirstBySerial(String serial);
}
