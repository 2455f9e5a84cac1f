package com.crm.rely.backend.util;

import com.crm.rely.backend.core.pojo.table.CustomInfoTable;
import com.google.common.base.Strings;

/**
 * Customer display helpers.
 */
public final class CustomInfoUtil {

    private CustomInfoUtil() {
    }

    /**
     * The customer's own name, or the English name when that is blank; never null.
     */
    public static String getName(CustomInfoTable table) {
        if (table == null) {
            return "";
        }
        String name = Strings.nullToEmpty(table.getName()).trim();
        if (!name.isEmpty()) {
            return name;
        }
        return Strings.nullToEmpty(table.getNameEn()).trim();
    }
}
