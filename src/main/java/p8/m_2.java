package p8;

import java.util.Collections;
import java.util.Map;

public final class m_2 {
    /** The empty config: every value keeps its current setting. */
    public static final Map<Object, Object> i = Collections.emptyMap();
}
