package uk.co.welvavel.pm_android

/**
 * Top-level collection name and its subcollection name; stored data is found only under these
 * exact strings.
 */
const val sharedSetsCollection = "pmSharedSets"
const val sharedSetsSharersCollection = "sharers"

/**
 * Top-level collection name and its subcollection name; stored data is found only under these
 * exact strings.
 */
const val userDataCollection = "pmUserData"
const val userDataSessionsCollection = "sessions"
