/*
 * Mapper for trade data: grouped deposit-withdrawal and history views by platform and type, plus
 * per-login counts.
 */
package com.crm.globex.dao.mapper;

import com.crm.rely.backend.core.pojo.view.TradeDwGroupView;
import com.crm.rely.backend.core.pojo.view.TradeHistoryGroupView;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Component;

@Component
public interface TradeMapper {

    List<TradeDwGroupView> getTradeDwAll(@Param("platform")String platform, @Param("type")Long type);

    List<TradeHistoryGroupView> getTradeHistoryList(@Param("platform")String platform, @Param("type")Long type);

    /**
     * Open-trade counts come as two methods, one for Mt4 and one for Mt5, with no platform
     * parameter, so the caller chooses which one to call.
     */
    Integer countNotCloseTradeByMt4(@Param("login") Long login);

    Integer countNotCloseTradeByMt5(@Param("login") Long login);

    Integer countByLongAndComment(@Param("platform")String platform, @Param("login") Long login, @Param("comment")String comment);
}
