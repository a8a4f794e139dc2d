package tasks;

/** Work that a thread runs. */
public interface Task {
    Object call();
}
