package net.torlabex.bridge

import androidx.compose.runtime.MutableState

/** The `() -> Unit` that navigates to [Screen.Missions]. */
internal class NavigateToMissions(private val screen: MutableState<Screen>) : () -> Unit { override fun invoke() { screen.value = Screen.Missions } }
