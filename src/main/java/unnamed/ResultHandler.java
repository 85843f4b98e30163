package unnamed;

/**
 * Receives results and errors.
 */
public interface ResultHandler {
    public void onResult(final Result result);

    public boolean onError(final ServiceException exception);
}
