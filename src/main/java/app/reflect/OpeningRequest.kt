/*
 * Bundles an opening decision with the trigger action and the reader it applies to.
 */
package app.reflect

import com.assaabloy.mobilekeys.api.ble.OpeningTriggerAction
import com.assaabloy.mobilekeys.api.ble.Reader

data class OpeningRequest(val credential: OpeningDecision,
                          val action: OpeningTriggerAction,
                          val reader: Reader)
