// Stand-in for the calling video SDK's bitmap plug-in base, which can't be had here: its textures only.
package live.hms.video.plugin.video.utils

/**
 * The texture names that bitmap plug-ins draw into.
 */
object HMSBitmapPlugin {
    var textures = IntArray(1)
}
