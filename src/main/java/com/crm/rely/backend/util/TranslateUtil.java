package com.crm.rely.backend.util;

import java.util.Map;

/**
 * Display names of login types for mails; an unknown type shows as its number.
 */
public final class TranslateUtil {
    private static final Map<Integer, String> NAMES_EN = Map.of(2, "ECN", 7, "Standard", 8, "Cent");
    private static final Map<Integer, String> NAMES_CN = Map.of(2, "ECN账户", 7, "标准账户", 8, "美分账户");

    private TranslateUtil() {
    }

    public static String groupTypeToName(Number type) {
        return groupTypeToName(type, "EN");
    }

    /**
     * Chinese name when the country is China (see CountryUtil.isCN), English otherwise.
     */
    public static String groupTypeToName(Number type, String country) {
        if (type == null) {
            return "";
        }
        Map<Integer, String> names = CountryUtil.isCN(country) ? NAMES_CN : NAMES_EN;
        String name = names.get(type.intValue());
        return name != null ? name : String.valueOf(type);
    }
}
