package reactive.streams;

/**
 * A subscription links a {@link Publisher publisher} and a {@link Subscriber subscriber}.
 * The subscriber receives it via {@link Subscriber#onSubscribe(Subscription) onSubscribe}.
 */
public interface Subscription {

    /**
     * Requests items from the publisher for this subscription's subscriber.
     * @param n The amount of items to request from the publisher.
     */
    void request(long n);

    /**
     * Signals that the subscriber no longer wants to receive items.
     */
    void cancel();

}
