/*
 * Locks a RiskSymbolLeverageTable row by serial, and lists without locking the rows whose start or
 * end time falls at or before a given time in the given statuses.
 */
package com.crm.globex.dao.repository;

import com.crm.rely.backend.core.pojo.table.RiskSymbolLeverageTable;
import com.crm.rely.backend.dao.repository.BaseRepository;

import java.util.Date;
import java.util.List;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.stereotype.Repository;

@Repository
public interface RiskSymbolLeverageRepository extends BaseRepository<RiskSymbolLeverageTable> {
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    RiskSymbolLeverageTable findFirstBySerial(String serial);

    List<RiskSymbolLeverageTable> findAllByStartTimeLessThanEqualAndStartStatus(Date time, Integer startStatus);

    /**
     * End-time matches also require both start and end status to agree.
     */
    List<RiskSymbolLeverageTable> findAllByEndTimeLessThanEqualAndStartStatusAndEndStatus(Date time, Integer startStatus, Integer endStatus);
}
