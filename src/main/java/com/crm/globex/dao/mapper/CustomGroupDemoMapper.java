/*
 * Mapper fetching a single CustomGroupDemoTable by platform, type, currency and leverage; MyBatis
 * fails if several rows match.
 */
package com.crm.globex.dao.mapper;

import com.crm.rely.backend.core.pojo.table.CustomGroupDemoTable;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface CustomGroupDemoMapper {
    CustomGroupDemoTable getCustomGroupTable(@Param("platform") String platform, @Param("type") Long type, @Param("currency") String currency, @Param("leverage") Integer leverage);
}
