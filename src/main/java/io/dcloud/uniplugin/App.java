/*
 * Holds sizes in static fields, so every component in the process shares one set; MediaMuxerThread
 * reads the preview size here.
 */
package io.dcloud.uniplugin;

/**
 * Sizes shared by the component's parts: the saved view size (the preview surface, snapped), the
 * page's size, and the camera's preview size.
 */
public class App {
    public static int saveWidth;
    public static int saveHeight;
    public static int windowWidth;
    public static int windowHeight;
    public static int previewWidth;
    public static int previewHeight;
}
