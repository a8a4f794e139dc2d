package common;

/** The value of a task that has no result. */
public final class Unit {
    public static final Unit INSTANCE = new Unit();

    private Unit() {}
}
