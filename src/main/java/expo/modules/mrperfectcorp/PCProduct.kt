/*
 * Record of a product's descriptive fields, all mutable strings that start empty, so an unset
 * field is never null.
 */
package expo.modules.mrperfectcorp

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class PCProduct : Record {
  @Field
  var name: String = ""

  @Field
  var code: String = ""

  @Field
  var guid: String = ""

  @Field
  var productGuid: String = ""

  @Field
  var longName: String = ""

  @Field
  var customerInfo: String = ""

  @Field
  var thumbnailUrl: String = ""
}
