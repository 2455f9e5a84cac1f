/*
 * Reads RiskLeverageRecordTable rows by leverage status, email status, login list, serial or add
 * time; most finders lock their results for the caller's transaction.
 */
package com.crm.globex.dao.repository;

import com.crm.rely.backend.core.pojo.table.RiskLeverageRecordTable;
import com.crm.rely.backend.dao.repository.BaseRepository;

import java.util.Date;
import java.util.List;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.stereotype.Repository;

@Repository
public interface RiskLeverageRecordRepository extends BaseRepository<RiskLeverageRecordTable> {
    RiskLeverageRecordTable getFirstById(Long id);

    /**
     * Caps the result at 1000 rows, so a status with more matches needs further calls.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    List<RiskLeverageRecordTable> findFirst1000ByLeverageStatus(Integer leverageStatus);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    List<RiskLeverageRecordTable> findAllByLoginInAndLeverageStatus(List<Long> logins, Integer leverageStatus);

    /**
     * Top without a number means at most one row, returned inside a list.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    List<RiskLeverageRecordTable> findTopByLeverageStatus(Integer leverageStatus);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    List<RiskLeverageRecordTable> findAllByLeverageStatus(Integer leverageStatus);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    RiskLeverageRecordTable findFirstByEmailStatus(Integer emailStatus);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    List<RiskLeverageRecordTable> findAllByEmailStatus(Integer emailStatus);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    RiskLeverageRecordTable findFirstBySerial(String serial);

    /**
     * Matches add times at or before the given time whose leverage status is any in the list, and
     * reads without a lock.
     */
    List<RiskLeverageRecordTable> findAllByAddTimeLessThanEqualAndLeverageStatusIn(Date addTime, List<Integer> leverageStatus);
}
