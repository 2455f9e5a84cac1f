/*
 * Serves system config rows by code through a Redis cache in front of the repository. Reads try
 * the cache first and fill it from the database on a miss; saves write the database and then the
 * cache. Each cached code is also recorded in a list stored under CONFIG_CACHE_LIST, except
 * entries cached by getByCode.
 */
package com.crm.globex.service.impl;

import com.crm.globex.dao.repository.SysConfigRepository;
import com.crm.globex.service.SysConfigService;
import com.crm.rely.backend.core.pojo.table.SysConfigTable;
import com.crm.rely.backend.exception.ServiceException;
import com.crm.rely.backend.service.RedisService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service - 系统配置
 */
@Service
public class SysConfigServiceImpl implements SysConfigService {

    @Autowired
    private SysConfigRepository sysConfigRepository;

    @Autowired
    private RedisService redisService;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public SysConfigTable getByCode(String code) throws ServiceException {
        // The code itself is the cache key. A row loaded here is cached directly, without being
        // added to the CONFIG_CACHE_LIST list.
        SysConfigTable sysConfigTable = redisService.getEntity(code, SysConfigTable.class);
        if (sysConfigTable == null) {
            sysConfigTable = sysConfigRepository.getByCode(code);
            if (sysConfigTable == null) throw ServiceException.exception("info_not_found");
            redisService.save(sysConfigTable.getCode(), sysConfigTable);
        }
        return sysConfigTable;
    }

    @Override
    public List<SysConfigTable> getByCodes(List<String> codes) throws ServiceException {
        List<SysConfigTable> sysConfigTables = new ArrayList<>(codes.size());
        int i = 0;
        // Codes found in the cache are removed from the caller's list in place, and i only
        // advances on a miss. Example: [a, b, c] with a and c cached leaves [b], which alone is
        // queried from the database.
        while (i < codes.size()) {
            SysConfigTable sysConfigTable = redisService.getEntity(codes.get(i), SysConfigTable.class);
            if (sysConfigTable != null) {
                sysConfigTables.add(sysConfigTable);
                //已从缓存取到的编码移除，剩余的再查库
                codes.remove(i);
            } else i++;
        }

        if (codes != null && codes.size() > 0) {
            List<SysConfigTable> supplementTables = sysConfigRepository.getByCodeIn(codes);
            // If the database returns nothing for the remaining codes, the call throws even when
            // other codes were served from the cache. A partial result from the database is
            // accepted.
            if (sysConfigTables == null || supplementTables.size() <= 0)
                throw ServiceException.exception("info_not_found");
            saveCache(supplementTables);
            sysConfigTables.addAll(supplementTables);
        }
        return sysConfigTables;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void save(SysConfigTable table) throws ServiceException {
        sysConfigRepository.save(table);
        saveCache(table);
    }

    /**
     * The key list is read once and passed to each entry. When it exists, every code is appended
     * to that same list, which is written back after each entry. A failure for one entry is
     * printed, and the remaining entries still get cached.
     */
    private void saveCache(List<SysConfigTable> sysConfigTables) throws ServiceException {
        List<String> configListKey = redisService.getList("CONFIG_CACHE_LIST", String.class);
        sysConfigTables.forEach(v -> {
            try {
                saveCache(v, configListKey);
            } catch (ServiceException e) {
                e.printStackTrace();
            }
        });
    }

    private void saveCache(SysConfigTable sysConfigTable) throws ServiceException {
        saveCache(sysConfigTable, null);
    }

    private void saveCache(SysConfigTable sysConfigTable, List<String> configListKey) throws ServiceException {
        if (configListKey == null) configListKey = redisService.getList("CONFIG_CACHE_LIST", String.class);
        if (configListKey == null) configListKey = new ArrayList<>(10);
        if (!configListKey.contains(sysConfigTable.getCode()))
            configListKey.add(sysConfigTable.getCode());
        redisService.save(sysConfigTable.getCode(), sysConfigTable);
        redisService.save("CONFIG_CACHE_LIST", configListKey);
    }

}
