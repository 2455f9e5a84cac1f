/*
 * Reads risk symbol trader date rows one at a time by serial under a lock, or in bulk by status
 * without one.
 */
package com.crm.globex.dao.repository;

import com.crm.rely.backend.core.pojo.table.RiskSymbolTraderDateTable;
import com.crm.rely.backend.dao.repository.BaseRepository;

import java.util.List;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.stereotype.Repository;

@Repository
public interface RiskSymbolTraderDateRepository extends BaseRepository<RiskSymbolTraderDateTable> {

    /**
     * First limits the query to one row, and the result is null when no serial matches.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    RiskSymbolTraderDateTable findFirstBySerial(String serial);

    List<RiskSymbolTraderDateTable> findAllByTraderDateStatus(Integer traderDateStatus);

}
