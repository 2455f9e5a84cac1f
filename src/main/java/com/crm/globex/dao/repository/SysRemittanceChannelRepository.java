/*
 * Has one lookup, which returns the first remittance channel row with the given code.
 */
package com.crm.globex.dao.repository;

import com.crm.rely.backend.core.pojo.table.SysRemittanceChannelTable;
import com.crm.rely.backend.dao.repository.BaseRepository;

/**
 * 系统汇款渠道
 *
 */
public interface SysRemittanceChannelRepository extends BaseRepository<SysRemittanceChannelTable> {

    SysRemittanceChannelTable getFirstByCode(String code);
}
