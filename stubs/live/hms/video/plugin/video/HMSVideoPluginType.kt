// Stand-in for the calling video SDK's plug-in types, which can't be had here.
package live.hms.video.plugin.video

/**
 * TRANSFORM plug-ins hand back new frames; ANALYZE plug-ins only look at them.
 */
enum class HMSVideoPluginType { TRANSFORM, ANALYZE }
