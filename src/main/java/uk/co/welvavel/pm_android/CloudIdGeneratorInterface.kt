/*
 * Contract for supplying new session document ids, possibly null.
 */
package uk.co.welvavel.pm_android

interface CloudIdGeneratorInterface {
    fun generateNewSessionDocumentId(): String?
}
