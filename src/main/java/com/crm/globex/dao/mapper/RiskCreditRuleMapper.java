/*
 * Mapper fetching one credit rule view for a platform, login and BigDecimal amount, all passed as
 * named placeholders.
 */
package com.crm.globex.dao.mapper;

import com.crm.rely.backend.core.pojo.view.RiskCreditRuleView;

import java.math.BigDecimal;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface RiskCreditRuleMapper {
    RiskCreditRuleView getCreditRuleView(@Param("platform") String platform, @Param("login") Long login, @Param("amount") BigDecimal amount);
}
