/*
 * Reads AccountInvestorPasswordChangeTable rows by customer, id, status or serial. Every lookup
 * except the customer listing locks its rows with a pessimistic write lock held until the
 * surrounding transaction ends.
 */
package com.crm.globex.dao.repository;

import com.crm.rely.backend.core.pojo.table.AccountInvestorPasswordChangeTable;
import com.crm.rely.backend.dao.repository.BaseRepository;

import java.util.List;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.stereotype.Repository;

@Repository
public interface AccountInvestorPasswordChangeRepository extends BaseRepository<AccountInvestorPasswordChangeTable> {

    /**
     * The only unlocked query here; returns an empty list for a customer without rows.
     */
    List<AccountInvestorPasswordChangeTable> getAllByCustomId(Long customId);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    AccountInvestorPasswordChangeTable findFirstById(Long id);

    /**
     * Locks each row whose id is listed; missing ids just yield fewer rows.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    List<AccountInvestorPasswordChangeTable> findAllByIdIn(List<Long> ids);

    /**
     * Only rows whose operation type is still null can match.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    AccountInvestorPasswordChangeTable findFirstByOperationTypeIsNullAndStatus(Integer status);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    AccountInvestorPasswordChangeTable findFirstByOperationTypeAndInvestorStatusAndStatus(Integer operationType, Integer investorStatus, Integer status);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    AccountInvestorPasswordChangeTable findFirstBySerial(String serial);
}
