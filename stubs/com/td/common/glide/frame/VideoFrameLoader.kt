// Stand-in for an outside image-loading library, used by the SDK's tests and tries.
package com.td.common.glide.frame

/** Load model meaning "a frame of the video at [url]". */
class VideoFrameLoader(val url: String)
