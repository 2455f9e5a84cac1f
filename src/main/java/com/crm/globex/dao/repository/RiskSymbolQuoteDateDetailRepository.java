/*
 * Reads RiskSymbolQuoteDateDetailTable rows by id, symbol id or symbol id list. The find variants
 * lock their rows; the get variants read the same rows without a lock.
 */
package com.crm.globex.dao.repository;

import com.crm.rely.backend.core.pojo.table.RiskSymbolQuoteDateDetailTable;
import com.crm.rely.backend.dao.repository.BaseRepository;

import java.util.List;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.stereotype.Repository;

@Repository
public interface RiskSymbolQuoteDateDetailRepository extends BaseRepository<RiskSymbolQuoteDateDetailTable> {
    RiskSymbolQuoteDateDetailTable getFirstById(Long id);

    /**
     * Locks the rows for all listed symbol ids in one query.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    List<RiskSymbolQuoteDateDetailTable> findAllBySymbolIdIn(List<Long> symbolIds);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    List<RiskSymbolQuoteDateDetailTable> findAllBySymbolId(Long symbolId);

    List<RiskSymbolQuoteDateDetailTable> getAllBySymbolId(Long symbolId);

    /**
     * Filters only on id being non-null.
     */
    List<RiskSymbolQuoteDateDetailTable> getAllByIdNotNull();

    List<RiskSymbolQuoteDateDetailTable> getAllByIdNotNullAndSymbolIdIn(List<Long> symbolIds);
}
