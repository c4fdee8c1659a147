/*
 * Stand-in for Agora RTC's io.agora.rtc.RtcEngine (the native SDK, its voice servers and sound
 * are not available here). It keeps the channels of this process in memory and reports joins,
 * leaves, mutes and volumes to the event handler on a worker thread, without any sound. Volumes
 * are reported as 0, since nothing is captured. Audio recording writes an empty file.
 */
package io.agora.rtc;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class RtcEngine {

    /** Engines that joined each channel name, across this process. */
    private static final Map<String, List<RtcEngine>> CHANNELS = new HashMap<>();

    private final IRtcEngineEventHandler handler;
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "rtc-engine");
        t.setDaemon(true);
        return t;
    });
    private String channel;
    private int uid;
    private int clientRole = Constants.CLIENT_ROLE_BROADCASTER;
    private boolean localMuted;
    private boolean remoteMuted;
    private ScheduledFuture<?> volumeTimer;

    private RtcEngine(IRtcEngineEventHandler handler) {
        this.handler = handler;
    }

    public static RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        return new RtcEngine(handler);
    }

    /**
     * Ignored, as are setAudioProfile and setEnableSpeakerphone: each returns 0 and changes
     * nothing here, while the SDK applies the setting.
     */
    public int setChannelProfile(int profile) {
        return 0;
    }

    public int setClientRole(int role) {
        clientRole = role;
        return 0;
    }

    public int setAudioProfile(int profile, int scenario) {
        return 0;
    }

    /** Joins the channel; uid 0 gets a number of its own. The others in it are told. */
    public int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
        if (channelName == null || channelName.isEmpty()) {
            return -2;
        }
        List<RtcEngine> others;
        synchronized (CHANNELS) {
            if (channel != null) {
                return -17;
            }
            channel = channelName;
            // When 0 is passed the SDK assigns a uid itself; here it is the low 31 bits of
            // System.nanoTime(), so it is never negative.
            uid = optionalUid != 0 ? optionalUid : (int) (System.nanoTime() & 0x7fffffff);
            List<RtcEngine> members = CHANNELS.computeIfAbsent(channelName, k -> new ArrayList<>());
            others = new ArrayList<>(members);
            members.add(this);
        }
        final int joinedUid = uid;
        // elapsed is always 0 here, where the SDK gives the milliseconds since joinChannel was
        // called.
        worker.execute(() -> handler.onJoinChannelSuccess(channelName, joinedUid, 0));
        for (RtcEngine other : others) {
            // Members are announced whatever their role, while in the SDK's live-broadcasting
            // profile only hosts trigger onUserJoined.
            worker.execute(() -> handler.onUserJoined(other.uid, 0));
            other.worker.execute(() -> other.handler.onUserJoined(joinedUid, 0));
        }
        return 0;
    }

    public int leaveChannel() {
        List<RtcEngine> others;
        synchronized (CHANNELS) {
            if (channel == null) {
                return 0;
            }
            List<RtcEngine> members = CHANNELS.get(channel);
            members.remove(this);
            others = new ArrayList<>(members);
            if (members.isEmpty()) {
                CHANNELS.remove(channel);
            }
            channel = null;
        }
        final int leftUid = uid;
        for (RtcEngine other : others) {
            other.worker.execute(() -> other.handler.onUserOffline(leftUid, Constants.USER_OFFLINE_QUIT));
        }
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        localMuted = muted;
        List<RtcEngine> others = othersInChannel();
        final int mutedUid = uid;
        for (RtcEngine other : others) {
            other.worker.execute(() -> other.handler.onUserMuteAudio(mutedUid, muted));
        }
        return 0;
    }

    public int muteAllRemoteAudioStreams(boolean muted) {
        remoteMuted = muted;
        return 0;
    }

    public int setEnableSpeakerphone(boolean enabled) {
        return 0;
    }

    /**
     * Reports the volumes of the channel every interval ms (volume 0: there is no sound); an
     * interval of 0 or less stops the reports.
     */
    public int enableAudioVolumeIndication(int interval, int smooth) {
        if (volumeTimer != null) {
            volumeTimer.cancel(false);
            volumeTimer = null;
        }
        if (interval > 0) {
            volumeTimer = worker.scheduleAtFixedRate(this::reportVolumes, interval, interval, TimeUnit.MILLISECONDS);
        }
        return 0;
    }

    private void reportVolumes() {
        if (channel == null) {
            return;
        }
        List<IRtcEngineEventHandler.AudioVolumeInfo> speakers = new ArrayList<>();
        if (clientRole == Constants.CLIENT_ROLE_BROADCASTER && !localMuted) {
            speakers.add(new IRtcEngineEventHandler.AudioVolumeInfo(0, 0));
        }
        if (!remoteMuted) {
            for (RtcEngine other : othersInChannel()) {
                if (other.clientRole == Constants.CLIENT_ROLE_BROADCASTER && !other.localMuted) {
                    speakers.add(new IRtcEngineEventHandler.AudioVolumeInfo(other.uid, 0));
                }
            }
        }
        handler.onAudioVolumeIndication(speakers.toArray(new IRtcEngineEventHandler.AudioVolumeInfo[0]), 0);
    }

    /** Starts a recording of the channel's sound into filePath: an empty file here. */
    public int startAudioRecording(String filePath, int quality) {
        if (filePath == null) {
            return -2;
        }
        try {
            File file = new File(filePath);
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            file.createNewFile();
        } catch (IOException e) {
            return -1;
        }
        return 0;
    }

    public int stopAudioRecording() {
        return 0;
    }

    private List<RtcEngine> othersInChannel() {
        synchronized (CHANNELS) {
            List<RtcEngine> members = channel == null ? null : CHANNELS.get(channel);
            List<RtcEngine> others = members == null ? new ArrayList<>() : new ArrayList<>(members);
            others.remove(this);
            return others;
        }
    }
}
