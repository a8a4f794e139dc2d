// Stand-in for the media library's audio sink.
package audio;

public final class AudioOutput {
    public AudioCapabilitiesTracker capabilitiesTracker;
}
