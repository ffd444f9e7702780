package co.ab180.airbridge

/**
 * Receives the result of an asynchronous SDK call: onSuccess then onComplete, or onFailure.
 */
interface AirbridgeCallback<T> {
    /**
     * If this throws, the SDK catches the exception and calls onFailure, so both can run.
     */
    fun onSuccess(result: T)

    fun onFailure(throwable: Throwable)

    fun onComplete()
}
