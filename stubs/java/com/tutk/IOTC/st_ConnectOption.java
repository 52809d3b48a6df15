package com.tutk.IOTC;

/**
 * Stand-in for the P2P SDK's connect options (the SDK itself cannot be had here); the loopback
 * transport stores them and does not act on them.
 */
public class st_ConnectOption
{
	public int IsLowConnectionBandwidth;
	public int IsNotToCheckLanIpforP2P;
	public int IsP2PRequestRoundRobin;
	public int IsParallel;

	public st_ConnectOption()
	{
	}
}
