/*
 * Declares a batch lookup that takes a list of symbol info ids and returns quote-time detail DTOs
 * grouped in a map keyed by symbol info id.
 */
package com.crm.globex.service;

import com.crm.rely.backend.core.dto.risk.symbol.qutoe.date.detail.RiskSymbolQuoteDateDetailDto;

import java.util.List;
import java.util.Map;

public interface RiskSymbolQuoteDateDetailService {

    /**
     * 通过品种信息id集合获取风控品种允许报价时间详细信息
     */
    Map<Long, List<RiskSymbolQuoteDateDetailDto>> getDetailDto(List<Long> symbolInfoIds);
}
