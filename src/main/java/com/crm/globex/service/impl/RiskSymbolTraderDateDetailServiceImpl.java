/*
 * Loads the trading session rows of symbols and groups them by symbol id for the trader-date
 * sender. A null or empty id list loads every row. Rows whose sequence is outside 0 to 2 are
 * dropped, and null is returned when no rows exist at all.
 */
package com.crm.globex.service.impl;

import com.crm.globex.dao.repository.RiskSymbolTraderDateDetailRepository;
import com.crm.globex.service.RiskSymbolTraderDateDetailService;
import com.crm.rely.backend.core.dto.risk.symbol.RiskSymbolDateDetailDto;
import com.crm.rely.backend.core.pojo.table.RiskSymbolTraderDateDetailTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 商品交易时间班次service实现类
 */
@Service
public class RiskSymbolTraderDateDetailServiceImpl implements RiskSymbolTraderDateDetailService {
    @Autowired
    private RiskSymbolTraderDateDetailRepository repository;

    @Override
    public Map<Long, List<RiskSymbolDateDetailDto>> getDetailDto(List<Long> symbolIds) {
        List<RiskSymbolTraderDateDetailTable> tables = null;
        if (symbolIds != null && symbolIds.size() > 0) {
            tables = repository.getAllByIdNotNullAndSymbolIdIn(symbolIds);
        } else {
            tables = repository.getAllByIdNotNull();
        }

        if (tables != null && tables.size() > 0) {

            Map<Long, List<RiskSymbolDateDetailDto>> symbolDetailMap = new HashMap<>(20);
            for (RiskSymbolTraderDateDetailTable table : tables) {
                // A missing sequence counts as 0 and is written into the row before copying, so
                // the DTO carries 0 as well. Example: sequences 0, null and 3 for one symbol give
                // a list of two DTOs, both with sequence 0.
                if (table.getSequence() == null) table.setSequence(0);

                /**
                 * 把不合法的数据过滤。
                 */
                if (table.getSequence() < 0 || table.getSequence() > 2) continue;

                // Rows are appended in the order the repository returns them; no sorting by week
                // or sequence happens here.
                List<RiskSymbolDateDetailDto> detailDtos = symbolDetailMap.getOrDefault(table.getSymbolId(), null);
                if (detailDtos == null) detailDtos = new ArrayList<>();
                detailDtos.add(transform(table));

                symbolDetailMap.put(table.getSymbolId(), detailDtos);
            }

            return symbolDetailMap;
        }
        return null;

    }

    private RiskSymbolDateDetailDto transform(RiskSymbolTraderDateDetailTable table) {
        RiskSymbolDateDetailDto dto = new RiskSymbolDateDetailDto();
        BeanUtils.copyProperties(table, dto);
        return dto;
    }
}
