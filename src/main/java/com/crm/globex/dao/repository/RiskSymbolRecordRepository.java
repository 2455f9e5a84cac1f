/*
 * Locks RiskSymbolRecordTable rows in a given status whose adjust time is at or after, or at or
 * before, a given time, or one row by serial.
 */
package com.crm.globex.dao.repository;

import com.crm.rely.backend.core.pojo.table.RiskSymbolRecordTable;
import com.crm.rely.backend.dao.repository.BaseRepository;

import java.util.Date;
import java.util.List;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.stereotype.Repository;

@Repository
public interface RiskSymbolRecordRepository extends BaseRepository<RiskSymbolRecordTable> {
    /**
     * Both time bounds are inclusive, so a row adjusted exactly at the given time comes back from
     * either list finder.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    List<RiskSymbolRecordTable> findAllByAdjustTimeGreaterThanEqualAndStatus(Date adjustTime, Integer status);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    List<RiskSymbolRecordTable> findAllByAdjustTimeLessThanEqualAndStatus(Date adjustTime, Integer status);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    RiskSymbolRecordTable findFirstBySerial(String serial);
}
