// Stand-in for the video consultation SDK's sink of makeup camera frames (another SDK, not served).
package com.renvivel.videoconsultsdk.api;

/** Stand-in for the video consultation SDK's sink of makeup camera frames (another SDK, not served). */
public interface StreamingSinkMakeupCam {
}
