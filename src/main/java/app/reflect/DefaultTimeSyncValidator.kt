/*
 * An analytics record of the DEFAULT event kind, with no extra fields.
 */
package app.reflect

internal class DefaultTimeSyncValidator : Record(AnalyticsEvent.EventKind.DEFAULT)
