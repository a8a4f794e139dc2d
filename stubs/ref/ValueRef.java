// Stand-in for the media library's reference holder.
package ref;

public final class ValueRef {
    public Object value;

    public ValueRef(Object value) {
        this.value = value;
    }
}
