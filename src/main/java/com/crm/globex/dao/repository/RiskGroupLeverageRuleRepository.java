/*
 * Lists RiskGroupLeverageRuleTable rows belonging to one group leverage id, without locking; an id
 * with no rules yields an empty list.
 */
package com.crm.globex.dao.repository;

import com.crm.rely.backend.core.pojo.table.RiskGroupLeverageRuleTable;
import com.crm.rely.backend.dao.repository.BaseRepository;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public interface RiskGroupLeverageRuleRepository extends BaseRepository<RiskGroupLeverageRuleTable> {
    List<RiskGroupLeverageRuleTable> getAllByGroupLeverageId(Long groupLeverageId);
}
