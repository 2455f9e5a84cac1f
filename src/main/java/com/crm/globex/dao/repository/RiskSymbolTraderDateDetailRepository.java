/*
 * Reads risk symbol trader date detail rows by id, by one symbol id or a list of them, or across
 * all rows. The find-prefixed queries take pessimistic write locks, and the get-prefixed ones read
 * without locks.
 */
package com.crm.globex.dao.repository;

import com.crm.rely.backend.core.pojo.table.RiskSymbolTraderDateDetailTable;
import com.crm.rely.backend.dao.repository.BaseRepository;

import java.util.List;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.stereotype.Repository;

@Repository
public interface RiskSymbolTraderDateDetailRepository extends BaseRepository<RiskSymbolTraderDateDetailTable> {

    RiskSymbolTraderDateDetailTable getFirstById(Long id);

    /**
     * Every returned row stays write-locked until the surrounding transaction ends, so this must
     * be called inside a transaction.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    List<RiskSymbolTraderDateDetailTable> findAllBySymbolIdIn(List<Long> symbolIds);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    List<RiskSymbolTraderDateDetailTable> findAllBySymbolId(Long symbolId);

    List<RiskSymbolTraderDateDetailTable> getAllBySymbolId(Long symbolId);

    /**
     * Any row whose id is set matches, so this returns the whole table.
     */
    List<RiskSymbolTraderDateDetailTable> getAllByIdNotNull();

    List<RiskSymbolTraderDateDetailTable> getAllByIdNotNullAndSymbolIdIn(List<Long> symbolIds);

}
