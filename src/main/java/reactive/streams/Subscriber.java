package reactive.streams;

/**
 * Subscribers receive and process items from publishers that they have a {@link Subscription
 * subscription} to.
 */
public interface Subscriber<T> {

    /**
     * Invoked when the subscriber subscribes to a publisher via
     * {@link Publisher#subscribe(Subscriber) subscribe}.
     * @param subscription Subscription object that the subscriber can use to request items
     *                     from the publisher.
     */
    void onSubscribe(Subscription subscription);

    /**
     * Called when the publisher has finished publishing items.
     */
    void onComplete();

    /**
     * Called when the publisher encountered an error.
     */
    void onError(Throwable t);

    /**
     * Invoked every time an item is published by the publisher to which this subscriber is
     * subscribed.
     * @param item The next item that was published where this subscriber is subscribed to.
     */
    void onNext(T item);

}
