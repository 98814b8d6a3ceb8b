package kr.torlatix.cancelbox

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/** 접수 알림. 새 접수·급한 접수·수신 중(ongoing) 채널을 두고, 누르면 그 매장의 상세 화면을 연다. */
object Notify {
    private const val CH_NEW = "new"
    private const val CH_URGENT = "urgent"
    private const val CH_STREAM = "stream"   // StreamService 의 상주 알림

    fun ensureChannels(c: Context) {
        val nm = c.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannels(listOf(
            NotificationChannel(CH_NEW, c.getString(R.string.notify_channel), NotificationManager.IMPORTANCE_HIGH),
            NotificationChannel(CH_URGENT, c.getString(R.string.notify_channel_urgent), NotificationManager.IMPORTANCE_HIGH),
            NotificationChannel(CH_STREAM, c.getString(R.string.notify_channel_stream), NotificationManager.IMPORTANCE_LOW)
        ))
    }

    /** 접수 한 건 = 알림 한 개. 같은 접수가 다시 오면 같은 알림을 고쳐 쓴다. */
    fun show(c: Context, id: String, no: String, line: String, urgent: Boolean, shopKey: String) {
        val nm = c.getSystemService(NotificationManager::class.java) ?: return
        ensureChannels(c)
        val tag = "$shopKey/$id".hashCode()
        val open = Intent(c, DetailActivity::class.java).putExtra("id", id).putExtra("shopKey", shopKey)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val pi = PendingIntent.getActivity(c, tag, open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = Notification.Builder(c, if (urgent) CH_URGENT else CH_NEW)
            .setContentTitle(if (urgent) "🔴 긴급 · 접수 $no" else "새 접수 $no")
            .setContentText(line)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        // 알림 권한이 없으면(13+ 거부) 조용히 넘어간다.
        try { nm.notify(tag, n) } catch (_: SecurityException) {}
    }
}
