/*
 * Mapper fetching one CustomGroupTable by eight criteria: platform, type, comPoint, pos, hide,
 * currency, leverage and groupType; with a single-object return, MyBatis fails if more than one
 * row matches.
 */
package com.crm.globex.dao.mapper;

import com.crm.rely.backend.core.pojo.table.CustomGroupTable;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface CustomGroupMapper {

    CustomGroupTable getCustomGroupTable(@Param("platform") String platform, @Param("type") Long type, @Param("comPoint") Float comPoint, @Param("pos") Integer pos, @Param("hide") Integer hide,
                                         @Param("currency") String currency, @Param("leverage") Integer leverage, @Param("groupType") Long groupType);
}
