package com.tutk.IOTC;

/**
 * Stand-in for the P2P SDK's LAN search result (the SDK itself cannot be had here). The byte
 * arrays hold the text without NUL padding, as the callers decode them whole.
 */
public class st_LanSearchInfo2
{
	public byte[] DeviceName;
	public byte[] UID;
	public byte[] IP;
	public int port;

	public st_LanSearchInfo2()
	{
	}
}
