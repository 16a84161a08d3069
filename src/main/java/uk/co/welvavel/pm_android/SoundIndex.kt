/*
 * Names three sound channels with captions; ordinals index the volume lists.
 */
package uk.co.welvavel.pm_android

enum class SoundIndex(val description: String) {
    accent("ACCENT"),
    mainBeat("MAIN BEAT"),
    rhythm("RHYTHM")
}
