package lang;

import java.util.Objects;

public final class Strings {
    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
