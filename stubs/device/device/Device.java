// Stand-in for the rest of the phone under Robolectric: its video and audio encoders, microphone,
// accelerometer and media store. Install it before the page starts; turn() tilts the phone.
package device;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.provider.MediaStore;
import android.view.Surface;

import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSensor;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.Deflater;

import static org.robolectric.Shadows.shadowOf;

public class Device {

    private static final Map<String, MediaFormat> configured = new HashMap<>();
    private static Sensor accelerometer;

    public static void install(Application app) {
        ShadowDeviceCamera.reset();
        configured.clear();
        // The encoders compress each buffer with Deflater: real work, so a file grows with what it holds.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(4 << 20, 4 << 20, new Encoder("video/avc")));
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(16 << 10, 16 << 10, new Encoder("audio/mp4a-latm")));
        // The microphone gives silence at its real pace: 44.1 kHz, 16-bit mono.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size * 1000L / (44100 * 2));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                java.util.Arrays.fill(data, offset, offset + size, (byte) 0);
                return size;
            }
        });
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /** Turns the phone: 0 upright, 90 clockwise (left side up), 180 upside down, 270 counterclockwise. */
    public static void turn(Application app, int degrees) {
        double rad = Math.toRadians(degrees);
        float[] gravity = {(float) (-9.81 * Math.sin(rad)), (float) (9.81 * Math.cos(rad)), 0};
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(gravity).build());
    }

    /** The format that the encoder of this type was last configured with. */
    public static MediaFormat configured(String mime) {
        return configured.get(mime);
    }

    private static class Encoder implements ShadowMediaCodec.CodecConfig.Codec {
        private final String mime;

        Encoder(String mime) {
            this.mime = mime;
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            // Emits a Deflate stream of the raw input, not H.264 or AAC as a phone's encoders do,
            // so the samples cannot be decoded as video or sound.
            Deflater deflater = new Deflater(Deflater.BEST_SPEED);
            deflater.setInput(in);
            deflater.finish();
            deflater.deflate(out);
            deflater.end();
        }

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            configured.put(mime, format);
        }
    }
}
