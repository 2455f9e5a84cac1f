/*
 * Mapper returning the RiskCloseTradeView list its statement selects, with no parameters.
 */
package com.crm.globex.dao.mapper;

import com.crm.rely.backend.core.pojo.view.RiskCloseTradeView;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public interface RiskCloseTradeMapper {

    List<RiskCloseTradeView> getRiskCloseTradeView();
}
