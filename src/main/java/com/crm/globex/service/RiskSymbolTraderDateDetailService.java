/*
 * Trading-time counterpart of the quote-time detail lookup, returning RiskSymbolDateDetailDto
 * lists keyed by symbol info id.
 */
package com.crm.globex.service;

import com.crm.rely.backend.core.dto.risk.symbol.RiskSymbolDateDetailDto;

import java.util.List;
import java.util.Map;

public interface RiskSymbolTraderDateDetailService {

    /**
     * 通过品种信息id集合获取风控品种允许交易时间详细信息
     */
    Map<Long, List<RiskSymbolDateDetailDto>> getDetailDto(List<Long> symbolInfoIds);
}
