package reactive.streams;

/**
 * Publishers produce items and send them to their subscribers
 */
public interface Publisher<T> {

    /**
     * Subscribes the given subscriber to this publisher.
     * @param subscriber The subscriber to receive events
     */
    void subscribe(Subscriber<? super T> subscriber);

}
