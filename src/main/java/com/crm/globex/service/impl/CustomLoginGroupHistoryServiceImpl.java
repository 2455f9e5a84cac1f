/*
 * Stores a history row for a trading account's group, stamped with the current time.
 */
package com.crm.globex.service.impl;

import com.crm.globex.dao.repository.CustomLoginGroupHistoryRepository;
import com.crm.globex.service.CustomLoginGroupHistoryService;
import com.crm.rely.backend.core.entity.custom.login.group.CustomLoginGroupHistoryAddEntity;
import com.crm.rely.backend.core.pojo.table.CustomLoginGroupHistoryTable;

import java.util.Date;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CustomLoginGroupHistoryServiceImpl implements CustomLoginGroupHistoryService {
    @Autowired
    private CustomLoginGroupHistoryRepository customLoginGroupHistoryRepository;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void add(CustomLoginGroupHistoryAddEntity entity) {
        // The time is set on the request before copying, so the stored row carries the moment add
        // ran; properties with matching names are then copied into a new row and saved.
        entity.setAddTime(new Date());
        CustomLoginGroupHistoryTable customLoginGroupHistoryTable = new CustomLoginGroupHistoryTable();
        BeanUtils.copyProperties(entity, customLoginGroupHistoryTable);
        customLoginGroupHistoryRepository.save(customLoginGroupHistoryTable);
    }
}
