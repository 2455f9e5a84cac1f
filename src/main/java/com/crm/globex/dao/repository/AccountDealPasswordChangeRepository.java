/*
 * Reads AccountDealPasswordChangeTable rows by customer, id, status or serial. Every lookup except
 * the customer listing and the operation-type query takes a pessimistic write lock, so callers of
 * those need an open transaction.
 */
package com.crm.globex.dao.repository;

import com.crm.rely.backend.core.pojo.table.AccountDealPasswordChangeTable;
import com.crm.rely.backend.dao.repository.BaseRepository;

import java.util.List;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.stereotype.Repository;

@Repository
public interface AccountDealPasswordChangeRepository extends BaseRepository<AccountDealPasswordChangeTable> {

    /**
     * Plain read of all of a customer's rows, an empty list when there are none.
     */
    List<AccountDealPasswordChangeTable> getAllByCustomId(Long customId);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    AccountDealPasswordChangeTable findFirstById(Long id);

    /**
     * Locks every row whose id is in the list and returns an empty list when no ids match.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    List<AccountDealPasswordChangeTable> findAllByIdIn(List<Long> ids);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    AccountDealPasswordChangeTable findFirstByOperationTypeIsNullAndStatus(Integer status);

    /**
     * Reads without a lock, so another transaction may still change the returned row.
     */
    AccountDealPasswordChangeTable findFirstByOperationTypeAndDealChangeStatusAndStatus(Integer operationType, Integer dealChangeStatus, Integer status);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    AccountDealPasswordChangeTable findFirstByDealChangeStatusAndStatus(Integer dealChangeStatus, Integer status);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    AccountDealPasswordChangeTable findFirstBySerial(String serial);
}
