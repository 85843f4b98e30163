/*
 * The outcome handed to ResultHandler.onResult: OK when a request that waited in the client queue
 * has gone out to the server.
 */
package unnamed;

public final class Result {
    public static final Result OK = new Result();

    private Result() {
    }
}
