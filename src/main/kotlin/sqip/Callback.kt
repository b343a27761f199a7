/*
 * Single-method interface that hands one result to the caller; because it is a fun interface, a
 * lambda can serve as one.
 */
package sqip

fun interface Callback<T> {
  fun onResult(result: T)
}
