/*
 * Serializable Timestamp shape of whole seconds plus nanoseconds, visible only within this file.
 */
package uk.co.welvavel.common.serialization

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("Timestamp")
private class TimestampSurrogate(
  val seconds: Long,
  val nanoseconds: Int
)
