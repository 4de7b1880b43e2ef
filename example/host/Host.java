// The host's part, as a hybrid-app host plays it: it makes the page's activity and instance, the
// component and its view, fires the preview surface's callbacks, passes the page's prop and method
// calls, and the user's and the phone's actions (on the stand-ins of stubs/device). Example runs it
// from a script; the tests drive it directly.
package host;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import device.Device;
import device.ShadowDeviceCamera;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;
import io.dcloud.uniplugin.EvbeVelCamera;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives one EvbeVelCamera inside a Robolectric activity; every public action ends by running the
 * main looper, so work the component posted has run before the caller checks events or state.
 */
public class Host {
    /**
     * Granted when the Host is built; script lines deny and grant change them later by name.
     */
    public static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public final Application app = RuntimeEnvironment.getApplication();
    public final Activity activity;
    public final EvbeVelCamera camera;
    public final SurfaceView surfaceView;
    /** Every event the component fired, as "name {key=value, ...}". */
    public final List<String> events = new ArrayList<>();
    private final UniSDKInstance instance;
    /**
     * Whether the preview surface exists now; run raises it before the first line that needs it.
     */
    private boolean surface;

    /**
     * Order matters: permissions are granted before the component exists, the activity is set up
     * before the SDK instance wraps it, and the view is attached before the surface view is found
     * inside it; the final idle runs whatever the component posted while being built.
     */
    public Host() {
        Device.install(app);
        shadowOf(app).grantPermissions(PERMISSIONS);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        instance = new UniSDKInstance(activity, "1");
        // TreeMap sorts params by key, so the same event always prints alike, e.g. "name
        // {code=200, message=...}".
        instance.setEventListener((type, params) -> events.add(type + " " + new TreeMap<>(params)));
        camera = new EvbeVelCamera(instance, new AbsVContainer() { }, new AbsComponentData() { });
        activity.setContentView(camera.getHostView());
        surfaceView = camera.getHostView().findViewById(io.dcloud.uniplugin.R.id.mSurfaceView);
        idle();
    }

    public String lastEvent() {
        // Empty string when nothing has fired yet.
        return events.isEmpty() ? "" : events.get(events.size() - 1);
    }

