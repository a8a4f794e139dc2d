// Stand-in for the media library's state transform.
package player;

public interface StateTransform {
    Object apply(Object state);
}
