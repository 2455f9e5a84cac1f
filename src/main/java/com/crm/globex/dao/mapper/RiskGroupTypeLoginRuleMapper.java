/*
 * Mapper returning RiskGroupTypeRuleView rows, the same view type as the group rule mapper, with
 * no parameters.
 */
package com.crm.globex.dao.mapper;

import com.crm.rely.backend.core.pojo.view.RiskGroupTypeRuleView;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public interface RiskGroupTypeLoginRuleMapper {

    List<RiskGroupTypeRuleView> getGroupTypeRule();
}
