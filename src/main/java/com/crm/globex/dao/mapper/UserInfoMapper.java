/*
 * Mapper reading a comment string by agent id and a UserInfoTable by id; getById binds its single
 * argument without @Param.
 */
package com.crm.globex.dao.mapper;

import com.crm.rely.backend.core.pojo.table.UserInfoTable;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface UserInfoMapper {
    String getComment(@Param("agentId") Long agentId);

    UserInfoTable getById(Long id);
}
