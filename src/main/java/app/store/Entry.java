package app.store;

/**
 * One entry of a DataStore.
 */
public interface Entry {
}
