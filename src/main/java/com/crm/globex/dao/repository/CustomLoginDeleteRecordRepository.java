/*
 * Locks CustomLoginDeleteRecordTable rows by delete status, serial or login list, returning one
 * row or null, or a list.
 */
package com.crm.globex.dao.repository;

import com.crm.rely.backend.core.pojo.table.CustomLoginDeleteRecordTable;
import com.crm.rely.backend.dao.repository.BaseRepository;

import java.util.List;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.stereotype.Repository;

@Repository
public interface CustomLoginDeleteRecordRepository extends BaseRepository<CustomLoginDeleteRecordTable> {

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    CustomLoginDeleteRecordTable findFirstByDelStatus(Integer delStatus);

    /**
     * Locks every row in the given delete status, not just the first.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    List<CustomLoginDeleteRecordTable> findAllByDelStatus(Integer delStatus);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    CustomLoginDeleteRecordTable findFirstBySerial(String serial);

    /**
     * Rows must match both a listed login and the delete status.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    List<CustomLoginDeleteRecordTable> findAllByLoginInAndDelStatus(List<Long> logins, Integer delStatus);
}
