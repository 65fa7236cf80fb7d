/*
 * Example: a builder holding Point(x=1, y=, with value 2 and tail ), gives Point(x=1, y=2).
 */
package integrity;

/**
 * Outlined tail of the data classes' toString: appends the last value and the closing text.
 */
public final class StringBuilders {

    public static String appendAndBuild(StringBuilder sb, String value, String tail) {
        return sb.append(value).append(tail).toString();
    }
}
