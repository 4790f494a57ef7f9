package ru.lormetor.unlimited.ui

/**
 * Phases of the key rotation flow: [Idle], then [Warning], then [Confirm].
 */
enum class KeyRotationPhase { Idle, Warning, Confirm }
