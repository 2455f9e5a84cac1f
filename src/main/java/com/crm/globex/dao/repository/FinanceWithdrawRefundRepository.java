/*
 * Locks and returns a single FinanceWithdrawRefundTable row, chosen either by refund status or by
 * serial; both return null when no row matches and need a running transaction for the lock.
 */
package com.crm.globex.dao.repository;

import com.crm.rely.backend.core.pojo.table.FinanceWithdrawRefundTable;
import com.crm.rely.backend.dao.repository.BaseRepository;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.stereotype.Repository;

@Repository
public interface FinanceWithdrawRefundRepository extends BaseRepository<FinanceWithdrawRefundTable> {
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    FinanceWithdrawRefundTable findFirstByRefundStatus(Integer refundStatus);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    FinanceWithdrawRefundTable findFirstBySerial(String serial);
}
