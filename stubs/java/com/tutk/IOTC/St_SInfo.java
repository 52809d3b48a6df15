package com.tutk.IOTC;

/**
 * Stand-in for the P2P SDK's session information record (the SDK itself cannot be had here):
 * filled by IOTCAPIs.IOTC_Session_Check. Mode 0 P2P, 1 relay, 2 LAN, 255 invalid.
 */
public class St_SInfo
{
	public int Mode = 255;
	public int CorD;
	public int GID;
	public int NatType;
	public String RemoteIP = "";
	public int RemotePort;

	public St_SInfo()
	{
	}
}
