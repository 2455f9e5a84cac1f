/*
 * Lists RiskLoginValidTable rows by status without a lock, and locks a single row fetched by
 * serial, which needs an open transaction and gives null when absent.
 */
package com.crm.globex.dao.repository;

import com.crm.rely.backend.core.pojo.table.RiskLoginValidTable;
import com.crm.rely.backend.dao.repository.BaseRepository;

import java.util.List;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.stereotype.Repository;

@Repository
public interface RiskLoginValidRepository extends BaseRepository<RiskLoginValidTable> {
    List<RiskLoginValidTable> findAllByStatus(final Integer status);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    RiskLoginValidTable findFirstBySerial(final String serial);
}
