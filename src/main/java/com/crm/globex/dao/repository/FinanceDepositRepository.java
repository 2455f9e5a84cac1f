/*
 * Locks single FinanceDepositTable rows picked by callback status, operation type, pay type,
 * deposit status or serial; three lookups use @Lock and the native query locks through its own
 * SQL.
 */
package com.crm.globex.dao.repository;

import com.crm.rely.backend.core.pojo.table.FinanceDepositTable;
import com.crm.rely.backend.dao.repository.BaseRepository;

import java.util.List;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface FinanceDepositRepository extends BaseRepository<FinanceDepositTable> {

    /**
     * Also drops rows whose pay type appears in payTypes, besides requiring a null operation type.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    FinanceDepositTable findFirstByOperationTypeIsNullAndCallbackStatusAndPayTypeNotIn(Integer callbackStatus, List<String> payTypes);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    FinanceDepositTable findFirstByOperationTypeIsNullAndCallbackStatus(Integer callbackStatus);

    @Query(value = "select * from finance_deposit where callback_status=?1 and operation_type=?2 and deposit_status=?3  and status=?4   and  (callback_validate is null or callback_validate=0) limit 1 for update", nativeQuery = true)
    FinanceDepositTable findFirstByCallbackStatusAndOperationTypeAndDepositStatusAndStatus(Integer callbackStatus, Integer operationType, Integer depositStatus, Integer status);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    FinanceDepositTable findFirstBySerial(String serial);
}
