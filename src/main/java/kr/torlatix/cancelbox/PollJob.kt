/*
 * Checks watched shops in the background through JobScheduler. A periodic job and a one-shot job
 * both enter onStartJob, which runs checkNow on a worker thread and then calls jobFinished. For
 * each shop, checkShop fetches items after that shop's stored gotAt, notifies each one, and stores
 * the highest gotAt as the next starting point. A shop with no stored value is only baselined.
 */
package kr.torlatix.cancelbox

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import kotlin.concurrent.thread

/**
 * 지켜보는 매장들을 백그라운드에서 확인하는 예약 작업(잡).
 * 지켜보는 매장이 없을 시에는 바로 끝납니다.
 */
class PollJob : JobService() {

    override fun onStartJob(params: JobParameters?): Boolean {
        // Returning false means no work is pending, so jobFinished is not owed.
        if (Shops.all(this).isEmpty()) return false
        thread {
            // Errors are swallowed so that jobFinished always runs. Passing false asks for no
            // retry.
            try { checkNow(applicationContext) } catch (_: Exception) {}
            jobFinished(params, false)
        }
        return true // 비동기로 확인 중
    }

    /**
     * Returning true asks the system to reschedule the job if it is stopped mid-run.
     */
    override fun onStopJob(params: JobParameters?): Boolean = true

    companion object {
        /**
         * The two IDs are separate, so scheduling one job never replaces the other. Re-scheduling
         * the same ID replaces its pending job.
         */
        private const val JOB_ID = 4051
        private const val JOB_ID_ONCE = 4052

        /** 15분 주기 백그라운드 확인 예약 (재부팅 유지) */
        fun schedule(c: Context) {
            val js = c.getSystemService(JobScheduler::class.java) ?: return
            val info = JobInfo.Builder(JOB_ID, ComponentName(c, PollJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)                 // 재부팅 후에도 유지
                .setPeriodic(15 * 60 * 1000L)       // 15분 주기
                .build()
            try { js.schedule(info) } catch (_: Exception) {}
        }

        /** 10초 뒤 한 번만 확인 */
        fun scheduleOnce(c: Context) {
            val js = c.getSystemService(JobScheduler::class.java) ?: return
            val info = JobInfo.Builder(JOB_ID_ONCE, ComponentName(c, PollJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(10_000L)
                .build()
            try { js.schedule(info) } catch (_: Exception) {}
        }

        /** 지켜보는 매장마다 새 항목을 확인해 알립니다. 알린 개수를 반환합니다. */
        fun checkNow(c: Context): Int {
            var total = 0
            for (s in Shops.all(c)) {
                // A failing shop contributes nothing to the count, and the remaining shops still
                // run.
                try { total += checkShop(c, s.key) } catch (_: Exception) {}
            }
            return total
        }

        private fun checkShop(c: Context, key: String): Int {
            val since = Prefs.lastSeenOf(c, key)
            val arr = Api.list(c, since.ifBlank { null }, key)
            var highest = since
            var spoken = 0
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val gotAt = o.optString("gotAt")
                if (since.isBlank()) {
                    // 처음 확인하는 매장은 기준점만 잡아두고 알리지 않음
                } else {
                    Notify.show(c, o.optString("id"), o.optString("no"), o.optString("line"),
                        o.optBoolean("urgent"), key)
                    spoken++
                }
                // This is a plain string comparison, so it orders correctly only when gotAt values
                // sort lexically, as fixed-width ISO timestamps do.
                if (gotAt > highest) highest = gotAt
            }
            // The stored value is written only when it moved forward. An empty result leaves it
            // unchanged.
            if (highest.isNotBlank() && highest != since) Prefs.setLastSeenOf(c, key, highest)
            return spoken
        }
    }
}
