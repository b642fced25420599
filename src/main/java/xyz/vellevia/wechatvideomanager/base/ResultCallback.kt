/*
 * Generic single-method callback delivering one value of type T to onResult.
 */
package xyz.vellevia.wechatvideomanager.base

interface ResultCallback<T> {
  fun onResult(result: T)
}
