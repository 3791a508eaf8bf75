/*
 * An exception carrying a LinkErrorCode plus optional re and type strings.
 */
package dev.servereditor.protocol

public class ProtocolException(
    public val code: LinkErrorCode,
    message: String,
    public val re: String? = null,
    public val type: String? = null,
) : Exception(message)
