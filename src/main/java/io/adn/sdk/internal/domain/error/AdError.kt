/*
 * One error kind, and an exception that carries it with a message.
 */
package io.adn.sdk.internal.domain.error

internal enum class AdError { AssetRenderingError }

internal class AdException(val error: AdError, message: String) : Exception(message)
