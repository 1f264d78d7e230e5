/*
 * A tap position as two whole-number coordinates.
 */
package io.adn.sdk.internal.ui.common.model

data class ClickPosition(val x: Int, val y: Int)
