// Stand-in for the TRIP server: a failed request, answered as <ERROR RC="rc">message</ERROR>.
package standin;

public class TripError extends Exception {
    public final int rc;

    public TripError(int rc, String message) {
        super(message);
        this.rc = rc;
    }
}
