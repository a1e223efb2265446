/*
 * Android service whose lifetime brackets the local MCP server. onStartCommand starts the server
 * through McpServerManager and promotes itself to the foreground with a notification showing
 * either the port or the failure. If the server did not start, the service then stops itself.
 * onDestroy stops the server, and the service cannot be bound.
 */
package com.zallatix.app.net.mcp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import com.zallatix.app.core.T;

/**
 * 承载本机 MCP 服务的前台服务：运行期间挂一条显示端口的前台通知，服务销毁时停止 MCP 服务。
 */
public class McpForegroundService extends Service {

    private static final String CHANNEL_ID = "mcp_server";
    private static final int NOTIFICATION_ID = 8899;

    /** 启动前台服务（随之启动 MCP 服务）。 */
    public static void start(Context c) {
        Intent i = new Intent(c, McpForegroundService.class);
        // From Android 8.0 a background app must use startForegroundService, which in turn
        // requires onStartCommand to call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(i);
        else c.startService(i);
    }

    /** 停止前台服务（随之停止 MCP 服务）。 */
    public static void stop(Context c) {
        c.stopService(new Intent(c, McpForegroundService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        McpServerManager manager = McpServerManager.get(this);
        // Returns true at once if the server is already running, so a repeated start command only
        // refreshes the notification.
        boolean running = manager.start();
        // startForegroundService 之后必须调用 startForeground，失败时也先调用再停下
        Notification n = notification(running
                ? T.tr("MCP 服务运行中 · 端口 ") + manager.port()
                : T.tr("MCP 服务启动失败（端口 ") + McpServerManager.PORT + T.tr(" 可能被占用）"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10 the three-argument form declares the foreground service type. That
            // type must be one declared for this service in the manifest.
            startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFICATION_ID, n);
        }
        if (!running) stopSelf();
        // Not sticky: if the process is killed, the service is not recreated and the server stays
        // down until start is called again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        McpServerManager.get(this).stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Notification notification(String text) {
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel that already exists has no effect, so doing this on every start
            // is fine.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, T.tr("MCP 服务"),
                    NotificationManager.IMPORTANCE_LOW));
            b = new Notification.Builder(this, CHANNEL_ID);
        } else {
            b = new Notification.Builder(this);
        }
        // Marked ongoing so the user cannot swipe the notification away while the service runs.
        return b.setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(T.tr("本机 MCP 服务"))
                .setContentText(text)
                .setOngoing(true)
                .build();
    }
}
