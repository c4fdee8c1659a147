// Stand-in for the iFlytek MSC SDK (com.iflytek.cloud), which is not served: only the members the app calls.
// There is no recognition service here: the recognizer captures the microphone (16 kHz mono PCM),
// hands each buffer to onVolumeChanged as the SDK does, at the pace the microphone records it,
// and on stopListening reports one final result with no words.
package com.iflytek.cloud;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class SpeechRecognizer {
    private static final int SAMPLE_RATE = 16000;

    private final Map<String, String> params = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean listening;
    private RecognizerListener listener;
    private Thread capture;

    private SpeechRecognizer() {
    }

    public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
        SpeechRecognizer recognizer = new SpeechRecognizer();
        if (listener != null) {
            listener.onInit(ErrorCode.SUCCESS);
        }
        return recognizer;
    }

    /**
     * Values are stored only for getParameter. None of them changes the capture: no audio file is
     * written at ASR_AUDIO_PATH, and VAD_BOS or VAD_EOS never end a session, which runs until
     * stopListening or cancel. The iFlytek SDK saves the recording there and stops on silence.
     */
    public boolean setParameter(String key, String value) {
        if (SpeechConstant.PARAMS.equals(key) && value == null) {
            params.clear();
        } else {
            params.put(key, value);
        }
        return true;
    }

    public String getParameter(String key) {
        return params.get(key);
    }

    public int startListening(RecognizerListener listener) {
        if (listening) {
            return ErrorCode.ERROR_AUDIO_RECORD;
        }
        this.listener = listener;
        listening = true;
        capture = new Thread(this::captureLoop, "speech-recognizer");
        capture.start();
        main.post(() -> {
            if (this.listener != null) {
                this.listener.onBeginOfSpeech();
            }
        });
        return ErrorCode.SUCCESS;
    }

    private void captureLoop() {
        AudioRecord record = null;
        try {
            int size = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT), 1280);
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, size);
            record.startRecording();
            byte[] buffer = new byte[1280];
            long started = System.currentTimeMillis();
            long delivered = 0;
            while (listening) {
                int n = record.read(buffer, 0, buffer.length);
                if (n <= 0) {
                    Thread.sleep(40);
                    continue;
                }
                // A microphone hands over a buffer once its time (2 bytes a sample) has passed.
                delivered += n;
                long wait = started + delivered * 1000 / (SAMPLE_RATE * 2) - System.currentTimeMillis();
                if (wait > 0) {
                    Thread.sleep(wait);
                }
                byte[] data = new byte[n];
                System.arraycopy(buffer, 0, data, 0, n);
                long sum = 0;
                for (int i = 0; i + 1 < n; i += 2) {
                    sum += Math.abs((short) ((data[i] & 0xff) | (data[i + 1] << 8)));
                }
                int volume = (int) Math.min(30, sum / Math.max(1, n / 2) / 1000);
                main.post(() -> {
                    RecognizerListener l = listener;
                    if (l != null) {
                        l.onVolumeChanged(volume, data);
                    }
                });
            }
        } catch (Exception e) {
            listening = false;
            main.post(() -> {
                RecognizerListener l = listener;
                if (l != null) {
                    l.onError(new SpeechError(ErrorCode.ERROR_AUDIO_RECORD, "录音失败"));
                }
            });
        } finally {
            if (record != null) {
                try {
                    record.stop();
                } catch (Exception ignored) {
                }
                record.release();
            }
        }
    }

    public boolean isListening() {
        return listening;
    }

    /** Ends the capture; the (empty) final result follows on the main thread. */
    public void stopListening() {
        if (!listening) {
            return;
        }
        listening = false;
        main.post(() -> {
            RecognizerListener l = listener;
            if (l != null) {
                l.onEndOfSpeech();
                l.onResult(new RecognizerResult("{\"sn\":1,\"ls\":true,\"bg\":0,\"ed\":0,\"ws\":[]}"), true);
            }
        });
    }

    /** Ends the capture without a result. */
    public void cancel() {
        listening = false;
        listener = null;
    }

    public boolean destroy() {
        cancel();
        return true;
    }
}
