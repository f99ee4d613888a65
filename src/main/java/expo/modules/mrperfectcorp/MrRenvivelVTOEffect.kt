/*
 * Record read from the effect prop, identifying an effect and its product.
 */
package expo.modules.mrperfectcorp

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class MrRenvivelVTOEffect : Record {
  @Field
  val guid: String = ""

  @Field
  val productGuid: String = ""
}
