/*
 * MyBatis mapper whose only query, inline in @Select, returns every agent_pc_exclude row as
 * AgentPcExcludeTable, or an empty list.
 */
package com.crm.globex.dao.mapper;

import com.crm.rely.backend.core.pojo.table.AgentPcExcludeTable;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Component;

@Component
@Mapper
public interface AgentPcExcludeMapper {

    @Select("select * from agent_pc_exclude")
    List<AgentPcExcludeTable> getAll();

}
