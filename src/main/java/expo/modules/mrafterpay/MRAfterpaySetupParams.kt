package expo.modules.mrafterpay

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * Parameters of setup; an environment other than "production" means the sandbox.
 */
class MRAfterpaySetupParams : Record {
  @Field
  val minAmount: Double = 0.0

  @Field
  val maxAmount: Double = 0.0

  @Field
  val environment: String = ""
}
