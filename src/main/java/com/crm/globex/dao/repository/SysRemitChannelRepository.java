/*
 * Returns the first remit channel row whose code, valid flag and fast channel flag all equal the
 * arguments, or null when none do.
 */
package com.crm.globex.dao.repository;

import com.crm.rely.backend.core.pojo.table.SysRemitChannelTable;
import com.crm.rely.backend.dao.repository.BaseRepository;

import org.springframework.stereotype.Repository;

@Repository
public interface SysRemitChannelRepository extends BaseRepository<SysRemitChannelTable> {
    SysRemitChannelTable getFirstByCodeAndValidAndFastChannel(String code,Integer valid,Integer fastChannel);
}
