package retry

/** What to do after a load error; types 0 and 1 retry after [retryDelayMs]. */
class ErrorAction(@JvmField val type: Int, @JvmField val retryDelayMs: Long, @JvmField val resetErrorCount: Boolean) {
    fun isRetry() = type == 0 || type == 1
}

/** How often loads are retried. */
class RetryPolicy {
    fun minRetryCount(dataType: Int) = if (dataType == 7) 6 else 3
}
