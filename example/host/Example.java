// The start: plays the host for one page, runs a script of page and user actions (example/script.txt,
// or the file named by -Dscript=...), and prints every event the component fires and every file it
// writes. Run it with the README's start command.
package host;

import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.view.View;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import device.ShadowDeviceCamera;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs under Robolectric, so the Android classes, the main looper and the storage folders are
 * simulated; the one test method reads the script and drives a single Host through it.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Last seen length of each file by path; printFiles reports a file only when it has no entry
     * yet or its length differs, so a rewrite of the same length goes unreported.
     */
    private final Map<String, Long> seen = new HashMap<>();
    /**
     * Starts empty, so the first printState always prints.
     */
    private String lastState = "";

    @Test
    public void run() throws Exception {
        // Boolean.getBoolean is true only when the system property log reads "true" (any case);
        // Android log output then goes to standard out.
        if (Boolean.getBoolean("log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        Host host = new Host();
        // Copies from an earlier run are removed first; listFiles gives null when the folder does
        // not exist yet, which the loop treats as empty.
        File[] old = new File("target/example-files").listFiles();
        for (File file : old == null ? new File[0] : old) {
            file.delete();
        }
        // Index of the first host event not yet printed; events only grow, so each one is printed
        // once, right after the line that caused it.
        int printed = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            // Blank lines and lines starting with # are neither echoed nor run.
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // The screenshot line bypasses Host.run, so it neither raises the preview surface nor
            // runs the looper, and no state or files are printed after it.
            if ("screenshot".equals(line.trim())) {
                screenshot(host);
                continue;
            }
            host.run(line);
            for (; printed < host.events.size(); printed++) {
                System.out.println("  event " + host.events.get(printed));
            }
            printState(host);
            // Both the public storage root and the app's own external files folder are scanned,
            // with their subfolders.
            printFiles(Environment.getExternalStoragePublicDirectory(""));
            printFiles(host.app.getExternalFilesDir(null));
        }
    }

    /** The camera's state and the focus box, when they changed. */
    private void printState(Host host) {
        ShadowDeviceCamera device = ShadowDeviceCamera.current();
        // With no device camera open the line reads "camera: closed", so a close is printed once.
        String state = "camera: closed";
        if (device != null) {
            Camera.Parameters p = device.parameters();
            // Camera id 0 is shown as back and any other id as front.
            state = "camera: " + (ShadowCamera.getLastOpenedCameraId() == 0 ? "back" : "front")
                    + (device.isPreviewing() ? " previewing " : " stopped ") + p.get("preview-size")
                    + ", picture " + p.get("picture-size") + ", flash " + p.getFlashMode() + ", focus " + p.getFocusMode()
                    + ", zoom " + p.getZoom() + ", exposure " + p.getExposureCompensation();
        }
        View box = host.camera.getHostView().findViewById(io.dcloud.uniplugin.R.id.mClickFocusView);
        state += box.getVisibility() == View.VISIBLE ? ", focus box at " + box.getX() + "," + box.getY() : "";
        // Printed only on change, so lines that leave the camera and focus box as they were stay
        // silent.
        if (!state.equals(lastState)) {
            System.out.println("  " + state);
            lastState = state;
        }
    }

    /**
     * Files written or changed since the last line: path, bytes and, for images, the size. Each is
     * copied to target/example-files, since Robolectric's storage goes away with the run.
     */
    private void printFiles(File dir) {
        // getExternalFilesDir can return null, which prints nothing.
        if (dir == null) {
            return;
        }
        File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.isDirectory()) {
                printFiles(file);
            } else if (!Long.valueOf(file.length()).equals(seen.put(file.getPath(), file.length()))) {
                // inJustDecodeBounds reads only the header, filling outWidth and outHeight without
                // decoding pixels; when outWidth is not positive, as for files that are not
                // images, the size is left out.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getPath(), options);
                System.out.println("  file " + file + " " + file.length() + " bytes"
                        + (options.outWidth > 0 ? " " + options.outWidth + "x" + options.outHeight : ""));
                try {
                    // Copies are kept flat by file name, so same-named files from different
                    // folders overwrite each other.
                    Files.createDirectories(Paths.get("target/example-files"));
                    Files.write(Paths.get("target/example-files", file.getName()), Files.readAllBytes(file.toPath()));
                } catch (java.io.IOException e) {
                    // printFiles declares no checked exceptions, so the IOException is wrapped to
                    // escape the recursion and fail the run.
                    throw new java.io.UncheckedIOException(e);
                }
            }
        }
    }

    private void screenshot(Host host) throws Exception {
        // The decor view holds the whole window, so the shot shows the component as laid out in
        // the activity.
        android.view.View root = host.activity.getWindow().getDecorView();
        android.graphics.Bitmap shot = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(shot));
        // Every screenshot overwrites the same file.
        File file = new File("target/screenshot.png");
        try (java.io.OutputStream out = new java.io.FileOutputStream(file)) {
            shot.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screenshot " + file.getAbsolutePath());
    }
}
