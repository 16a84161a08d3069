package uk.co.welvavel.common.thirdparty.paperonboarding

import java.io.Serializable

/**
 * One onboarding page: its texts, its colours, the large icon it shows and the small icon that
 * stands for it in the bar of pages. Serializable so the pages travel in the fragment's arguments.
 */
data class PaperOnboardingPage(
    val title: String,
    val description: String,
    val bgColor: Int,
    val contentIconRes: Int,
    val bottomBarIconRes: Int,
    val titleColor: Int,
    val descriptionColor: Int
) : Serializable
