// Stand-in for the media library's media period id.
package source;

import java.util.Objects;

public final class PeriodId {
    public final Object uid;
    public final boolean ad;

    public PeriodId(Object uid, boolean ad) {
        this.uid = uid;
        this.ad = ad;
    }

    public boolean isAd() {
        return ad;
    }

    /**
     * Compares only uid and the ad flag; the library's id also compares ad indices.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof PeriodId && Objects.equals(uid, ((PeriodId) other).uid) && ad == ((PeriodId) other).ad;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uid, ad);
    }
}
