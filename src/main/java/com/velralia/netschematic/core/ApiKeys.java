package com.velralia.netschematic.core;

/**
 * API Key 的规范化与格式检查。
 */
public final class ApiKeys {

    /** Authorization 头可接受的 Key 最大长度。 */
    private static final int MAX_LENGTH = 4096;

    private ApiKeys() {
    }

    /** 去除首尾空白；{@code null} 或空白得到空串，从不返回 {@code null}。 */
    public static String normalize(String key) {
        return key == null ? "" : key.trim();
    }

    /**
     * Key 能否原样放进 {@code Authorization: Bearer} 头。空串视为安全（清除 Key 必须可行）；
     * 控制字符、空白、非 ASCII 字符与超长值均不安全。
     */
    public static boolean isSafe(String key) {
        if (key == null || key.length() > MAX_LENGTH) {
            return false;
        }
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            if (c <= 0x20 || c >= 0x7F) {
                return false;
            }
        }
        return true;
    }
}
