/*
 * Mapper returning the list of RiskGroupTypeRuleView rows, with no parameters.
 */
package com.crm.globex.dao.mapper;

import com.crm.rely.backend.core.pojo.view.RiskGroupTypeRuleView;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public interface RiskGroupTypeGroupRuleMapper {

    List<RiskGroupTypeRuleView> getGroupTypeRule();
}
