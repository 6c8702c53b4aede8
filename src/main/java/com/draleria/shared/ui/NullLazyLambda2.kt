package com.draleria.shared.ui

object NullLazyLambda2 : (Any?) -> Nothing? {
    /**
     * Answers null for every argument, whatever its type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
