package com.calvezo.player.util;

import android.text.TextUtils;

import com.calvezo.player.source.DataSource;
import com.calvezo.player.source.MetaKey;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

public abstract class DataSourceUtils {

    /**
     * Replace custom vars names in specified template with actual values defined in data source.
     * <p/>
     * Custom var name should be enclosed in curly braces.
     * Var names are the MetaKey enum names without underscore symbol, matched case-insensitively: <code>{customvar}</code>.
     * If there is no such var in the map it will be replaced with empty string.
     * @param template template string with custom vars to replace
     * @param dataSource Data Source instance with custom vars for replacement
     * @return template with replaced custom vars, original string if data source is null,
     * or null if data source has no custom vars
     */
    public static String replaceCustomVars(String template, DataSource dataSource) {
        return dataSource != null ? replaceCustomVars(template, dataSource.getCustomVars()) : template;
    }

    /**
     * Replace defined var names in specified template with its corresponding values defined in the map.
     * <p/>
     * Custom var name should be enclosed in curly braces.
     * Var names are the MetaKey enum names without underscore symbol, matched case-insensitively: <code>{customvar}</code>.
     * If there is no such var in the map it will be replaced with empty string.
     * @param template template string with custom vars to replace
     * @param customVars custom vars map
     * @return template with replaced custom vars, original string if it has no placeholders,
     * or null if custom vars map or template is empty or the result is empty
     */
    public static String replaceCustomVars(String template, Map<MetaKey, String> customVars) {
        // Null, not the template, comes back when there is nothing to substitute with, so callers
        // must handle null even for a non-empty template.
        if (customVars == null || customVars.isEmpty() || TextUtils.isEmpty(template)) {
            return null;
        }
        // A template lacking either brace is returned unchanged without running any regex.
        if (!hasPlaceHolders(template)) {
            return template;
        }
        String result = template;
        for (Map.Entry<MetaKey, String> customVarEntry : customVars.entrySet()) {
            // A constant named CUSTOM_VAR becomes "customvar", and the (?i) flag lets
            // "{CustomVar}" and "{CUSTOMVAR}" match it too.
            String key = customVarEntry.getKey().name().replace("_", "").toLowerCase(Locale.US);
            String placeHolder = "(?i)\\{" + key + "\\}";
            // The value is taken as written, "$" and "\" included; a null value counts as empty.
            String var = customVarEntry.getValue();
            result = result.replaceAll(placeHolder, var == null ? "" : Matcher.quoteReplacement(var));
            if (TextUtils.isEmpty(result)) {
                // special case when complete string contains only custom var and it's value defined as empty
                return null;
            }
            // Stops as soon as no brace pair is left, so the remaining map entries are skipped.
            if (!hasPlaceHolders(result)) {
                // no more custom vars remained in result
                return result;
            }
        }
        if (!TextUtils.isEmpty(result)) {
            // clean from custom vars that left in result and have no values
            if (hasPlaceHolders(result)) {
                // Drops every leftover brace group with no braces inside, e.g. "a{x}b" becomes
                // "ab"; for "{a{b}}" only "{b}" is removed.
                String regex = "\\{[^{}]*\\}";
                result = result.replaceAll(regex, "");
            }
        }
        return TextUtils.isEmpty(result) ? null : result;
    }

    /**
     * True when both braces occur anywhere and in any order, so "}x{" counts; this is only a cheap
     * pre-check, not a match.
     */
    private static boolean hasPlaceHolders(String template) {
        return template.contains("{") && template.contains("}");
    }
}
