/*
 * Locks a RiskSymbolQuoteDateTable row fetched by serial, returning null if absent, and lists
 * without a lock all rows in a given quote-date status.
 */
package com.crm.globex.dao.repository;

import com.crm.rely.backend.core.pojo.table.RiskSymbolQuoteDateTable;
import com.crm.rely.backend.dao.repository.BaseRepository;

import java.util.List;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.stereotype.Repository;

@Repository
public interface RiskSymbolQuoteDateRepository extends BaseRepository<RiskSymbolQuoteDateTable> {
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    RiskSymbolQuoteDateTable findFirstBySerial(String serial);

    List<RiskSymbolQuoteDateTable> findAllByQuoteDateStatus(Integer quoteDateStatus);
}
