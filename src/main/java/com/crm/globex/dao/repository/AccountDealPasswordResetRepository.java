/*
 * Reads AccountDealPasswordResetTable rows by customer, id, status or serial. All lookups except
 * the customer listing and the operation-type query lock their rows for writing, which requires
 * the caller to run inside a transaction.
 */
package com.crm.globex.dao.repository;

import com.crm.rely.backend.core.pojo.table.AccountDealPasswordResetTable;
import com.crm.rely.backend.dao.repository.BaseRepository;

import java.util.List;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.stereotype.Repository;

@Repository
public interface AccountDealPasswordResetRepository extends BaseRepository<AccountDealPasswordResetTable> {

    /**
     * Unlocked listing of a customer's rows; empty when the customer has none.
     */
    List<AccountDealPasswordResetTable> getAllByCustomId(Long customId);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    AccountDealPasswordResetTable findFirstById(Long id);

    /**
     * Locks all rows whose ids appear in the given list; ids with no row are simply absent from
     * the result.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    List<AccountDealPasswordResetTable> findAllByIdIn(List<Long> ids);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    AccountDealPasswordResetTable findFirstByOperationTypeIsNullAndStatus(Integer status);

    /**
     * Takes no lock, unlike the neighbouring status lookups.
     */
    AccountDealPasswordResetTable findFirstByOperationTypeAndDealResetStatusAndStatus(Integer operationType, Integer dealResetStatus, Integer status);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    AccountDealPasswordResetTable findFirstByDealResetStatusAndStatus(Integer dealResetStatus, Integer status);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    AccountDealPasswordResetTable findFirstBySerial(String serial);
}
