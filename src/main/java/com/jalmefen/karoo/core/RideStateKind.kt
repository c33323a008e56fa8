package com.jalmefen.karoo.core

/** The ride-state kinds [RideTracker] acts on. */
enum class RideStateKind { IDLE, RECORDING, PAUSED }
