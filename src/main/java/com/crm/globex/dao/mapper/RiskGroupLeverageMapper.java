/*
 * Mapper for group leverage risk data, with no state of its own.
 */
package com.crm.globex.dao.mapper;

import com.crm.rely.backend.core.pojo.table.RiskGroupLeverageTable;
import com.crm.rely.backend.core.pojo.view.RiskGroupLeverageLoginView;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Component;

@Component
public interface RiskGroupLeverageMapper {

    /**
     * Same lookup as getLogin by id and platform, further narrowed by symbol and given an Integer
     * start value.
     */
    List<RiskGroupLeverageLoginView> getLoginBySymbol(@Param("id") Long id, @Param("platform") String platform, @Param("symbol") String symbol, @Param("start") Integer start);

    List<RiskGroupLeverageLoginView> getLogin(@Param("id") Long id, @Param("platform") String platform);

    /**
     * Returns RiskGroupLeverageTable rows selected against the given time.
     */
    List<RiskGroupLeverageTable> getNotSendEmail(@Param("time") Date time);
}
