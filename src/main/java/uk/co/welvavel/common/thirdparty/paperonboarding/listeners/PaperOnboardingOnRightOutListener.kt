package uk.co.welvavel.common.thirdparty.paperonboarding.listeners

/**
 * Told when the user swipes on past the last page.
 */
interface PaperOnboardingOnRightOutListener {
    fun onRightOut()
}
