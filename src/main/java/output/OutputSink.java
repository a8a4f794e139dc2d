package output;

/** Receives the averaged live input, block by block. */
public interface OutputSink {
    void write(byte[] block);
}
