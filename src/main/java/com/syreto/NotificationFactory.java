/*
 * Wraps a Context to define the app's notification channels and post notifications on them. The
 * constructor creates five channels on Android O and later, so an instance can post right away,
 * and callers use the public channel ID constants. getNotificarionId and getNotificarionUri map a
 * channel ID to a fixed notification id and a raw sound resource; the four-argument
 * createNotification uses both. The createNotification overloads differ only in how the tap
 * action, the id and the sound are supplied. On O and later the channel's settings govern sound
 * and importance; before O, sound and vibration are set on each builder instead.
 */
package com.syreto;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class NotificationFactory extends ContextWrapper {

    /**
     * Channel IDs shared with callers; each selects a notification id in getNotificarionId and a
     * sound in getNotificarionUri.
     */
    public static String CHANNEL_ID_LOCALIZACAO = "channel-localization";
    public static String CHANNEL_ID_MSGINFO = "channel-mensagens";
    public static String CHANNEL_ID_SERVICO = "channel-servicos";
    public static String CHANNEL_ID_COTACAO = "channel-cotacao";
    public static String CHANNEL_ID_SERVICO_SEGUNDO_PLANO = "channel-background";

    private static final String TAG = "APP_MAPP_FIREBASE";

    public NotificationFactory(Context base) {
        super(base);
        createNotificationChannel();
    }



    /**
     * Maps each channel to one fixed id, so a new notification on the same channel replaces the
     * previous one. MSGINFO gives 523, SERVICO 673, LOCALIZACAO 777, SEGUNDO_PLANO 829, and
     * COTACAO or any unknown ID falls to 998.
     */
    public int getNotificarionId(String channelId) {
        int notificarionId = 998;
        if (channelId.equals(CHANNEL_ID_MSGINFO)) {
            notificarionId = 523;
        } else if (channelId.equals(CHANNEL_ID_SERVICO)) {
            notificarionId = 673;
        } else if (channelId.equals(CHANNEL_ID_LOCALIZACAO)) {
            notificarionId = 777;
        } else if (channelId.equals(CHANNEL_ID_SERVICO_SEGUNDO_PLANO)) {
            notificarionId = 829;
        }
        Log.i(TAG, "NotificationFactory - ChannelId  " + channelId + " notificarionId  " + notificarionId);
        return notificarionId;
    }



    /**
     * Builds an android.resource URI from the package name and a raw resource id. MSGINFO gets
     * notification_mensagem and SEGUNDO_PLANO gets notification_background_location. SERVICO,
     * COTACAO, LOCALIZACAO and unknown IDs all get notification_servico.
     */
    public Uri getNotificarionUri(String channelId) {
        Uri soundUri;
        Log.i(TAG, "getNotificarionUri - ChannelId  " + channelId);
        if (channelId.equals(CHANNEL_ID_MSGINFO)) {
            soundUri = Uri.parse(
                    ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                            getApplicationContext().getPackageName() + "/" + R.raw.notification_mensagem);
        } else if (channelId.equals(CHANNEL_ID_SERVICO)) {
            soundUri = Uri.parse(
                    ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                            getApplicationContext().getPackageName() + "/" + R.raw.notification_servico);
        } else if (channelId.equals(CHANNEL_ID_SERVICO_SEGUNDO_PLANO)) {
            soundUri = Uri.parse(
                    ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                            getApplicationContext().getPackageName() + "/" + R.raw.notification_background_location);
        } else if (channelId.equals(CHANNEL_ID_COTACAO)) {
            soundUri = Uri.parse(
                    ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                            getApplicationContext().getPackageName() + "/" + R.raw.notification_servico);
        } else {
            soundUri = Uri.parse(
                    ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                            getApplicationContext().getPackageName() + "/" + R.raw.notification_servico);
        }
        return soundUri;
    }

    /**
     * Runs on every construction. Creating a channel whose ID already exists does not change its
     * sound or importance, so later edits here do not reach installed channels. The localization
     * channel gets low importance and no custom sound; the others get high importance and their
     * raw sound.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Uri soundMsgInfoUri = Uri.parse(
                    ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                            getApplicationContext().getPackageName() + "/" + R.raw.notification_mensagem);
            Uri soundServicoUri = Uri.parse(
                    ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                            getApplicationContext().getPackageName() + "/" + R.raw.notification_servico);

            Uri soundCotacaoUri = Uri.parse(
                    ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                            getApplicationContext().getPackageName() + "/" + R.raw.notification_servico);

            Uri soundLocalizacaoUri = Uri.parse(
                    ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                            getApplicationContext().getPackageName() + "/" + R.raw.break_tone_350ms);

            Uri soundBackgroundUri = Uri.parse(
                    ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                            getApplicationContext().getPackageName() + "/" + R.raw.notification_background_location);

            createBuildChannel(R.string.channel_name_msinfo, R.string.channel_description_msinfo, CHANNEL_ID_MSGINFO, soundMsgInfoUri);
            createBuildChannel(R.string.channel_name_cotacao, R.string.channel_description_cotacao, CHANNEL_ID_COTACAO, soundServicoUri);
            createBuildChannel(R.string.channel_name_servico, R.string.channel_description_servico, CHANNEL_ID_SERVICO, soundServicoUri);
            createBuildChannel(R.string.channel_name_servico_localizacao, R.string.channel_description_servico_localizacao, CHANNEL_ID_LOCALIZACAO, NotificationManager.IMPORTANCE_LOW);
            createBuildChannel(R.string.channel_name_servico_background, R.string.channel_description_channel_name_servico_background, CHANNEL_ID_SERVICO_SEGUNDO_PLANO, soundBackgroundUri);

        }


    }

    /**
     * Fixes importance at HIGH and attaches the sound with notification-sonification audio
     * attributes, which on O and later is how a channel plays a sound.
     */
    private void createBuildChannel(int channel_name, int channel_description, String channelId, Uri soundUri) {
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
        CharSequence name = getString(channel_name);
        String description = getString(channel_description);
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel channel = new NotificationChannel(channelId, name, importance);
        channel.setDescription(description);
        channel.setSound(soundUri, audioAttributes);

        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }


    /**
     * Takes the importance from the caller and sets no sound. The vibration pattern means wait 1
     * s, vibrate 1 s, then pause 1 s.
     */
    private void createBuildChannel(int channel_name, int channel_description, String channelId, int importance) {
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
        CharSequence name = getString(channel_name);
        String description = getString(channel_description);

        NotificationChannel channel = new NotificationChannel(channelId, name, importance);
        channel.setDescription(description);
        channel.setVibrationPattern(new long[]{1000, 1000, 1000});
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
    }


    public void createNotification(Intent intent, String channelId, String title, String body, int idNotification, Uri soundUri) {
        Log.i(TAG, "NotificationFactory - createNotification 1 ");

        // With these flags a tap starts a fresh task, clearing any existing one for that activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);


        PendingIntent pendingIntent = null;
        // From API 31 a PendingIntent must declare its mutability. Request code 0 with
        // FLAG_UPDATE_CURRENT means intents that match on action, data and component share one
        // PendingIntent, whose extras the latest call overwrites.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        // Before O there are no channels, so sound and vibration must be set on the notification
        // itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setSound(soundUri);
            builder.setVibrate(new long[]{1000, 1000, 1000});
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(idNotification, builder.build());
    }


    /**
     * Takes a ready PendingIntent and explicit id. The sound set in the chain is used before O; on
     * O and later the channel's sound takes precedence.
     */
    public void createNotification(PendingIntent pendingIntent, String channelId, String title, String body, int idNotification, Uri soundUri) {
        Log.i(TAG, "NotificationFactory - createNotification 1 ");

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setSound(soundUri)

                .setAutoCancel(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setSound(soundUri);
            builder.setVibrate(new long[]{1000, 1000, 1000});
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(idNotification, builder.build());
    }



    /**
     * Variant with caller-supplied id and no sound; before O only the vibration is added.
     */
    public void createNotification(PendingIntent pendingIntent, String channelId, String title, String body, int idNotification) {
        Log.i(TAG, "NotificationFactory - createNotification 3 ");

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setVibrate(new long[]{1000, 1000, 1000});
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(idNotification, builder.build());
    }




    /**
     * Derives the id and the pre-O sound from the channel ID, so posting twice on the same channel
     * replaces the earlier notification.
     */
    public void createNotification(PendingIntent pendingIntent, String channelId, String title, String body) {
        Log.i(TAG, "NotificationFactory - createNotification 2 ");

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setSound(getNotificarionUri(channelId));
            builder.setVibrate(new long[]{1000, 1000, 1000});
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(getNotificarionId(channelId), builder.build());
    }

    /**
     * Removes a posted notification by id, for example 523 for a notification posted on
     * CHANNEL_ID_MSGINFO through the four-argument overload.
     */
    public void cancel(int id) {

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.cancel(id);
    }


    /**
     * Builds but does not post a notification on the localization channel; a tap opens
     * MainActivity. PRIORITY_MIN applies before O; on O and later the channel's low importance
     * governs. The title is the app_name string followed by a fixed sentence.
     */
    public Notification createNotificationService() {
        String notificationTitle = getResources().getString(R.string.app_name) + " obteve sua localização em segundo plano.";

        Intent notificationIntent = new Intent(this.getApplicationContext(), MainActivity.class);

        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }


        return new NotificationCompat.Builder(this, CHANNEL_ID_LOCALIZACAO)
                .setContentTitle(notificationTitle)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis())
                .build();
    }
}
