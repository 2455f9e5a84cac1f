/*
 * Locks RiskGroupLeverageTable rows chosen by serial or by time cut-offs against start and end
 * statuses.
 */
package com.crm.globex.dao.repository;

import com.crm.rely.backend.core.pojo.table.RiskGroupLeverageTable;
import com.crm.rely.backend.dao.repository.BaseRepository;

import java.util.Date;
import java.util.List;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.stereotype.Repository;

@Repository
public interface RiskGroupLeverageRepository extends BaseRepository<RiskGroupLeverageTable> {
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    RiskGroupLeverageTable findFirstBySerial(String serial);

    /**
     * Matches start times at or before the given time (an equal time counts), together with the
     * start status.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    List<RiskGroupLeverageTable> findAllByStartTimeLessThanEqualAndStartStatus(Date time, Integer startStatus);

    /**
     * Applies the same inclusive cut-off to end time, and also requires both start and end status
     * to match.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    List<RiskGroupLeverageTable> findAllByEndTimeLessThanEqualAndStartStatusAndEndStatus(Date time, Integer startStatus, Integer endStatus);
}
