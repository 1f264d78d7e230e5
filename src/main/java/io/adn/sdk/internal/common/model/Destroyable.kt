/*
 * Something that can be torn down with a single destroy() call.
 */
package io.adn.sdk.internal.common.model

internal interface Destroyable {
    fun destroy()
}
