// Stand-in for the media library's decoder initialization stats.
package player;

public final class DecoderStats {
}
