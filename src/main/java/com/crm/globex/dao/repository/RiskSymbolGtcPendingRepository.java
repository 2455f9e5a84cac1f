/*
 * Locks a RiskSymbolGtcPendingTable row by serial, and lists without a lock the rows in a given
 * gtc pending status whose start time has reached the given time. An equal start time counts as
 * reached.
 */
package com.crm.globex.dao.repository;

import com.crm.rely.backend.core.pojo.table.RiskSymbolGtcPendingTable;
import com.crm.rely.backend.dao.repository.BaseRepository;

import java.util.Date;
import java.util.List;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.stereotype.Repository;

@Repository
public interface RiskSymbolGtcPendingRepository extends BaseRepository<RiskSymbolGtcPendingTable> {
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    RiskSymbolGtcPendingTable findFirstBySerial(String serial);

    List<RiskSymbolGtcPendingTable> findAllByStartTimeLessThanEqualAndGtcPendingStatus(Date time, Integer gtcPendingStatus);
}
