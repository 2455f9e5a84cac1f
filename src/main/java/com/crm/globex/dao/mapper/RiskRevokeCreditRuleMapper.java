/*
 * Mapper returning the list of RiskRevokeCreditRuleView rows, with no parameters passed to the
 * statement.
 */
package com.crm.globex.dao.mapper;

import com.crm.rely.backend.core.pojo.view.RiskRevokeCreditRuleView;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public interface RiskRevokeCreditRuleMapper {

    List<RiskRevokeCreditRuleView> getRiskRevokeCreditRule();
}
