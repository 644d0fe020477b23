package app.dns.report;

/**
 * What QueryLogger sends its events through; TrackerHolder is the one kind it sends with.
 */
public interface Tracker {
}
