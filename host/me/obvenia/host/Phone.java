package me.obvenia.host;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.view.Surface;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's own things, for the start command's host (Android's part, no app logic): the gallery
 * (a few pictures in DCIM/Camera, listed by MediaStore's images table), the microphone recorder
 * (MediaRecorder writes a short valid file of the format asked, as long as the take: AAC silence in
 * an MPEG-4 or 3GP container) and the media player's reading of a clip's length (from an MPEG-4 or MP3
 * file's own header, a local file or a URL), so that a recorded clip plays for its time; capturing the
 * screen (the consent's projection, whose display draws no frames, and the muxer's files read back by
 * the extractor).
 */
public final class Phone {

    /**
     * Fill colours for the pictures, one file per entry, so the array's length sets how many
     * pictures the gallery holds.
     */
    private static final int[] COLORS = {0xFFE53935, 0xFF43A047, 0xFF1E88E5};

    private Phone() {
    }

    /**
     * Writes each picture as a 480x360 JPEG of one solid colour. It then routes MediaStore's
     * authority to Gallery and makes every MediaPlayer data source resolve through mediaInfo.
     */
    static void setUp() throws IOException {
        File camera = camera();
        camera.mkdirs();
        for (int i = 0; i < COLORS.length; i++) {
            // The name carries i + 1, so the three pictures sort by name in colour order, and
            // Gallery's IDs follow that order.
            File picture = new File(camera, "IMG_2024010" + (i + 1) + "_120000.jpg");
            Bitmap bitmap = Bitmap.createBitmap(480, 360, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(COLORS[i]);
            try (OutputStream out = new FileOutputStream(picture)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // Each picture is one minute newer than the one before, so DATE_MODIFIED rises with
            // the name order and ID.
            picture.setLastModified(1704110400000L + i * 60000L);
        }
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        ShadowMediaPlayer.setMediaInfoProvider(Phone::mediaInfo);
    }

    private static File camera() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
    }

    /** MediaStore's images table over the gallery's pictures (content://media/external/images/media[/ID]). */
    public static class Gallery extends ContentProvider {

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Rereads the directory on every call and sorts by name, so query and openFile agree on
         * which file each 1-based ID means. A missing directory makes listFiles return null, which
         * gives an empty list instead of a failure.
         */
        private static List<File> pictures() {
            File[] files = camera().listFiles();
            List<File> list = new ArrayList<>(files == null ? new ArrayList<>() : Arrays.asList(files));
            list.sort(Comparator.comparing(File::getName));
            return list;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // With no projection, the cursor gets a default set of columns; a projected column
            // outside the switch below comes back as null.
            String[] columns = projection != null ? projection : new String[]{MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.MIME_TYPE,
                    MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DATE_MODIFIED};
            List<File> pictures = pictures();
            // A URI ending in digits, such as .../images/media/2, narrows the result to that one
            // ID; otherwise only stays -1 and every picture is returned.
            long only = uri.getLastPathSegment() != null && uri.getLastPathSegment().matches("\\d+") ? ContentUris.parseId(uri) : -1;
            List<Object[]> rows = new ArrayList<>();
            for (int i = 0; i < pictures.size(); i++) {
                File f = pictures.get(i);
                // IDs are positions in the name-sorted list plus one, so adding a file that sorts
                // earlier shifts the IDs of the files after it.
                if (only >= 0 && only != i + 1) {
                    continue;
                }
                Object[] row = new Object[columns.length];
                for (int c = 0; c < columns.length; c++) {
                    switch (columns[c]) {
                        case MediaStore.Images.Media._ID: row[c] = i + 1; break;
                        case MediaStore.Images.Media.DATA: row[c] = f.getAbsolutePath(); break;
                        case MediaStore.Images.Media.DISPLAY_NAME: row[c] = f.getName(); break;
                        case MediaStore.Images.Media.MIME_TYPE: row[c] = "image/jpeg"; break;
                        case MediaStore.Images.Media.SIZE: row[c] = f.length(); break;
                        case MediaStore.Images.Media.DATE_MODIFIED:
                        // Both date columns give seconds, as MediaStore does, so 1704110460000 ms
                        // of lastModified becomes 1704110460.
                        case MediaStore.Images.Media.DATE_ADDED: row[c] = f.lastModified() / 1000; break;
                        case MediaStore.Images.Media.BUCKET_DISPLAY_NAME: row[c] = f.getParentFile().getName(); break;
                        case MediaStore.Images.Media.WIDTH: row[c] = 480; break;
                        case MediaStore.Images.Media.HEIGHT: row[c] = 360; break;
                        default: row[c] = null;
                    }
                }
                rows.add(row);
            }
            // Newest first when the sort asks for it (all pictures are dated by their file).
            if (sortOrder != null && sortOrder.toUpperCase().contains("DESC")) {
                java.util.Collections.reverse(rows);
            }
            // Rows are added in their final order, since the cursor keeps the order it is given.
            // For example, a sort of "date_modified DESC" yields IDs 3, 2, 1.
            MatrixCursor cursor = new MatrixCursor(columns);
            for (Object[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            List<File> pictures = pictures();
            // Uses the same 1-based position rule as query, so an ID of 0 or past the last picture
            // is reported as FileNotFoundException.
            int id = (int) ContentUris.parseId(uri);
            if (id < 1 || id > pictures.size()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(pictures.get(id - 1), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    // ---- capturing the screen: no frames are drawn here, so a take holds its tracks without samples ----

    /** Android's MediaProjectionManager: a consent given (RESULT_OK) hands out a projection. */
    @Implements(MediaProjectionManager.class)
    public static class Projections {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
            // A projection is built only for RESULT_OK with a non-null Intent; any other consent
            // gives null. The reflective constructor's null binder and display manager are never
            // used, because Projection's constructor below does nothing.
            return resultCode == Activity.RESULT_OK && resultData != null ? ReflectionHelpers.callConstructor(MediaProjection.class,
                    ReflectionHelpers.ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()),
                    ReflectionHelpers.ClassParameter.from(IMediaProjection.class, null),
                    ReflectionHelpers.ClassParameter.from(DisplayManager.class, null)) : null;
        }
    }

    /** A projection: its virtual display mirrors nothing (no surface is drawn on the JVM). */
    @Implements(MediaProjection.class)
    public static class Projection {
        @Implementation
        protected void __constructor__(Context context, IMediaProjection impl, DisplayManager displays) {
        }

        /**
         * Only logs the requested size and returns null, so a caller gets no VirtualDisplay and
         * nothing is ever drawn into the surface.
         */
        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags, Surface surface,
                VirtualDisplay.Callback callback, Handler handler) {
            System.out.println("  capturing the screen (" + width + "x" + height + ")");
            return null;
        }

        @Implementation
        protected void stop() {
        }
    }

    /** Android's MediaMuxer: the tracks of a file it wrote can be read back by MediaExtractor. */
    @Implements(MediaMuxer.class)
    public static class Muxer extends ShadowMediaMuxer {
        /**
         * The three maps are keyed by the native handle that the superclass constructor assigns;
         * entries are filled in the constructor and read in nativeAddTrack and nativeStop.
         */
        private static final Map<Long, String> PATHS = new HashMap<>();
        private static final Map<Long, List<MediaFormat>> TRACKS = new HashMap<>();
        private static final Map<Long, Long> STARTED = new HashMap<>();
        /** Each written file's length: the time from its muxer's start to its stop. */
        static final Map<String, Long> MILLIS = new HashMap<>();
        @RealObject
        private MediaMuxer muxer;

        @Override
        @Implementation
        protected void __constructor__(String path, int format) throws IOException {
            super.__constructor__(path, format);
            // Read after super.__constructor__, because only then does the real muxer hold the
            // handle that later native calls receive.
            long handle = ReflectionHelpers.getField(muxer, "mNativeObject");
            PATHS.put(handle, path);
            TRACKS.put(handle, new ArrayList<>());
            STARTED.put(handle, System.nanoTime() / 1000000);
        }

        @Implementation
        protected static int nativeAddTrack(long handle, String[] keys, Object[] values) {
            // Copies the track's keys into a MediaFormat so the extractor can report them later;
            // values of types other than Integer, Long, Float and String are left out of the copy.
            MediaFormat format = new MediaFormat();
            for (int i = 0; i < keys.length; i++) {
                if (values[i] instanceof Integer) {
                    format.setInteger(keys[i], (Integer) values[i]);
                } else if (values[i] instanceof Long) {
                    format.setLong(keys[i], (Long) values[i]);
                } else if (values[i] instanceof Float) {
                    format.setFloat(keys[i], (Float) values[i]);
                } else if (values[i] instanceof String) {
                    format.setString(keys[i], (String) values[i]);
                }
            }
            TRACKS.get(handle).add(format);
            // The track index comes from the superclass, so recording the format does not change
            // the index the caller sees.
            return ShadowMediaMuxer.nativeAddTrack(handle, keys, values);
        }

        @Implementation
        protected static void nativeStop(long handle) {
            ShadowMediaMuxer.nativeStop(handle);
            for (MediaFormat format : TRACKS.get(handle)) {
                // Each track is registered with empty sample data, so an extractor opening this
                // path finds the tracks but no samples.
                ShadowMediaExtractor.addTrack(DataSource.toDataSource(PATHS.get(handle)), format, new byte[0]);
            }
            // The clip length is wall time between construction and stop, in ms, not the span of
            // the written samples.
            MILLIS.put(PATHS.get(handle), System.nanoTime() / 1000000 - STARTED.get(handle));
            System.out.println("  muxed " + TRACKS.get(handle).size() + " track(s) into " + PATHS.get(handle));
        }
    }

    // ---- the microphone: a take is written when it stops ----

    /** Android's MediaRecorder: the output file gets the take, silence as long as it ran. */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        private long startedAt;

        @Override
        @Implementation
        protected void start() {
            super.start();
            // Set only after super.start() returns, so a start that throws leaves the previous
            // start time in place.
            startedAt = SystemClock.elapsedRealtime();
        }

        @Override
        @Implementation
        protected void stop() {
            super.stop();
            long ms = SystemClock.elapsedRealtime() - startedAt;
            int format = getOutputFormat();
            int encoder = getAudioEncoder();
            // DEFAULT counts as a container here and, like THREE_GPP, is written with the 3GP
            // brand, because only MPEG_4 passes false for threeGpp.
            boolean container = format == MediaRecorder.OutputFormat.DEFAULT || format == MediaRecorder.OutputFormat.THREE_GPP
                    || format == MediaRecorder.OutputFormat.MPEG_4;
            boolean aac = encoder == MediaRecorder.AudioEncoder.AAC || encoder == MediaRecorder.AudioEncoder.HE_AAC
                    || encoder == MediaRecorder.AudioEncoder.AAC_ELD;
            // Output happens only with a path set, a supported container and an AAC-family
            // encoder; any other combination logs a line and leaves the file unwritten. HE-AAC and
            // AAC-ELD are still written as AAC LC.
            if (getOutputPath() == null || !container || !aac) {
                System.out.println("  recorder: format " + format + ", encoder " + encoder + " not written");
                return;
            }
            try (OutputStream out = new FileOutputStream(getOutputPath())) {
                // The sampling rate comes from the recorder's setting; mp4 maps a rate outside its
                // table to 8000 Hz.
                out.write(mp4(getAudioSamplingRate(), ms, format != MediaRecorder.OutputFormat.MPEG_4));
            } catch (IOException e) {
                // stop() cannot throw a checked exception, so a write failure is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
            System.out.println("  recorded " + ms + " ms into " + getOutputPath());
        }
    }

    /**
     * Sample rates ordered by their AAC frequency index, so a rate's position in this array is the
     * index written into the decoder config.
     */
    private static final int[] AAC_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    /** An MPEG-4 (or 3GP) file holding ms of mono AAC-LC silence at the rate asked (8 kHz when none is). */
    static byte[] mp4(int rate, long ms, boolean threeGpp) throws IOException {
        // Index 11 is 8000 Hz, the fallback for a rate missing from the table, including 0 when
        // none was set.
        int index = 11;
        for (int i = 0; i < AAC_RATES.length; i++) {
            if (AAC_RATES[i] == rate) {
                index = i;
            }
        }
        rate = AAC_RATES[index];
        // Rounds up to whole 1024-sample frames, with at least one frame. For 2000 ms at 44100 Hz:
        // 88200 samples, and (88200 + 1023) / 1024 gives 87 frames.
        int frames = (int) Math.max(1, (ms * rate / 1000 + 1023) / 1024);
        // A silent frame: one channel element with no spectral data, then the end element.
        byte[] samples = new byte[4 * frames];
        int[] sizeList = new int[frames];
        for (int i = 0; i < frames; i++) {
            System.arraycopy(new byte[]{0x01, 0x40, 0x20, 0x07}, 0, samples, 4 * i, 4);
            sizeList[i] = 4;
        }
        byte[] sizes = ints(sizeList);
        String brand = threeGpp ? "3gp4" : "mp42";
        byte[] ftyp = box("ftyp", ascii(brand), ints(0), ascii("isom" + brand));
        // The length actually written, from the whole frames: 87 frames at 44100 Hz give 89088000
        // / 44100 = 2020 ms, a little over the take.
        int millis = (int) (frames * 1024L * 1000 / rate);
        int[] matrix = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};
        // AudioSpecificConfig: object type 2 (AAC LC), the rate's index, one channel.
        int config = (2 << 11) | (index << 7) | (1 << 3);
        // The two length bytes, 25 and 17, count the contents of the nested descriptors, so bytes
        // added inside must grow both counts. The config's two bytes are placed here; for 44100 Hz
        // (index 4) the config is 0x1208.
        byte[] esds = box("esds", ints(0), bytes(0x03, 25, 0, 1, 0,
                0x04, 17, 0x40, 0x15, 0, 0x03, 0, 0, 0, 0x7D, 0, 0, 0, 0x7D, 0,
                0x05, 2, config >> 8, config & 0xFF, 0x06, 1, 2));
        // The sample entry's rate is written shifted left by 16, as a 16.16 fixed-point value.
        byte[] mp4a = box("mp4a", ints(0, 1, 0, 0, 0x00010010, 0, rate << 16), esds);
        // All frames share one sample duration of 1024 in the media's timescale. They sit in a
        // single chunk, with a per-sample size table of 4 each. The chunk offset is ftyp's length
        // plus mdat's 8-byte header, because mdat is written directly after ftyp.
        byte[] stbl = box("stbl", box("stsd", ints(0, 1), mp4a), box("stts", ints(0, 1, frames, 1024)),
                box("stsc", ints(0, 1, 1, frames, 1)), box("stsz", ints(0, 0, frames), sizes),
                box("stco", ints(0, 1, ftyp.length + 8)));
        byte[] minf = box("minf", box("smhd", ints(0, 0)), box("dinf", box("dref", ints(0, 1), box("url ", ints(1)))), stbl);
        // The media header's timescale is the sample rate, so its duration is counted in samples,
        // frames * 1024, and not in ms.
        byte[] mdia = box("mdia", box("mdhd", ints(0, 0, 0, rate, frames * 1024, 0x55C40000)),
                box("hdlr", ints(0, 0), ascii("soun"), ints(0, 0, 0), ascii("SoundHandler\0")), minf);
        // The track and movie headers use a timescale of 1000, so millis goes in unchanged; tkhd's
        // track ID is 1 and mvhd's last field names 2 as the next ID.
        byte[] tkhd = box("tkhd", ints(7, 0, 0, 1, 0, millis, 0, 0, 0, 0x01000000), ints(matrix), ints(0, 0));
        // mp4Millis reads this version-0 header back: timescale 1000 at offset 20 and millis at
        // 24, so the player reports exactly millis.
        byte[] mvhd = box("mvhd", ints(0, 0, 0, 1000, millis, 0x00010000, 0x01000000, 0, 0), ints(matrix), ints(0, 0, 0, 0, 0, 0, 2));
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(ftyp);
        // The order ftyp, mdat, moov must stay as it is, since the stco offset above assumes mdat
        // starts right after ftyp.
        file.write(box("mdat", samples));
        file.write(box("moov", mvhd, box("trak", tkhd, mdia)));
        return file.toByteArray();
    }

    /**
     * Prefixes the parts with a 32-bit big-endian size that counts its own 8-byte header, so
     * nesting boxes makes every outer size include its children.
     */
    private static byte[] box(String type, byte[]... parts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int size = 8;
        for (byte[] part : parts) {
            size += part.length;
        }
        out.writeInt(size);
        out.write(ascii(type));
        for (byte[] part : parts) {
            out.write(part);
        }
        return bytes.toByteArray();
    }

    /**
     * Each value becomes four big-endian bytes, ByteBuffer's default order, which the MPEG-4 boxes
     * need.
     */
    private static byte[] ints(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(4 * values.length);
        for (int v : values) {
            buffer.putInt(v);
        }
        return buffer.array();
    }

    /**
     * Keeps only the low 8 bits of each value, so config >> 8 and config & 0xFF give its two
     * bytes.
     */
    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    /**
     * ISO-8859-1 maps each char below 256 to one byte, so four-letter box types stay four bytes
     * long.
     */
    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    // ---- the player: a clip plays for the length its file gives ----

    /**
     * Android's MediaPlayer: a looping clip starts again each time it ends. (Robolectric's shadow
     * posts a looping clip's next end twice, once as it starts again and once after the end ran,
     * so the pending ends doubled each round; an event is pending once at a time.)
     */
    @Implements(android.media.MediaPlayer.class)
    public static class Player extends ShadowMediaPlayer {
        @Override
        public void postEventDelayed(MediaEvent event, long delay) {
            // The shadow's private handler is read reflectively, because removing a pending
            // message needs the Handler itself.
            Handler handler = ReflectionHelpers.getField(this, "handler");
            // Drops any end already queued for this same event object before posting, so at most
            // one is pending and repeated loops do not multiply it.
            handler.removeMessages(MEDIA_EVENT, event);
            super.postEventDelayed(event, delay);
        }
    }

    /** What the media player finds in a source: an MPEG-4 or MP3 file's length (a local path or a URL); else nothing. */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        String name = ReflectionHelpers.getField(source, "dataSource");
        // A muxer-written path is answered from the recorded wall time, before any attempt to
        // parse the file.
        if (Muxer.MILLIS.containsKey(name)) {
            System.out.println("  player: " + name + ": " + Muxer.MILLIS.get(name) + " ms of video");
            return new ShadowMediaPlayer.MediaInfo(Muxer.MILLIS.get(name).intValue(), 0);
        }
        try {
            byte[] data;
            // Remote sources are read fully into memory in 8 KB reads until the stream ends.
            if (name.startsWith("http://") || name.startsWith("https://")) {
                try (InputStream in = new URL(name).openStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                    data = out.toByteArray();
                }
            } else {
                data = Files.readAllBytes(new File(name.startsWith("file://") ? Uri.parse(name).getPath() : name).toPath());
            }
            // The MPEG-4 parse runs first, and MP3 only when it gives -1. An I/O or runtime
            // failure on the way, such as a missing file, logs the error and returns null, the
            // same as an unreadable clip.
            int ms = mp4Millis(ByteBuffer.wrap(data), 0, data.length);
            ms = ms < 0 ? mp3Millis(data) : ms;
            System.out.println("  player: " + name + (ms < 0 ? ": not a clip it plays" : ": " + ms + " ms of sound"));
            return ms < 0 ? null : new ShadowMediaPlayer.MediaInfo(ms, 0);
        } catch (IOException | RuntimeException e) {
            System.out.println("  player: " + name + ": " + e);
            return null;
        }
    }

    /** The length in ms of an MPEG-1 Layer III stream, its frames counted through their headers, or -1. */
    private static int mp3Millis(byte[] data) {
        // Bitrate per 4-bit index, MPEG-1 Layer III only, so index 0 and 15 are rejected below
        // before this table is used.
        int[] kbps = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        int[] rates = {44100, 48000, 32000};
        long samples = 0;
        int rate = 0;
        // Each valid header adds 1152 samples, one MPEG-1 Layer III frame. The walk stops once
        // fewer than 4 bytes remain, so a last frame cut short still counts.
        for (int at = 0; at + 4 <= data.length; samples += 1152) {
            int bits = (data[at + 2] >> 4) & 15, rateIndex = (data[at + 2] >> 2) & 3;
            // The data must start with a frame header and frames must follow back to back; a
            // leading tag or any gap gives -1. The protection bit is ignored.
            if ((data[at] & 0xFF) != 0xFF || (data[at + 1] & 0xFE) != 0xFA || bits == 0 || bits == 15 || rateIndex == 3) {
                return -1;
            }
            rate = rates[rateIndex];
            // Frame length in bytes, 144 * bitrate / rate plus the padding bit: 128 kbps at 44100
            // Hz gives 417 or 418.
            at += 144 * kbps[bits] * 1000 / rate + ((data[at + 2] >> 1) & 1);
        }
        // Uses the rate of the last frame read. For example, 100 frames at 44100 Hz are 115200
        // samples, about 2612 ms.
        return rate == 0 ? -1 : (int) (samples * 1000 / rate);
    }

    /** The length in ms that the movie header (moov/mvhd) gives, or -1. */
    private static int mp4Millis(ByteBuffer data, int from, int to) {
        // Walks sibling boxes between from and to, descending only into moov, so an mvhd at top
        // level or directly inside moov is found.
        for (int at = from; at + 8 <= to; ) {
            long size = data.getInt(at) & 0xFFFFFFFFL;
            String type = new String(data.array(), at + 4, 4, StandardCharsets.ISO_8859_1);
            // A size under 8, which includes the 0 and 1 size forms, or a box running past its
            // parent gives -1. Data that is not MPEG-4 usually fails here at its first four bytes.
            if (size < 8 || at + size > to) {
                return -1;
            }
            if (type.equals("moov")) {
                return mp4Millis(data, at + 8, (int) (at + size));
            }
            if (type.equals("mvhd")) {
                // Version 1 uses 64-bit times, which moves the timescale from offset 20 to 28 and
                // widens the duration read at 32.
                boolean wide = data.get(at + 8) == 1;
                long scale = data.getInt(at + (wide ? 28 : 20)) & 0xFFFFFFFFL;
                long length = wide ? data.getLong(at + 32) : data.getInt(at + 24) & 0xFFFFFFFFL;
                // Returns the duration converted to ms, for example a length of 88200 at a
                // timescale of 44100 gives 2000; a zero timescale gives -1.
                return scale == 0 ? -1 : (int) (length * 1000 / scale);
            }
            at += size;
        }
        return -1;
    }
}
