/*
 * Loads the per-symbol quote-date session rows and groups them by symbol id as DTOs for the
 * quote-date schedule. Rows are filtered to sequences 0 to 2, and a null sequence counts as 0.
 */
package com.crm.globex.service.impl;

import com.crm.globex.dao.repository.RiskSymbolQuoteDateDetailRepository;
import com.crm.globex.service.RiskSymbolQuoteDateDetailService;
import com.crm.rely.backend.core.dto.risk.symbol.qutoe.date.detail.RiskSymbolQuoteDateDetailDto;
import com.crm.rely.backend.core.pojo.table.RiskSymbolQuoteDateDetailTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RiskSymbolQuoteDateDetailServiceImpl implements RiskSymbolQuoteDateDetailService {
    @Autowired
    private RiskSymbolQuoteDateDetailRepository repository;

    @Override
    public Map<Long, List<RiskSymbolQuoteDateDetailDto>> getDetailDto(List<Long> symbolIds) {
        List<RiskSymbolQuoteDateDetailTable> tables = null;
        // A null or empty id list loads every detail row rather than none.
        if (symbolIds != null && symbolIds.size() > 0) {
            tables = repository.getAllByIdNotNullAndSymbolIdIn(symbolIds);
        } else {
            tables = repository.getAllByIdNotNull();
        }
        if (tables != null && tables.size() > 0) {
            Map<Long, List<RiskSymbolQuoteDateDetailDto>> symbolDetailMap = new HashMap<>(20);
            for (RiskSymbolQuoteDateDetailTable table : tables) {
                // The null sequence is written back into the loaded row object before the range
                // check, so it then passes as sequence 0.
                if (table.getSequence() == null) {
                    table.setSequence(0);
                }
                // Only sequences 0, 1 and 2 are kept; a row with sequence 3 or -1 is skipped.
                if (table.getSequence() < 0 || table.getSequence() > 2) {
                    continue;
                }
                // Lists keep the repository's row order; a symbol whose rows were all skipped gets
                // no key.
                List<RiskSymbolQuoteDateDetailDto> detailDtos = symbolDetailMap.getOrDefault(table.getSymbolId(), null);
                if (detailDtos == null) {
                    detailDtos = new ArrayList<>();
                }
                detailDtos.add(this.transform(table));
                symbolDetailMap.put(table.getSymbolId(), detailDtos);
            }
            return symbolDetailMap;
        } else {
            // No rows gives null, not an empty map; callers must check for null.
            return null;
        }
    }

    private RiskSymbolQuoteDateDetailDto transform(RiskSymbolQuoteDateDetailTable table) {
        RiskSymbolQuoteDateDetailDto dto = new RiskSymbolQuoteDateDetailDto();
        BeanUtils.copyProperties(table, dto);
        return dto;
    }
}
