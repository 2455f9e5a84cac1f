package com.crm.rely.backend.util;

import java.util.Locale;
import java.util.Set;

/**
 * Recognises mainland China by country code (CN, CHN, 86), English or Chinese name, or a zh-CN
 * language tag, ignoring case and surrounding blanks.
 */
public final class CountryUtil {
    private static final Set<String> CHINA = Set.of(
            "CN", "CHN", "86", "+86", "CHINA", "PRC", "PEOPLE'S REPUBLIC OF CHINA", "MAINLAND CHINA",
            "中国", "中国大陆", "中华人民共和国", "ZH", "ZH-CN", "ZH_CN", "ZH-HANS", "ZH-HANS-CN");

    private CountryUtil() {
    }

    public static boolean isCN(String country) {
        if (country == null) {
            return false;
        }
        return CHINA.contains(country.trim().toUpperCase(Locale.ROOT));
    }

    public static boolean isChina(String country) {
        return isCN(country);
    }
}
