package xyz.vellevia.wechatvideomanager.callbacks

/**
 * Told how a deletion ended.
 */
interface DeleteCallback {
    fun onDeleteSuccess()
    fun onDeleteFailure()
}
