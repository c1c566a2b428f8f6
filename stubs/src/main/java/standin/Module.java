// Stand-in for the TRIP server: a group of request handlers, found through
// META-INF/services/standin.Module (one class name a line).
package standin;

public interface Module {
    /** Registers this module's handlers (Handlers.on); called once per JVM. */
    void register();

    /** Fills a new store (sample data etc.); called for every Store created. */
    default void init(Store store) {
    }
}
