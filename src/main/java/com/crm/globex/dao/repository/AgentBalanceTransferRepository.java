/*
 * Locks and returns a single AgentBalanceTransferTable row by status and deposit status, or by
 * serial.
 */
package com.crm.globex.dao.repository;

import com.crm.rely.backend.core.pojo.table.AgentBalanceTransferTable;
import com.crm.rely.backend.dao.repository.BaseRepository;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.stereotype.Repository;

@Repository
public interface AgentBalanceTransferRepository extends BaseRepository<AgentBalanceTransferTable> {

    /**
     * Both status values must match; null comes back when no row has them.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    AgentBalanceTransferTable findFirstByStatusAndDepositStatus(Integer status, Integer depositStatus);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    AgentBalanceTransferTable findFirstBySerial(String serial);
}
