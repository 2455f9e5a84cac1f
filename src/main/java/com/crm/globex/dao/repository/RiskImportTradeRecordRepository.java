/*
 * Locks RiskImportTradeRecordTable rows in a given status on either side of an import time, or one
 * row by serial.
 */
package com.crm.globex.dao.repository;

import com.crm.rely.backend.core.pojo.table.RiskImportTradeRecordTable;
import com.crm.rely.backend.dao.repository.BaseRepository;

import java.util.Date;
import java.util.List;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.stereotype.Repository;

@Repository
public interface RiskImportTradeRecordRepository extends BaseRepository<RiskImportTradeRecordTable> {
    /**
     * Both list finders include rows whose import time equals the boundary, so a row stamped
     * exactly at that time is returned by either.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    List<RiskImportTradeRecordTable> findAllByImportTimeGreaterThanEqualAndStatus(Date startTime, Integer status);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    List<RiskImportTradeRecordTable> findAllByImportTimeLessThanEqualAndStatus(Date startTime, Integer status);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    RiskImportTradeRecordTable findFirstBySerial(String serial);
}
