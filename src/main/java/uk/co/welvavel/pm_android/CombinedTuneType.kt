/*
 * Each constant pairs a tune type with a time signature, and no pair appears twice, so a lookup on
 * both parts finds at most one entry. description() builds a display label from the two parts, and
 * bpm() gives a default tempo per entry from the shared constants in the companion object.
 * fromComponents() goes the other way: it turns a separate tune type and time signature back into
 * an entry, and falls back to unknown when the pair is not listed.
 */
package uk.co.welvavel.pm_android

import java.util.NoSuchElementException

enum class CombinedTuneType constructor(val tuneType: MetronomeSession.TuneType, val timeSig: TimeSignature) {
	march_2_4(MetronomeSession.TuneType.march, TimeSignature.ts_2_4),
	march_3_4(MetronomeSession.TuneType.march, TimeSignature.ts_3_4),
	march_4_4(MetronomeSession.TuneType.march, TimeSignature.ts_4_4),
	march_5_4(MetronomeSession.TuneType.march, TimeSignature.ts_5_4),
	march_6_8(MetronomeSession.TuneType.march, TimeSignature.ts_6_8),
	march_9_8(MetronomeSession.TuneType.march, TimeSignature.ts_9_8),
	march_12_8(MetronomeSession.TuneType.march, TimeSignature.ts_12_8),
	strathspey(MetronomeSession.TuneType.strathspey, TimeSignature.ts_4_4),
	reel(MetronomeSession.TuneType.reel, TimeSignature.ts_2_2),
	jig_6_8(MetronomeSession.TuneType.jig, TimeSignature.ts_6_8),
	jig_9_8(MetronomeSession.TuneType.jig, TimeSignature.ts_9_8),
	jig_12_8(MetronomeSession.TuneType.jig, TimeSignature.ts_12_8),
	hornpipe(MetronomeSession.TuneType.hornpipe, TimeSignature.ts_2_4),
	air_2_4(MetronomeSession.TuneType.air, TimeSignature.ts_2_4),
	air_3_4(MetronomeSession.TuneType.air, TimeSignature.ts_3_4),
	air_4_4(MetronomeSession.TuneType.air, TimeSignature.ts_4_4),
	air_6_8(MetronomeSession.TuneType.air, TimeSignature.ts_6_8),
	air_9_8(MetronomeSession.TuneType.air, TimeSignature.ts_9_8),
	intro_2_4(MetronomeSession.TuneType.intro, TimeSignature.ts_2_4),
	intro_3_4(MetronomeSession.TuneType.intro, TimeSignature.ts_3_4),
	intro_4_4(MetronomeSession.TuneType.intro, TimeSignature.ts_4_4),
	intro_5_4(MetronomeSession.TuneType.intro, TimeSignature.ts_5_4),
	intro_6_8(MetronomeSession.TuneType.intro, TimeSignature.ts_6_8),
	intro_9_8(MetronomeSession.TuneType.intro, TimeSignature.ts_9_8),
	intro_12_8(MetronomeSession.TuneType.intro, TimeSignature.ts_12_8),
	unknown(MetronomeSession.TuneType.unknown, TimeSignature.unknown);

	/**
	 * Strathspey, reel, hornpipe and intro show only the tune type's text, because each is keyed
	 * by its type alone here. Unknown shows only the time signature. March, jig and air prefix the
	 * time signature, so march_6_8 gives the 6/8 description, a space, then the march description.
	 */
	fun description(): String {
		return when (tuneType) {
			MetronomeSession.TuneType.strathspey -> tuneType.description()
			MetronomeSession.TuneType.reel -> tuneType.description()
			MetronomeSession.TuneType.hornpipe -> tuneType.description()
			MetronomeSession.TuneType.intro -> tuneType.description()
			MetronomeSession.TuneType.unknown -> timeSig.description
			else -> timeSig.description + " " + tuneType.description()
		}
	}

	/**
	 * The when has no else branch, so adding an entry will not compile until it is given a tempo
	 * here. Intro entries reuse the march tempo for the same time signature.
	 */
	fun bpm(): Double {
		return when (this) {
			march_2_4 -> march_2_4_Bpm
			march_3_4 -> march_x_4_Bpm
			march_4_4 -> march_x_4_Bpm
			march_5_4 -> march_x_4_Bpm
			march_6_8 -> march_6_8_Bpm
			march_9_8 -> march_6_8_Bpm
			march_12_8 -> march_6_8_Bpm
			reel -> reelBpm
			jig_6_8 -> jigBpm
			jig_9_8 -> jigBpm
			jig_12_8 -> jigBpm
			hornpipe -> hornpipeBpm
			air_2_4 -> airBpm
			air_3_4 -> airBpm
			air_4_4 -> airBpm
			air_6_8 -> airBpm
			air_9_8 -> airBpm
			intro_2_4 -> march_2_4_Bpm
			intro_3_4 -> march_x_4_Bpm
			intro_4_4 -> march_x_4_Bpm
			intro_5_4 -> march_x_4_Bpm
			intro_6_8 -> march_6_8_Bpm
			intro_9_8 -> march_6_8_Bpm
			intro_12_8 -> march_6_8_Bpm
			strathspey -> strathspeyBpm
			unknown -> genericBpm
		}
	}

	companion object {

		/**
		 * This is a linear scan. first() throws NoSuchElementException when nothing matches, and
		 * that exception is swallowed, so an unlisted pair such as strathspey in 2/4 yields
		 * unknown, whose bpm() is genericBpm, 120.0.
		 */
		fun fromComponents(tuneType: MetronomeSession.TuneType, timeSig: TimeSignature): CombinedTuneType {
			try {
				return CombinedTuneType.values().first { e -> e.tuneType == tuneType && e.timeSig == timeSig }
			} catch (err: NoSuchElementException) {
			}

			return unknown
		}

		/**
		 * Several entries share a tempo: march_x_4_Bpm serves 3/4, 4/4 and 5/4, and march_6_8_Bpm
		 * serves 6/8, 9/8 and 12/8. Changing one value moves every entry mapped to it.
		 */
		const val march_2_4_Bpm = 70.0
		const val march_6_8_Bpm = 76.0
		const val march_x_4_Bpm = 85.0
		const val reelBpm = 80.0
		const val jigBpm = 120.0
		const val hornpipeBpm = 85.0
		const val strathspeyBpm = 120.0
		const val airBpm = 50.0
		const val genericBpm = 120.0
	}
}
