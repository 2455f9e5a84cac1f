package com.crm.rely.backend.util;

import java.util.Map;

/**
 * Fills mail templates: every key of the map found in the text is replaced by its value.
 */
public final class TemplateUtil {

    private TemplateUtil() {
    }

    public static String replace(String content, Map<String, String> map) {
        if (content == null || map == null || map.isEmpty()) {
            return content;
        }
        String result = content;
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (entry.getKey() == null || entry.getKey().isEmpty()) {
                continue;
            }
            result = result.replace(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        return result;
    }
}
