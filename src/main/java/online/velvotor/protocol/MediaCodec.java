/*
 * Codecs a session ticket names; they travel by enum name.
 */
package online.velvotor.protocol;

public enum MediaCodec {
    H264,
    OPUS
}
