/*
 * Reads one RiskGroupTypeRecordTable row by id, without a lock, or null when the id is absent.
 */
package com.crm.globex.dao.repository;

import com.crm.rely.backend.core.pojo.table.RiskGroupTypeRecordTable;
import com.crm.rely.backend.dao.repository.BaseRepository;

import org.springframework.stereotype.Repository;

@Repository
public interface RiskGroupTypeRecordRepository extends BaseRepository<RiskGroupTypeRecordTable> {
    RiskGroupTypeRecordTable getFirstById(Long id);
}
