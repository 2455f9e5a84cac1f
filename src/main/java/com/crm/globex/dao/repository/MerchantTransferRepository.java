/*
 * Locks and returns one MerchantTransferTable row: by deposit status and status, by those plus
 * withdraw status, or by serial.
 */
package com.crm.globex.dao.repository;

import com.crm.rely.backend.core.pojo.table.MerchantTransferTable;
import com.crm.rely.backend.dao.repository.BaseRepository;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.stereotype.Repository;

@Repository
public interface MerchantTransferRepository extends BaseRepository<MerchantTransferTable> {
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    MerchantTransferTable findFirstByDepositStatusAndStatus(Integer depositStatus, Integer status);

    /**
     * Requires deposit status, withdraw status and status to match together; among several matches
     * the pick is left to the database.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    MerchantTransferTable findFirstByDepositStatusAndWithdrawStatusAndStatus(Integer depositStatus, Integer withdrawStatus, Integer status);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    MerchantTransferTable findFirstBySerial(String serial);
}
