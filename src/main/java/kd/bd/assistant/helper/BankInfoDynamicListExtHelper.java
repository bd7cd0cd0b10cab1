/*
 * Adds configured extra columns to a bank info list's show fields, chosen by the calling system.
 * The three public methods differ only in the list key they pass to appendShowFields, which reads
 * settings loaded once from a classpath properties file when the class initializes.
 */
package kd.bd.assistant.helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * 银行信息动态列表按调用系统追加显示字段，各系统的字段配置在 bankinfo-list-fields.properties
 */
public class BankInfoDynamicListExtHelper {

    /**
     * Shared by all calls and never changed after loading; a missing file leaves it empty.
     */
    private static final Properties SETTINGS = loadSettings();

    public static void setShowFieldsForAccountBank(String systemName, List<String> showFields) {
        appendShowFields("accountbank", systemName, showFields);
    }

    public static void setShowFieldsForSupplierBankInfo(String systemName, List<String> showFields) {
        appendShowFields("supplierbankinfo", systemName, showFields);
    }

    public static void setShowFieldsForCustomerBankInfo(String systemName, List<String> showFields) {
        appendShowFields("customerbankinfo", systemName, showFields);
    }

    /**
     * 追加该系统配置的字段，已有的字段不重复追加；系统名为空或没有配置时不追加
     */
    private static void appendShowFields(String list, String systemName, List<String> showFields) {
        if (StringUtils.isBlank(systemName)) {
            return;
        }
        // The key is list.system, e.g. supplierbankinfo.cas; an absent key gives an empty string
        // and so no fields, and split drops empty tokens between adjacent commas.
        for (String field : StringUtils.split(SETTINGS.getProperty(list + "." + systemName, ""), ',')) {
            field = field.trim();
            // showFields is changed in place, so it must be modifiable; new fields go after the
            // existing ones, in configured order.
            if (!field.isEmpty() && !showFields.contains(field)) {
                showFields.add(field);
            }
        }
    }

    private static Properties loadSettings() {
        Properties settings = new Properties();
        try (InputStream in = BankInfoDynamicListExtHelper.class.getResourceAsStream("/bankinfo-list-fields.properties")) {
            if (in != null) {
                // Read as UTF-8 rather than the ISO-8859-1 that Properties.load(InputStream)
                // assumes, so non-ASCII values load intact.
                settings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // Thrown while the static field initializes, so it surfaces as
            // ExceptionInInitializerError and the class cannot be used.
            throw new UncheckedIOException(e);
        }
        return settings;
    }
}
