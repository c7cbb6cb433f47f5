/*
 * Adds nothing to SocketProbe and behaves exactly like it.
 */
package com.zendeno.agent.probe.builtin;

public class SocketVariantTwo extends SocketProbe
{
}
