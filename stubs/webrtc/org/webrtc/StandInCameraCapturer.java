// Plain stand-in for an Android camera capturer: a daemon thread pushes solid-colour I420 frames
// into the webrtc-java CustomVideoSource behind the VideoSource.
package org.webrtc;

import dev.onvoid.webrtc.media.video.NativeI420Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

final class StandInCameraCapturer implements CameraVideoCapturer {
    private final CameraEventsHandler events;
    private String name;
    private String otherName;
    private boolean front;
    private volatile VideoSource source;
    private Thread thread;
    private AtomicBoolean active;
    private int width;
    private int height;
    private int framerate;

    StandInCameraCapturer(String name, String otherName, boolean front, CameraEventsHandler events) {
        this.name = name;
        this.otherName = otherName;
        this.front = front;
        this.events = events;
    }

    synchronized void setSource(VideoSource source) {
        this.source = source;
        source.setState(thread != null ? MediaSource.State.LIVE : MediaSource.State.INITIALIZING);
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        if (thread != null) {
            return;
        }
        this.width = width;
        this.height = height;
        this.framerate = framerate;
        if (events != null) {
            events.onCameraOpening(name);
        }
        AtomicBoolean flag = new AtomicBoolean(true);
        byte[] colour = front
                ? new byte[] {(byte) 120, (byte) 90, (byte) 200}
                : new byte[] {(byte) 80, (byte) 200, (byte) 60};
        Thread t = new Thread(() -> captureLoop(flag, width, height, framerate, colour), "StandInCamera");
        t.setDaemon(true);
        active = flag;
        thread = t;
        t.start();
        VideoSource s = source;
        if (s != null) {
            s.setState(MediaSource.State.LIVE);
        }
    }

    @Override
    public void stopCapture() throws InterruptedException {
        Thread t;
        synchronized (this) {
            if (thread == null) {
                return;
            }
            t = thread;
            thread = null;
            active.set(false);
            t.interrupt();
        }
        t.join();
        VideoSource s = source;
        if (s != null) {
            s.setState(MediaSource.State.ENDED);
        }
        if (events != null) {
            events.onCameraClosed();
        }
    }

    @Override
    public synchronized void changeCaptureFormat(int width, int height, int framerate) {
        stopQuietly();
        startCapture(width, height, framerate);
    }

    /**
     * Swaps to the other camera name and reports success with the new front flag even when no
     * capture is running, and does so before returning; Android's camera capturers switch on their
     * camera thread and report an error to the handler when the camera is not running.
     */
    @Override
    public synchronized void switchCamera(CameraSwitchHandler switchHandler) {
        boolean wasCapturing = thread != null;
        stopQuietly();
        String previous = name;
        name = otherName;
        otherName = previous;
        front = !front;
        if (wasCapturing) {
            startCapture(width, height, framerate);
        }
        if (switchHandler != null) {
            switchHandler.onCameraSwitchDone(front);
        }
    }

    @Override
    public void dispose() {
        stopQuietly();
    }

    private void stopQuietly() {
        try {
            stopCapture();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void captureLoop(AtomicBoolean flag, int width, int height, int framerate, byte[] colour) {
        byte[] fill = new byte[0];
        boolean first = true;
        long next = System.nanoTime();
        while (flag.get()) {
            VideoSource s = source;
            int[] format = s != null ? s.outputFormat() : null;
            int[] size = frameSize(width, height, format);
            int fps = Math.max(1, format != null && format[2] > 0 ? Math.min(framerate, format[2]) : framerate);
            if (s != null) {
                NativeI420Buffer buffer = NativeI420Buffer.allocate(size[0], size[1]);
                ByteBuffer[] planes = {buffer.getDataY(), buffer.getDataU(), buffer.getDataV()};
                for (int i = 0; i < planes.length; i++) {
                    ByteBuffer plane = planes[i].duplicate();
                    plane.clear();
                    if (fill.length < plane.remaining()) {
                        fill = new byte[plane.remaining()];
                    }
                    Arrays.fill(fill, 0, plane.remaining(), colour[i]);
                    plane.put(fill, 0, plane.remaining());
                }
                dev.onvoid.webrtc.media.video.VideoFrame frame =
                        new dev.onvoid.webrtc.media.video.VideoFrame(buffer, 0, System.nanoTime());
                try {
                    s.pushFrame(frame);
                } finally {
                    frame.release();
                }
                if (first && flag.get()) {
                    first = false;
                    if (events != null) {
                        events.onFirstFrameAvailable();
                    }
                }
            }
            next += TimeUnit.SECONDS.toNanos(1) / fps;
            long wait = next - System.nanoTime();
            if (wait < 0) {
                next = System.nanoTime();
            } else {
                try {
                    TimeUnit.NANOSECONDS.sleep(wait);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** The capture size, scaled down to the format set by VideoSource.adaptOutputFormat (same orientation). */
    private static int[] frameSize(int width, int height, int[] format) {
        if (format == null || format[0] <= 0 || format[1] <= 0) {
            return new int[] {width, height};
        }
        int targetWidth = Math.max(format[0], format[1]);
        int targetHeight = Math.min(format[0], format[1]);
        if (height > width) {
            int swap = targetWidth;
            targetWidth = targetHeight;
            targetHeight = swap;
        }
        if ((long) targetWidth * targetHeight >= (long) width * height) {
            return new int[] {width, height};
        }
        return new int[] {Math.max(2, targetWidth & ~1), Math.max(2, targetHeight & ~1)};
    }
}
