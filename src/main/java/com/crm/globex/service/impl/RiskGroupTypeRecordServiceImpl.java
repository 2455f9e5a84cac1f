/*
 * Stores a group-type change record, then sets the login's group type to the record's new value
 * through CustomLoginService, so every saved record is followed by the matching login update.
 */
package com.crm.globex.service.impl;

import com.crm.globex.dao.repository.RiskGroupTypeRecordRepository;
import com.crm.globex.service.CustomLoginService;
import com.crm.globex.service.RiskGroupTypeRecordService;
import com.crm.rely.backend.core.entity.custom.login.CustomLoginUpdateGroupTypeByLoginEntity;
import com.crm.rely.backend.core.entity.risk.group.type.record.RiskGroupTypeRecordAddEntity;
import com.crm.rely.backend.core.pojo.table.RiskGroupTypeRecordTable;
import com.crm.rely.backend.exception.ServiceException;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RiskGroupTypeRecordServiceImpl implements RiskGroupTypeRecordService{

    @Autowired
    private RiskGroupTypeRecordRepository repository;

    @Autowired
    private CustomLoginService customLoginService;

    @Override
    public void add(RiskGroupTypeRecordAddEntity entity) throws ServiceException {
        // A null entity is ignored, so nothing is saved and no login is updated.
        if(entity == null){
            return;
        }
        RiskGroupTypeRecordTable table = new RiskGroupTypeRecordTable();
        // BeanUtils copies properties by matching name and type, so only properties that the
        // entity and the table share are carried over.
        BeanUtils.copyProperties(entity, table);
        this.repository.save(table);

        CustomLoginUpdateGroupTypeByLoginEntity customLoginUpdateGroupTypeByLoginEntity = new CustomLoginUpdateGroupTypeByLoginEntity();
        // The update reads the new group type and the login from the copied table, not from the
        // entity.
        customLoginUpdateGroupTypeByLoginEntity.setGroupType(table.getGroupTypeNew());
        customLoginUpdateGroupTypeByLoginEntity.setLogin(table.getLogin());
        customLoginService.update(customLoginUpdateGroupTypeByLoginEntity);
    }
}
