// Plain stand-in for the Android org.webrtc.SurfaceViewRenderer: draws nothing, reports frame events.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

/**
 * Unlike the Android class, init ignores the shared EGL context, and scaling and mirror settings
 * have no effect; only the listener callbacks run.
 */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private RendererCommon.RendererEvents events;
    private boolean firstFrameRendered;
    private int frameWidth;
    private int frameHeight;
    private int frameRotation;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        events = rendererEvents;
        firstFrameRendered = false;
        frameWidth = 0;
        frameHeight = 0;
        frameRotation = 0;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
    }

    public void setMirror(boolean mirror) {
    }

    public synchronized void release() {
        events = null;
    }

    @Override
    public synchronized void onFrame(VideoFrame frame) {
        if (events == null) {
            return;
        }
        if (!firstFrameRendered) {
            firstFrameRendered = true;
            events.onFirstFrameRendered();
        }
        int width = frame.getRotatedWidth();
        int height = frame.getRotatedHeight();
        if (width != frameWidth || height != frameHeight || frame.getRotation() != frameRotation) {
            frameWidth = width;
            frameHeight = height;
            frameRotation = frame.getRotation();
            events.onFrameResolutionChanged(width, height, frameRotation);
        }
    }
}
