/*
 * Passes report id and why to Api.purge and returns its Boolean result.
 */
package kr.torlatix.cancelbox

internal fun DetailActivity.purgeReport(id: String, why: String): Boolean = Api.purge(applicationContext, id, why)
