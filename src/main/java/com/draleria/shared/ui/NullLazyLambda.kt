/*
 * A function object that ignores its item and always returns null.
 */
package com.draleria.shared.ui

object NullLazyLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
