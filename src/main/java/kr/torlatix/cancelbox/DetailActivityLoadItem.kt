/*
 * Fetches this activity's item as JSON from Api, keyed by id.
 */
package kr.torlatix.cancelbox

import org.json.JSONObject

internal fun DetailActivity.loadItem(): JSONObject =
    Api.item(this, id)
