/*
 * Mapper returning the RiskLeverageRuleView list its statement selects, with no parameters.
 */
package com.crm.globex.dao.mapper;

import com.crm.rely.backend.core.pojo.view.RiskLeverageRuleView;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public interface RiskLeverageRuleMapper {

    List<RiskLeverageRuleView> getLeverageRule();
}
