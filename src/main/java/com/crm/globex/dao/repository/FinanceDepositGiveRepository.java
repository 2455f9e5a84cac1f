/*
 * Locks and returns a single FinanceDepositGiveTable row by deposit status or by serial, yielding
 * null when nothing matches.
 */
package com.crm.globex.dao.repository;

import com.crm.rely.backend.core.pojo.table.FinanceDepositGiveTable;
import com.crm.rely.backend.dao.repository.BaseRepository;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.stereotype.Repository;

@Repository
public interface FinanceDepositGiveRepository extends BaseRepository<FinanceDepositGiveTable> {

    /**
     * The first row in the given deposit status is locked for writing.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    FinanceDepositGiveTable findFirstByDepositStatus(Integer depositStatus);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    FinanceDepositGiveTable findFirstBySerial(String serial);
}
