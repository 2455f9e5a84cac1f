/*
 * Locks and returns one MerchantLoginSubscribeTable row, picked by change status and status or by
 * serial, and holds it for the rest of the caller's transaction; null means no match.
 */
package com.crm.globex.dao.repository;

import com.crm.rely.backend.core.pojo.table.MerchantLoginSubscribeTable;
import com.crm.rely.backend.dao.repository.BaseRepository;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.stereotype.Repository;

@Repository
public interface MerchantLoginSubscribeRepository extends BaseRepository<MerchantLoginSubscribeTable> {
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    MerchantLoginSubscribeTable findFirstByChangeStatusAndStatus(Integer changeStatus, Integer status);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    MerchantLoginSubscribeTable findFirstBySerial(final String serial);
}
