/*
 * Escapes text for HTML by replacing each of five markup characters with its entity, one character
 * at a time, and copying every other character as it is; a null or empty string comes back
 * unchanged.
 */
package com.solmevex.kqgiscore.base;

public class StringUtils {
    static String encodeHtml(String str) {
        if (isEmpty(str)) {
            return str;
        }

        // Example: the input a<b&'c' becomes a&lt;b&amp;&#39;c&#39;.
        StringBuilder w = new StringBuilder();
        for( int i = 0, len = str.length(); i < len; i++ ) {
            char cur = str.charAt(i);
            switch (cur) {
                // The ampersand gets its own entity so text that already holds "&lt;" comes out as
                // "&amp;lt;" and not as a bare "<".
                case '&':
                    w.append("&amp;");
                    break;
                case '>':
                    w.append("&gt;");
                    break;
                case '<':
                    w.append("&lt;");
                    break;
                case '"':
                    w.append("&quot;");
                    break;
                case '\'':
                    w.append("&#39;");
                    break;
                default:
                    w.append(cur);
            }
        }
        return w.toString();
    }
    private static boolean isEmpty(String string) {
        return string == null || string.length() == 0;
    }
}
