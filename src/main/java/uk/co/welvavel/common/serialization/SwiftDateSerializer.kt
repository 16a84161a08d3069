package uk.co.welvavel.common.serialization

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object SwiftDateSerializer : KSerializer<Date> {
  override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("Date", PrimitiveKind.STRING)

  /**
   * Locale.ROOT keeps the digits the same on every device. The default time zone is used, so text
   * written in one zone reads back shifted in another. A SimpleDateFormat is not thread-safe, so
   * each use gets its own.
   */
  private val df get() = SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS", Locale.ROOT)

  override fun serialize(encoder: Encoder, value: Date) {
    df.format(value)
        .let(encoder::encodeString)
  }

  override fun deserialize(decoder: Decoder): Date {
    // parse throws ParseException on malformed text. The null branch only covers its nullable
    // return type.
    return df.parse(decoder.decodeString()) ?: throw SerializationException(
        "Unable to deserialize date"
    )
  }
}
