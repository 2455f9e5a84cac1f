/*
 * Fetches RiskRevokeCreditRecordTable rows by id without a lock, or by revoke status or serial
 * under a pessimistic write lock that lasts until the caller's transaction ends; each returns null
 * when no row matches.
 */
package com.crm.globex.dao.repository;

import com.crm.rely.backend.core.pojo.table.RiskRevokeCreditRecordTable;
import com.crm.rely.backend.dao.repository.BaseRepository;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.stereotype.Repository;

@Repository
public interface RiskRevokeCreditRecordRepository extends BaseRepository<RiskRevokeCreditRecordTable> {
    RiskRevokeCreditRecordTable getFirstById(Long id);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    RiskRevokeCreditRecordTable findFirstByRevokeStatus(final Integer revokeStatus);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    RiskRevokeCreditRecordTable findFirstBySerial(final String serial);
}