    /** The preview surface appears (created, then changed to the view's size) or goes. */
    public void surface(boolean on) {
        surface = on;
        // Each callback registered on the holder gets the event; on, created is always followed by
        // changed with the view's current width and height.
        for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            SurfaceHolder holder = surfaceView.getHolder();
            if (on) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, surfaceView.getWidth(), surfaceView.getHeight());
            } else {
                callback.surfaceDestroyed(holder);
            }
        }
        idle();
    }

    /** Runs what the main thread has due. */
    public void idle() {
        shadowOf(activity.getMainLooper()).idle();
    }

    /** Time passes: the main thread's clock, and the wall clock that the tap's 100 ms guard reads. */
    public void waitMs(long ms) throws InterruptedException {
        // Thread.sleep moves the real clock; idleFor then moves the looper's clock by the same
        // span and runs the tasks that fall due within it.
        Thread.sleep(ms);
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The camera delivers n preview frames. */
    public void frames(int n) {
        for (int i = 0; i < n; i++) {
            // Each frame is followed by idle, so the component handles it before the next one
            // arrives.
            ShadowDeviceCamera.current().previewFrame();
            idle();
        }
    }

    /** A one-finger tap at x, y on the component's view. */
    public void tap(float x, float y) {
        // Down and up at one point with one timestamp: a tap with no movement.
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        idle();
    }

    /** Two fingers, one at the centre of the preview, moved from one spacing apart to another. */
    public void pinch(float from, float to) {
        // The first finger stays at the centre and the second sits on the same row, first from
        // then to pixels to its right; e.g. pinch 100 300 spreads the fingers, pinch 300 100
        // brings them together.
        float cx = surfaceView.getWidth() / 2f, cy = surfaceView.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, cx, cy);
        // Pointer index 1 is shifted into the action, so the event says the second pointer went
        // down (and later up).
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, cx + from, cy);
        touch(MotionEvent.ACTION_MOVE, cx, cy, cx + to, cy);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, cx + to, cy);
        touch(MotionEvent.ACTION_UP, cx, cy);
        idle();
    }

    private void touch(int action, float... xy) {
        // xy holds x, y pairs, one per finger; finger i gets pointer id i.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; meta and button state are 0, x and y precision 1,
        // and device, edge flags, source and flags 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        camera.getHostView().dispatchTouchEvent(event);
        // Recycled after dispatch because MotionEvent.obtain draws from a shared pool.
        event.recycle();
    }

    /** The phone turns to the given orientation in degrees. */
    public void turn(int degrees) {
        Device.turn(app, degrees);
        idle();
    }

    /**
     * One line of a script: "prop NAME VALUE" sets a prop, "METHOD ARG..." calls a JS method with
     * JSON arguments, and the rest are the user's and the phone's actions (see README).
     */
    public void run(String line) throws Exception {
        // Only the first word is split off, so rest keeps its inner spacing; e.g. prop quality
        // "high" gives prop and quality "high".
        String[] words = line.trim().split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        // The first line other than prop or deny raises the preview surface, so props and denied
        // permissions can be set before the component sees a surface.
        if (!surface && !words[0].equals("prop") && !words[0].equals("deny")) {
            surface(true);
        }
        // Used only by tap and pinch; an empty rest gives one empty string.
        String[] args = rest.split("\\s+");
        switch (words[0]) {
            case "prop":
                String[] prop = rest.split("\\s+", 2);
                // The value is wrapped in brackets to form one JSON argument, e.g. prop
                // isSave2Album true gives [true].
                invoke(UniComponentProp.class, prop[0], new JSONArray("[" + prop[1] + "]"));
                break;
            // rest is passed whole as one permission name.
            case "deny": shadowOf(app).denyPermissions(rest); break;
            case "grant": shadowOf(app).grantPermissions(rest); break;
            case "surface": surface(rest.equals("on")); break;
            case "frames": frames(Integer.parseInt(rest)); break;
            case "tap": tap(Float.parseFloat(args[0]), Float.parseFloat(args[1])); break;
            case "pinch": pinch(Float.parseFloat(args[0]), Float.parseFloat(args[1])); break;
            case "turn": turn(Integer.parseInt(rest)); break;
            case "wait": waitMs(Long.parseLong(rest)); break;
            case "focusFails": ShadowDeviceCamera.failingFocusAttempts = Integer.parseInt(rest); break;
            case "pause": camera.onActivityPause(); break;
            case "resume": camera.onActivityResume(); break;
            case "destroy": camera.onActivityDestroy(); break;
            // Any other first word is a JS method name and rest its comma-separated JSON
            // arguments, e.g. NAME 1, "a" gives [1, "a"].
            default: invoke(UniJSMethod.class, words[0], new JSONArray("[" + rest + "]"));
        }
        // Runs what the prop or method call posted before the line returns.
        idle();
    }

    /**
     * Searches public methods, inherited ones too, and the first match wins: a JS method matches
     * by its Java name, a prop by its annotation's name, and either must carry the annotation and
     * take exactly as many parameters as there are JSON values.
     */
    private void invoke(Class<? extends java.lang.annotation.Annotation> kind, String name, JSONArray json) throws Exception {
        for (Method method : EvbeVelCamera.class.getMethods()) {
            boolean named = kind == UniJSMethod.class ? method.getName().equals(name)
                    : method.isAnnotationPresent(UniComponentProp.class) && method.getAnnotation(UniComponentProp.class).name().equals(name);
            if (named && method.isAnnotationPresent(kind) && method.getParameterCount() == json.length()) {
                Object[] values = new Object[json.length()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = convert(json.get(i), method.getParameterTypes()[i]);
                }
                // An exception from the method reaches the caller wrapped in
                // InvocationTargetException.
                method.invoke(camera, values);
                return;
            }
        }
        // Reached when nothing matched by name, annotation and argument count.
        throw new IllegalArgumentException("no such method or prop: " + name);
    }

    /**
     * JSON null becomes null; numbers are narrowed for int and float parameters (2.7 to int gives
     * 2); objects and arrays become LinkedHashMap and ArrayList, converted all the way down;
     * strings and booleans pass as they are and reflection unboxes them.
     */
    private static Object convert(Object json, Class<?> type) {
        if (json == JSONObject.NULL) {
            return null;
        } else if (type == int.class) {
            return ((Number) json).intValue();
        } else if (type == float.class) {
            return ((Number) json).floatValue();
        } else if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, convert(((JSONObject) json).opt(key), Object.class));
            }
            return map;
        } else if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(convert(((JSONArray) json).opt(i), Object.class));
            }
            return list;
        }
        return json;
    }
}
