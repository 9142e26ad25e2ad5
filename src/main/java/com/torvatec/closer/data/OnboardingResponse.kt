/*
 * Pairs a success flag with an onboarding list that may be null.
 */
package com.torvatec.closer.data

data class OnboardingResponse(
    val success: Boolean,
    val payload: List<Onboarding>?
)
