/*
 * Room converter that stores a billing Purchase as one string, its original JSON and signature
 * joined by a pipe, and splits it apart again on read.
 */
package uk.co.welvavel.common.iab.v2.localdb

import androidx.room.ProvidedTypeConverter
import androidx.room.TypeConverter
import com.android.billingclient.api.Purchase

@Suppress("UNUSED")
@ProvidedTypeConverter
class PurchaseTypeConverter {

  @TypeConverter
  fun toPurchase(data: String): Purchase =
      data.split('|')
          .let { Purchase(it[0], it[1]) }

  @TypeConverter
  fun toString(purchase: Purchase): String =
      "${purchase.originalJson}|${purchase.signature}"
}
