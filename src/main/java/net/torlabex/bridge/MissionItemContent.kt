/*
 * Renders one mission row of a lazy list as an OSD tile, where a tap hands that row's mission to
 * the pick callback.
 */
package net.torlabex.bridge

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import java.util.Locale
import net.torlabex.bridge.ui.OsdTile

class MissionItemContent(private val items: List<ApiClient.MissionSummary>, private val onPick: (ApiClient.MissionSummary) -> Unit) {
                @Composable
                operator fun invoke(scope: LazyItemScope, index: Int) {
                    // The index must lie within items, or the list lookup throws.
                    val missionItem = items[index]
                    // Upper-casing with Locale.ROOT keeps the label the same on every device
                    // locale.
                    OsdTile("MSN", missionItem.name.uppercase(Locale.ROOT), missionItem.status, onClick = PickMissionAction(onPick, missionItem))
                }
            }
