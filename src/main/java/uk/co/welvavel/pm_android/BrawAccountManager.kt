package uk.co.welvavel.pm_android

/**
 * The same prefix goes in front of every collection name, so all three change together.
 */
const val usersCollection: String = testingPrefix + "users"

const val testingPrefix: String = ""

const val premiumUsersCollection: String = testingPrefix + "pmPremiumUsers"

const val userUsageCollection: String = testingPrefix + "pmUserUsage"
