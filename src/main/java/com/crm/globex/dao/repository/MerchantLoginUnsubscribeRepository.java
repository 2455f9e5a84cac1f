/*
 * Locks and returns one MerchantLoginUnsubscribeTable row, picked by password status and status or
 * by serial; the lock lasts until the caller's transaction ends, and a missing row gives null.
 */
package com.crm.globex.dao.repository;

import com.crm.rely.backend.core.pojo.table.MerchantLoginUnsubscribeTable;
import com.crm.rely.backend.dao.repository.BaseRepository;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.stereotype.Repository;

@Repository
public interface MerchantLoginUnsubscribeRepository extends BaseRepository<MerchantLoginUnsubscribeTable> {
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    MerchantLoginUnsubscribeTable findFirstByPasswordStatusAndStatus(Integer passwordStatus, Integer status);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    MerchantLoginUnsubscribeTable findFirstBySerial(final String serial);
}
