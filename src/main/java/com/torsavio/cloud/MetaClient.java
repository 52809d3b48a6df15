/*
 * Wraps a media transport (P2P, stream server, zero-buffer stream or Bluetooth) in a Client that
 * splits its data into up to eight channels, each with its own demuxers and decoders. A static
 * factory builds the Client. A private Create method sets the tunnel and client type and
 * initializes channel 0, and Start binds the default callbacks and starts the tunnel. Those
 * default callbacks are bound to the tunnel and to every demuxer and decoder. They feed probe,
 * raw, demuxed and decoded data back into the Client, which builds decoders on probe and fans each
 * stage out to the registered listener lists. Most methods catch Exception, log it and return
 * false or null.
 */
package com.torsavio.cloud;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.Surface;

import com.torsavio.R;
import com.torsavio.cloud.AbstractObject.IAudioDataCallback;
import com.torsavio.cloud.AbstractObject.IAudioDataCallbackWithObserver;
import com.torsavio.cloud.AbstractObject.IAudioDecoder;
import com.torsavio.cloud.AbstractObject.IDemuxer;
import com.torsavio.cloud.AbstractObject.IJSONObjectCallback;
import com.torsavio.cloud.AbstractObject.ITunnel;
import com.torsavio.cloud.AbstractObject.IVideoDataCallback;
import com.torsavio.cloud.AbstractObject.IVideoDataCallbackWithObserver;
import com.torsavio.cloud.AbstractObject.IVideoDecoder;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Holds only static state shared by every Client: the enclosing instance that inner Client objects
 * need, and the flag for the one-time MPEG4 probe.
 */
public class MetaClient {

    /**
     * Client is a non-static inner class, so each factory method creates it through this single
     * instance with _Instance.new Client().
     */
    private	static	MetaClient	_Instance = new MetaClient(); 

    /**
     * Static and shared by all Clients, so once it is set the MPEG4 probe is skipped for every
     * later SetParent call on any Client.
     */
    private	static	boolean	_IsMPEG4Init = false;
    
    /**
     * InitStream switches on these values to choose a channel's demuxers, and the playback,
     * stop-playback and pause methods act only for ct_P2PClient. The Create methods in Client set
     * ct_P2PClient, ct_StreamServerClient, ct_StreamZeroBufClient or ct_BluetoothTunnel.
     */
    public static class ClientType {
    	public static final int ct_UnknownClient    	= -1;
    	public static final int ct_P2PClient        	= 0;
    	public static final int ct_USBClient        	= 1;
    	public static final int ct_DongleClient     	= 2;
    	public static final int ct_WifiAPClient     	= 3;   
    	
    	public static final int ct_CloudClient			= 4;
    	public static final int ct_StreamServerClient	= 5;
    	public static final int ct_StreamZeroBufClient	= 6;
    	public static final int ct_BluetoothTunnel		= 7;
    }
    
    /**
     * One connection to a device or server: a tunnel plus a fixed array of channels, the listener
     * lists and the observer object. Build it through a MetaClient factory, because only the
     * private Create methods set a tunnel. On a Client with no tunnel, Start does nothing,
     * StartStream returns false and the playback calls return null or false.
     */
    public class Client {

    	/**
    	 * The parts of one channel's pipeline. _IsMute starts true, so a channel's audio is muted
    	 * until SetAudioEnable enables it. StartStream and PrepareAudioDecoder push this flag into
    	 * the audio decoder, and every StartPlayback overload sets it back to true.
    	 */
    	private class Channel {
    		
    		public IDemuxer  		_VideoDemuxer	= null;
    		public IDemuxer  		_AudioDemuxer	= null;
    		public IVideoDecoder 	_VideoDecoder	= null;
    		public IAudioDecoder 	_AudioDecoder	= null;
    		public Surface 			_RenderView		= null;			    		
    		public boolean			_IsMute			= true;
    	}
    	
    	/**
    	 * Adapter bound as the video callback of the tunnel, demuxers and decoders. Each override
    	 * forwards into the owning Client's private handlers and swallows any exception, answering
    	 * true when the forward fails.
    	 */
    	private	class DefaultVideoCallback extends IVideoDataCallback {

    		private Client _Client = null;
    		
    		public DefaultVideoCallback (Client obj) {
    			
    			this._Client = obj;
    		}
    		
    		@Override
    		public void OnProbeVideo(int channelId, String format ,int srcWidth ,int srcHeight){
    			
    			try {
	    			// A probe means the stream format is known, so the Client drops any old
	    			// decoder for this channel and builds one for this format.
	    			this._Client.PrepareVideoDecoder (channelId, format, srcWidth, srcHeight);
    			} catch (Exception ex) {}
    		}
			
    		@Override
			public boolean OnRawData(int channelId, int dataType, Object  rawData, int rawDataLength, long pts){
				
				try {
					
					// The payload is cast to byte[]; any other type throws ClassCastException,
					// which is swallowed, and true is returned.
					return this._Client.OnRawData (channelId, dataType, (byte[])rawData, rawDataLength, pts);
				} catch (Exception ex) {}
				
				return true;
			}
			
    		@Override
			public boolean OnDemuxData (int channelId, int dataType, Object  demuxData, int demuxDataLength, long pts, boolean isKeyFrame){
				
				try {
				
					return this._Client.OnDemuxData (channelId, dataType, (byte[])demuxData, demuxDataLength, pts, isKeyFrame);
				} catch (Exception ex) {}
				
				return true;
			}
			
    		@Override
			public boolean OnDecodedData(int channelId, int dataType, Object  decodeData, int decodeDataLength, long pts){
				
				try  {
					
					// Decoded data stays an Object because it is passed through to listeners
					// without a cast.
					return this._Client.OnDecodedData (channelId, dataType, decodeData, decodeDataLength, pts);
				} catch (Exception ex) {}
				
				return true;				
			}
			
			@Override
			public boolean OnError(int channelId,int errorType,String errorMessage){
				
				// Errors are ignored here and reported as handled by returning true.
				return true;
			}
    	};
    	
    	
    	/**
    	 * Audio counterpart of DefaultVideoCallback. It forwards probe, raw and demuxed audio into
    	 * the Client with the same swallow-and-return-true handling, and it has no decoded-data
    	 * override.
    	 */
    	private	class DefaultAudioCallback extends IAudioDataCallback {

    		private Client _Client = null;
    		
    		public DefaultAudioCallback (Client obj) {
    			
    			this._Client = obj;
    		}
    		
    		@Override
    		public void OnProbeAudio(int channelId,String format,int sampleRate,int numChannel,int bitFormat,int frameSize){

    			try  {
    				
    				// Builds the audio decoder for the probed format; for a format
    				// PrepareAudioDecoder does not handle, the channel is left with no audio
    				// decoder.
    				this._Client.PrepareAudioDecoder (channelId, format, sampleRate, numChannel, bitFormat, frameSize);
    	    		
    			} catch (Exception ex) {}
    		}
			
    		@Override
			public boolean OnRawData(int channelId, int dataType, Object  rawData, int rawDataLength, long pts){
				
				try {
					
					return this._Client.OnRawData (channelId, dataType, (byte[])rawData, rawDataLength, pts);
				} catch (Exception ex) {}
				
				return true;
			}
			
    		@Override
			public boolean OnDemuxData(int channelId,int dataType, Object  rawData, int rawDataLength, long pts, boolean isKeyFrame){
				
				try  {
					
					return this._Client.OnDemuxData (channelId, dataType, (byte[])rawData, rawDataLength, pts, isKeyFrame);
				} catch (Exception ex) {}
				
				return true;
			}
			
    		@Override
			public boolean OnError(int channelId,int errorType,String errorMessage) {
				
				return true;
			}
    	};


    	/**
    	 * Built once in the constructor and reused. BindCallback attaches these same two objects
    	 * to the tunnel and to every channel's demuxers and decoders, so every stage of every
    	 * channel routes back through this Client.
    	 */
    	private	IVideoDataCallback 						_DefaultVideoCallback				= null;
    	private	IAudioDataCallback 						_DefaultAudioCallback				= null;

    	/**
    	 * Null until a Create method succeeds and again after Close. Methods either check it or
    	 * let the resulting NullPointerException be caught and logged.
    	 */
    	private	ITunnel									_Tunnel								= null;
    	/**
    	 * Indexed by channelId, so valid ids are 0 to 7, and a slot stays null until InitStream
    	 * fills it. An out-of-range id throws ArrayIndexOutOfBoundsException, which the methods
    	 * below catch and turn into false, null or no action unless they check bounds first.
    	 */
    	private	Channel									_Channels[]							= {null, null, null, null, null, null, null, null};
    	/**
    	 * Plain listeners get each stage with the channel id first; the WithObserver lists get the
    	 * same calls with _StreamObserver prepended. The Add methods keep each list free of
    	 * duplicate callback _ID values.
    	 */
    	private	ArrayList<IVideoDataCallback>			_VideoCallbackList					= new ArrayList<IVideoDataCallback>();
    	private	ArrayList<IAudioDataCallback>			_AudioCallbackList					= new ArrayList<IAudioDataCallback>();
    	private	ArrayList<IVideoDataCallbackWithObserver>	_VideoCallbackWithObserverList		= new ArrayList<IVideoDataCallbackWithObserver>();
    	private	ArrayList<IAudioDataCallbackWithObserver>	_AudioCallbackWithObserverList		= new ArrayList<IAudioDataCallbackWithObserver>();
    	/**
    	 * Set only by the P2P path; other client types keep the empty string, which appears only
    	 * in log lines.
    	 */
    	private	String									_UID								= "";
    	private	Activity								_Parent								= null;
    	private	int										_ClientType							= ClientType.ct_UnknownClient;
    	private	int										_VideoRawDataErrorTick				= 0;
    	/**
    	 * Opaque value handed unchanged as the first argument of every WithObserver listener call;
    	 * null until SetStreamObserver.
    	 */
    	private	Object									_StreamObserver						= null;

    	public Client () {
    		
    		try  {

    			// Each adapter holds this Client so its overrides can call the private handlers.
    			this._DefaultVideoCallback    = new DefaultVideoCallback(this);
    			this._DefaultAudioCallback    = new DefaultAudioCallback(this);

    		} catch (Exception ex) {
    			
    			// The anonymous class is declared in this constructor, so its Class object records
    			// this constructor as its enclosing member for the logging call.
    			Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
    		}
    	}
    	
    	public int GetClientType () {
    		
    		return (this._ClientType);
    	}
    	
    	/**
    	 * _Tunnel and _ClientType are set before InitStream because InitStream switches on the
    	 * type and, for P2P, casts _Tunnel to P2PTunnel to open the channel. Returns false,
    	 * leaving the type unknown, when the tunnel constructor throws.
    	 */
    	private boolean CreateP2PTunnel (Activity parent, String uid, int bufferSize, String username,String password,int encodeType,Surface  renderView) {

    		try  {

    			this._Parent	= parent;
    			this._UID 		= uid;
    			// A buffer size of zero or less falls back to 4: 0 gives 4, and 8 stays 8.
    			this._Tunnel 	= new P2PTunnel (this._UID, 0 < bufferSize ? (bufferSize) : 4, username, password,encodeType);
    			this._ClientType= ClientType.ct_P2PClient;
    			
    			InitStream (0, renderView);	/* Initialize channel 0 */
    			
    			return (true);
    		} catch (Exception ex) {
    			
    			Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
    		}
    		
    		return (false);
    	}

    	/**
    	 * Same sequence as the P2P path, but with a StreamServerTunnel built from a start port and
    	 * a B2P flag. Here bufferSize is passed as given, with no fallback for values of zero or
    	 * less.
    	 */
    	private boolean CreateStreamServerTunnel (Activity parent, int startPort, boolean useB2P, int bufferSize, Surface renderView) {

    		try  {

    			this._Parent		= parent;
    			this._Tunnel		= new StreamServerTunnel (startPort, useB2P, bufferSize);
    			this._ClientType	= ClientType.ct_StreamServerClient;
    			
    			InitStream (0, renderView);	/* Initialize channel 0 */
    			
    			return (true);
    		} catch (Exception ex) {
    			
    			Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
    		}
    		
    		return (false);
    	}
    	
    	/**
    	 * Overload that gives the stream server tunnel one server port and two UDP ports; the
    	 * factory calls them the video and audio ports.
    	 */
    	private boolean CreateStreamServerTunnel (Activity parent, int serverPort, int udpPort0, int udpPort1, Surface renderView) {

    		try  {

    			this._Parent		= parent;
    			this._Tunnel		= new StreamServerTunnel (serverPort, udpPort0, udpPort1);
    			this._ClientType	= ClientType.ct_StreamServerClient;
    			
    			InitStream (0, renderView);	/* Initialize channel 0 */
    			
    			return (true);
    		} catch (Exception ex) {
    			
    			Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
    		}
    		
    		return (false);
    	}
    	
    	/**
    	 * The zero-buffer tunnel gets the activity, host address and port, and channel 0 is set up
    	 * with the given render view.
    	 */
    	private boolean CreateStreamZeroClientTunnel (Activity parent, String ipAddress, int port, Surface renderView) {

    		try  {

    			this._Parent		= parent;
    			this._Tunnel		= new StreamZeroBufClientTunnel (parent, ipAddress, port);
    			this._ClientType	= ClientType.ct_StreamZeroBufClient;
    			
    			InitStream (0, renderView);	/* Initialize channel 0 */
    			
    			return (true);
    		} catch (Exception ex) {
    			
    			Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
    		}
    		
    		return (false);
    	}
    	
    	
    	/**
    	 * Channel 0 gets no render view here. Unless SetRenderView supplies one before the probe,
    	 * PrepareVideoDecoder picks the software decoder for M4V, H.264 and H.265.
    	 */
    	private boolean CreateBluetoothTunnel (Activity parent, String name) {
    		
    		try  {
    			
    			this._Parent		= parent;
    			this._Tunnel		= new BluetoothTunnel (parent, name);
    			this._ClientType	= ClientType.ct_BluetoothTunnel;
    			
    			InitStream (0, null);	/* Initialize channel 0 */
    			
    			return (true);
    		} catch (Exception ex) {
    			
    			Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
    		}
    		
    		return (false);
    	}
    	
    	
    	/**
    	 * Callbacks are bound before the tunnel starts so data from the start passes through the
    	 * default adapters. Only a P2P tunnel takes the heartbeat flag. Every other type ignores
    	 * it and goes through Start(), which binds the callbacks a second time before starting.
    	 */
    	public void Start (boolean useHeartBeat) {
    		
    		try {
    			
    			if (null != this._Tunnel) {

    				BindCallback ();

    				if (ClientType.ct_P2PClient == this._ClientType) {
    	    			
    	    			((P2PTunnel)this._Tunnel).Start (useHeartBeat);
    	    		} else {
    	    			
    	    			Start ();
    	    		}
    			}
    		} catch (Exception ex) {
    			
    			Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
    		}
    	}

    	/**
    	 * No-op when no tunnel exists; otherwise it binds callbacks and then starts the tunnel.
    	 */
    	public void Start () {
    		
    		try  {

    			if (null != this._Tunnel) {
    				
    				BindCallback ();
    				this._Tunnel.Start ();
    			}
    		} catch (Exception ex) {
    			
    			Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
    		}
    	}
    	
    	/**
    	 * Tears down in a fixed order. Callbacks are unbound first so no stage calls back into the
    	 * Client while its decoders close. Then each channel's decoders and video demuxer are
    	 * released, and the tunnel goes last. The channel slots themselves stay in the array.
    	 */
    	public void Close () {

    		try  {

    			Tools.Log_2.Print (2, "MetaClient Closed : UnbindCallback");
    			UnbindCallback ();

    			Tools.Log_2.Print (2, "MetaClient Closed : Release Channels");
    			for (int i = 0; i < this._Channels.length; i++) {

    				// Each channel has its own try, so a failure on one channel is logged and the
    				// remaining channels are still released.
    				try  {

    					if (null != this._Channels[i]) {

    						ReleaseVideoDecoder (i);
    						ReleaseAudioDecoder (i);

    						if (null != this._Channels[i]._VideoDemuxer) {

    							this._Channels[i]._VideoDemuxer.Release ();
    							this._Channels[i]._VideoDemuxer = null;
    						}
    					}
    				} catch (Exception ex) {

    					Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
    				}
    			}

    			Tools.Log_2.Print (2, "MetaClient Closed : Release Tunnel");
    			if (null != this._Tunnel) {

    				// The tunnel is nulled after release, so afterwards IsAlive and StartStream
    				// return false.
    				this._Tunnel.Release ();
    				this._Tunnel = null;
    			}
    			Tools.Log_2.Print (2, "MetaClient Closed : " + this._UID);
    		} catch (Exception ex) {
    			
    			Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
    		}
    	}

    	/**
    	 * False when there is no tunnel or the tunnel's own check throws.
    	 */
    	public boolean IsAlive () {
    		
    		try  {
    			
    			if (null != this._Tunnel) {

    				return (this._Tunnel.IsAlive ());
    			}
    		} catch (Exception ex) {
    			
    			Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
    		}
    		
    		return (false);
    	}
    	
    	
    	/**
    	 * A null parent is ignored and the old one stays. A non-null parent is stored, and the
    	 * shared MPEG4 probe runs if it has not yet been done, since the probe reads its input
    	 * from this parent's resources.
    	 */
    	public void SetParent (Activity parent) {
    		
    		if (null != parent) {
    		
    			try  {
    				
    				this._Parent = parent;    	
    				
    				InitMarsMPEG4 ();
    			} catch (Exception ex) {
    				
    				Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
    			}
    		}
    	}
    	
        /**
         * Reads the raw init resource into a buffer and forces an m4v 1280x720 format on a
         * throwaway demuxer. It then offers the whole buffer as one key frame to a software
         * decoder built on that demuxer. With no parent the flag stays false, so a later SetParent
         * can try again. An exception before the flag is set, such as a missing resource, also
         * leaves it false.
         */
        private void InitMarsMPEG4 () {
        	
        	/*
        	 *  Probe the MPEG4 decoder once with the bundled init stream
        	 */
        	
        	try  {
        	
	        	if (false == _IsMPEG4Init) {
	        		
	        		if (null != this._Parent) {

		        		InputStream 	is 				= this._Parent.getResources ().openRawResource (R.raw.init);
		        		// The buffer is sized from available() and filled by one read before the
		        		// stream is closed.
		        		int				streamSize		= is.available ();
		        		byte[] 			streamData 		= new byte[streamSize];
		        		FFMpegDemuxer	probeDemuxer	= new FFMpegDemuxer (0);
		        		FFMpegDecoder	probeDecoder	= new FFMpegDecoder (0, probeDemuxer, 1280, 720);
		        		
		    			is.read (streamData);				
		    			is.close ();
		

		    			// With the parser off and the format forced, the demuxer takes the buffer
		    			// as m4v at 1280x720 without detecting it.
		    			probeDemuxer.SetVideoParserEnable (false);
		    			probeDemuxer.ForceVideoFormat ("m4v", 1280, 720);
		    			probeDemuxer.PushRawData (AVCodec.VCodecID_M4V, streamData, streamSize, 0);
		    			// Up to five tries, each after a 1 ms sleep. The first true from
		    			// PutFrameData releases the demuxer and decoder and ends the loop.
		    			for (int i = 0; i < 5; i++) {
		    			
		    				Thread.sleep (1);
			    			if (true == probeDecoder.PutFrameData (AVCodec.VCodecID_M4V, streamData, streamSize, 0, true)) {

			    				probeDemuxer.Release ();
			    				probeDecoder.Close ();
			    				break;
			    			}
		    			}
		    			
		    			// Set after the loop whatever the tries returned, so the probe is not
		    			// repeated.
		    			_IsMPEG4Init = true;
		    			Tools.Log_2.Print (2, "Init Mars Mpeg4 Probe Finish");
	        		}
	            }
        	} catch (Exception ex) {
        		
        		Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
        	}
        }
    	
    	
    	/**
    	 * Null when no tunnel was built or after Close.
    	 */
    	public ITunnel GetTunnel () {
    		
    		return (this._Tunnel);
    	}
    	

        /**
         * The view is stored in the channel first. It is pushed into the current decoder only when
         * there is a tunnel and that decoder is a hardware decoder; otherwise true just means a
         * non-null view was stored for the next PrepareVideoDecoder. For example, with a software
         * decoder and a non-null view the call returns true, but decoding keeps its path until the
         * next probe. A null view or a missing channel returns false.
         */
        public boolean SetRenderView (int channelId, Surface  renderView) {

            try  {

                if (null == this._Channels[channelId]) {

                    return (false);
                }
                this._Channels[channelId]._RenderView = renderView;

                if ((null != this._Tunnel) && 
                    (null != this._Channels[channelId]._VideoDecoder) && (null != renderView) &&
                    (true == this._Channels[channelId]._VideoDecoder.IsHWDecode ())) {
                    
                    return (this._Channels[channelId]._VideoDecoder.SetRender (_Channels[channelId]._RenderView));
                } else if (null != this._Channels[channelId]._RenderView) {
                    
                    return (true);
                }  
            } catch (Exception ex) {

                Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
            }

            return (false);
        }

    	/**
    	 * Locks on the decoder object itself and checks the field again inside the lock before
    	 * closing and nulling it. A missing channel returns quietly, and an out-of-range id is
    	 * caught. Called from ResetStream, Close and PrepareVideoDecoder.
    	 */
    	public void ReleaseVideoDecoder (int channelId) {
    		
    		try  {

    			if (null == this._Channels[channelId]) {

    				return;
    			}
    			
        		if (null != this._Channels[channelId]._VideoDecoder) {
        			
        			synchronized (this._Channels[channelId]._VideoDecoder) {
        				
        				Tools.Log_2.Print (2, "MetaClient ReleaseVideoDecoder");
        				
	            		try {
	            			
		        			if (null != this._Channels[channelId]._VideoDecoder) {
		        				
		        				this._Channels[channelId]._VideoDecoder.Close ();
		        			}
		        			
		        			// Nulled after Close, so IsVideoWorkable turns false, OnDemuxData
		        			// passes video to listeners instead, and the next probe builds a new
		        			// decoder.
		        			this._Channels[channelId]._VideoDecoder = null;
	            		} catch (Exception ex) {
	            			
	            			Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
	            		}
        			}
        		}
        	} catch (Exception ex) {
        		
        		Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
        	}
    	}

    	/**
    	 * Same steps as ReleaseVideoDecoder for the audio decoder, locking on that decoder object.
    	 */
    	public void ReleaseAudioDecoder (int channelId) {

    		try  {

    			if (null == this._Channels[channelId]) {

    				return;
    			}
    			
        		if (null != this._Channels[channelId]._AudioDecoder) {
        			
        			synchronized (this._Channels[channelId]._AudioDecoder) {
        				
        				Tools.Log_2.Print (2, "MetaClient ReleaseAudioDecoder");
        				
	            		try {
	            			
		        			if (null != this._Channels[channelId]._AudioDecoder) {
		        				
		        				this._Channels[channelId]._AudioDecoder.Close ();
		        			}
		        			
		        			this._Channels[channelId]._AudioDecoder = null;
	            		} catch (Exception ex) {
	            			
	            			Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
	            		}
        			}
        		}
        	} catch (Exception ex) {
        		
        		Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
        	}
    	}

    	/**
    	 * One observer for the whole Client, not per channel; it applies from the next listener
    	 * call on.
    	 */
    	public void SetStreamObserver (Object ref) {

        	try  {
        		
        		this._StreamObserver = ref;
        	} catch (Exception ex) {
        		
        		Tools.ExceptionMsgPrintOut (ex, new Object ().getClass ());
        	}
        }

        /**
         * Runs under the tunnel's lock, so two StartStream calls on one Client run one after the
         * other. The tunnel is asked first; only on success is the channel checked, created if
         * missing, wired and started. Returns the tunnel's answer, except that an id of 8 or more
         * returns false even after the tunnel has started the stream.
         */
        public boolean StartStream (int channelId, boolean videoEnable, boolean audioEnable)  {
        	
        	if (null == this._Tunnel) {
        		
        		return (false);
        	}
        	
        	synchronized (this._Tunnel) {

        		try  {
        			
        			Tools.Log_2.Print (2, "MetaClient StartStream : " + channelId);
        			boolean ret = this._Tunnel.StartStream (channelId, videoEnable, audioEnable);
        			if (true == ret) {
        				
        				if (channelId >= this._Channels.length) {

		                    return false;
		                }

		                BindCallback ();

		                if (null == this._Channels[channelId]) {

		                    // A channel created here has no render view, so video uses the
		                    // software decoder unless SetRenderView runs before the probe.
		                    InitStream (channelId, null);
		                }

		                // Existing decoders are restarted; a channel with no decoders yet gets
		                // them later from the probe callbacks.
		                if (null != this._Channels[channelId]._VideoDecoder) {

		                    this._Channels[channelId]._VideoDecoder.Start ();
		                }

		                if (null != this._Channels[channelId]._AudioDecoder) {

		                    this._Channels[channelId]._AudioDecoder.Start ();
		                }

                        // The stored mute flag is pushed into the audio decoder after its start,
                        // so a decoder kept from an earlier stream follows the current
                        // SetAudioEnable state.
                        if (null != this._Channels[channelId]._AudioDecoder) {

                            this._Channels[channelId]._AudioDecoder.SetMute (this._Channels[channelId]._IsMute);
                        }
        			}
        			Tools.Log_2.Print (2, "MetaClient StartStream : " + channelId + "/" + ret);
        			return (ret);
        		} catch (Exception ex) {
        			
        			Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
        		}
        	}

        	return (false);
        }
        
        /**
         * Starts the channel with audio off.
         */
        public boolean StartStream (int channelId, boolean videoEnable) {
        	
        	try {
        		
        		return (StartStream (channelId, videoEnable, false));
        	} catch (Exception ex) {
        		
        		Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
        	}
        	
        	return (false);
        }

        /**
         * Video only, the same as StartStream(channelId, true, false).
         */
        public boolean StartStream (int channelId) {
        	
        	try {
        		
        		return (StartStream (channelId, true, false));
        	} catch (Exception ex) {
        		
        		Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
        	}
        	
        	return (false);
        }

        /**
         * Does nothing without a tunnel, or when the id is out of range or the channel was never
         * set up. With bReset, the channel's decoders are released and its demuxers reset, but
         * only if at least one decoder exists; the channel slot itself stays.
         */
        public void StopStream (int channelId, boolean bReset) {

        	if (null == this._Tunnel) {
        		
        		return;
        	}

        	if ((null != this._Tunnel) && (channelId >= 0) && (channelId < this._Channels.length) && (null != this._Channels[channelId])) {

        		try {

        			Tools.Log_2.Print (2, "MetaClient StopStream : " + channelId);
        			this._Tunnel.StopStream (channelId);
        			if ((true == bReset) && ((null != this._Channels[channelId]._VideoDecoder) || (null != this._Channels[channelId]._AudioDecoder))) {

        				ResetStream (channelId);        				
        			}
        		} catch (Exception ex) {
        			
        			Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
        		}
        	}
        }
        
        /**
         * Stops and resets, so the next start rebuilds decoders from a fresh probe.
         */
        public void StopStream (int channelId) {
        	
        	try {
        		
        		StopStream (channelId, true);
        	} catch (Exception ex) {
        		
        		Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
        	}
        }

        /**
         * Returns a JSON object with the channel id and the demuxer's video duration. It returns
         * null when there is no tunnel or no channel, or when any step throws. The channel must
         * already exist, for example from InitStream or StartStream.
         */
        public JSONObject StartPlayback (int channelId, String filename) {

            try {

                // File playback needs a tunnel and an existing channel, but it works for any
                // client type. The new file demuxer replaces the channel's video demuxer.
                if ((null != this._Tunnel) && (null != this._Channels[channelId])) {

                    // The old demuxer is released before the file demuxer takes its slot; the
                    // decoders are kept and restarted.
                    this._Channels[channelId]._VideoDemuxer.Release ();
                    this._Channels[channelId]._VideoDemuxer = new FFMpegDemuxer (channelId, filename);
                    // Audio starts muted on every playback; call SetAudioEnable afterwards to hear
                    // it.
                    this._Channels[channelId]._IsMute = true;

                    if (null != this._Channels[channelId]._VideoDecoder) {

                        this._Channels[channelId]._VideoDecoder.Start ();
                    }

                    if (null != this._Channels[channelId]._AudioDecoder) {

                        this._Channels[channelId]._AudioDecoder.Start ();
                    }

                    // Binding runs after the swap, so the new demuxer is wired to the default
                    // callbacks.
                    BindCallback ();
                    JSONObject retObj = new JSONObject ();
                    retObj.put ("channel", channelId);
                    // The duration comes from the file's probe, made when BindCallback binds it.
                    retObj.put ("duration", ((FFMpegDemuxer)this._Channels[channelId]._VideoDemuxer)._VideoDuration);
                    return (retObj);
                }
            } catch (Exception ex) {

                Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
            }

            Tools.Log_2.Print (4, "MetaClient StartPlayback Channel : " + "FAIL");
            return (null);
        }          
    	
        /**
         * Playback for P2P clients only. InitStream creates the channel or, if it exists, resets
         * it, which for a P2P channel releases both decoders because both demuxers are set. The
         * tunnel's JSON answer is returned. A non-P2P client gets null at once; a null answer or
         * an exception gives null with a failure log.
         */
        public JSONObject StartPlayback (int channelId, P2PCommand.STimeDay _STimeDay, int streamType, int frameRate) {

            try {

                if (this._ClientType != ClientType.ct_P2PClient) {

                    return (null);
                }
                InitStream (channelId, null);

                if ((null != this._Tunnel) && (null != this._Channels[channelId])) {
                	
                	// Playback starts muted; SetAudioEnable turns audio on.
                	this._Channels[channelId]._IsMute = true;

                    if (null != this._Channels[channelId]._VideoDecoder) {

                        this._Channels[channelId]._VideoDecoder.Start ();
                    }

                    if (null != this._Channels[channelId]._AudioDecoder) {

                        this._Channels[channelId]._AudioDecoder.Start ();
                    }
                    
                    JSONObject retObj = ((P2PTunnel)this._Tunnel).StartPlayback (channelId, _STimeDay, streamType, frameRate);
                    if (null != retObj) {
	                    
	                    return (retObj);
                    }
                }
            } catch (Exception ex) {

                Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
            }

            Tools.Log_2.Print (4, "MetaClient StartPlayback Channel : " + "FAIL");
            return (null);
        }    
        
        
        
        /**
         * Same sequence as the STimeDay overload, but the tunnel request carries a long datetime.
         */
        public JSONObject StartPlayback (int channelId,long datetime, int streamType, int frameRate) {

            try {

                if (this._ClientType != ClientType.ct_P2PClient) {

                    return (null);
                }
                InitStream (channelId, null);

                if ((null != this._Tunnel) && (null != this._Channels[channelId])) {

                	this._Channels[channelId]._IsMute = true;
                    if (null != this._Channels[channelId]._VideoDecoder) {

                        this._Channels[channelId]._VideoDecoder.Start ();
                    }

                    if (null != this._Channels[channelId]._AudioDecoder) {

                        this._Channels[channelId]._AudioDecoder.Start ();
                    }
                    JSONObject retObj = ((P2PTunnel)this._Tunnel).StartPlayback (channelId, datetime, streamType, frameRate);
                    if (null != retObj) {
                    	
                        return (retObj);
                    }
                }
            } catch (Exception ex) {

                Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
            }

            Tools.Log_2.Print (4, "MetaClient StartPlayback Channel : " + "FAIL");
            return (null);
        }  
        
        
        /**
         * Same sequence again, sending the request through the tunnel's StartPlayback_NEW.
         */
        public JSONObject StartPlayback_NEW (int channelId, P2PCommand.STimeDay _STimeDay, int streamType, int frameRate) {

            try {

                if (this._ClientType != ClientType.ct_P2PClient) {

                    return (null);
                }
                InitStream (channelId, null);

                if ((null != this._Tunnel) && (null != this._Channels[channelId])) {
                	
                	this._Channels[channelId]._IsMute = true;

                    if (null != this._Channels[channelId]._VideoDecoder) {

                        this._Channels[channelId]._VideoDecoder.Start ();
                    }

                    if (null != this._Channels[channelId]._AudioDecoder) {

                        this._Channels[channelId]._AudioDecoder.Start ();
                    }
                    
                    JSONObject retObj = ((P2PTunnel)this._Tunnel).StartPlayback_NEW (channelId, _STimeDay, streamType, frameRate);
                    if (null != retObj) {
	                    
	                    return (retObj);
                    }
                }
            } catch (Exception ex) {

                Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
            }

            Tools.Log_2.Print (4, "MetaClient StartPlayback Channel : " + "FAIL");
            return (null);
        }
           
        
        /**
         * Decoders are reset only after the tunnel confirms the stop, so a refused stop leaves the
         * channel as it was and returns false. On success, the channel's decoders are released and
         * its demuxers reset if any decoder existed, and true is returned.
         */
        public boolean StopPlayback(int channelId, P2PCommand.STimeDay _STimeDay, int streamType, int frameRate) {

            try  {

                if (this._ClientType != ClientType.ct_P2PClient) {

                    return (false);
                }

                if ((null != this._Tunnel) && (null != this._Channels[channelId])) {

                	
                	if (((P2PTunnel)this._Tunnel).StopPlayback(channelId, _STimeDay, streamType, frameRate))
                	{

                    Tools.Log_2.Print (2, "MetaClient StopPlayback  : " + channelId);

                    if ((null != this._Channels[channelId]._VideoDecoder) || (null != this._Channels[channelId]._AudioDecoder)) {
                    	
                        ResetStream (channelId);
                    }

                    return (true);
                	}
                }
            } catch (Exception ex) {

                Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
            }

            return (false);
        }
        
        
        /**
         * Same as StopPlayback, but through the tunnel's StopPlayback_NEW.
         */
        public boolean StopPlayback_NEW(int channelId, P2PCommand.STimeDay _STimeDay, int streamType, int frameRate) {

            try  {

                if (this._ClientType != ClientType.ct_P2PClient) {

                    return (false);
                }

                if ((null != this._Tunnel) && (null != this._Channels[channelId])) {

                	
                	if (((P2PTunnel)this._Tunnel).StopPlayback_NEW(channelId, _STimeDay, streamType, frameRate))
                	{

                    Tools.Log_2.Print (2, "MetaClient StopPlayback  : " + channelId);

                    if ((null != this._Channels[channelId]._VideoDecoder) || (null != this._Channels[channelId]._AudioDecoder)) {
                    	
                        ResetStream (channelId);
                    }

                    return (true);
                	}
                }
            } catch (Exception ex) {

                Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
            }

            return (false);
        }

        
        /**
         * Leaves decoders and demuxers untouched and returns the tunnel's answer. It returns false
         * for a non-P2P client or a missing tunnel or channel.
         */
        public boolean PausePlayback(int channelId, P2PCommand.STimeDay _STimeDay, int streamType, int frameRate) {

            try {

                if (this._ClientType != ClientType.ct_P2PClient) {

                    return (false);
                }
                
                Tools.Log_2.Print (2, "MetaClient PausePlayback");

                if ((null != this._Tunnel) && (null != this._Channels[channelId])) {
	                 
	                 if (((P2PTunnel)this._Tunnel).PausePlayback(channelId, _STimeDay, streamType, frameRate)) {
	
	                	  return (true);
	                 }
                }
               
            } catch (Exception ex) {

                Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
            }

            return (false);
        }
        
        
        /**
         * The demuxer is cast to FFMpegDemuxer, so another demuxer type throws ClassCastException.
         * That, a missing channel or a bad id is caught and logged, and the call does nothing.
         */
        public void SetVideoParserEnable (int channelId, boolean enable) {
        	
        	try {
        		
	        	if (null != this._Channels[channelId]._VideoDemuxer) {
	        		
	        		((FFMpegDemuxer)this._Channels[channelId]._VideoDemuxer).SetVideoParserEnable (enable);
	        	}
        	} catch (Exception ex) {
        		
        		Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
        	}
        	
        }

        /**
         * An existing channel is reset instead, and the renderView argument is then ignored, so
         * use SetRenderView to change a live channel's view. A new channel gets demuxers chosen by
         * client type, is stored, and then all channels are bound to the default callbacks.
         */
        public void InitStream (int channelId, Surface  renderView) {

            try  {

            	Tools.Log_2.Print (2, this._UID +  " " + "Try to InitStream : " + channelId);
            	if (null != this._Channels[channelId]) {
            		
            		/* Already created, reset instead of creating again */
            		ResetStream (channelId);
            		return;
            	}
            	Channel newChannel = new Channel ();

                switch (this._ClientType) {

                    // Only P2P opens the channel on the tunnel before its demuxers are made.
                    case ClientType.ct_P2PClient: {
                    	
                    	((P2PTunnel)this._Tunnel).OpenChannel (channelId);

                    	newChannel._VideoDemuxer = new FFMpegDemuxer (channelId, 0);
                    	newChannel._AudioDemuxer = new NullDemuxer (channelId);
                    	Tools.Log_2.Print (2, this._UID +  " " + "created as P2PClient");
                    	break;
                    }

                    case ClientType.ct_USBClient: {
                        
                        // USB, dongle and WiFi AP channels use the one-argument FFMpegDemuxer and
                        // no audio demuxer, so raw audio for them reaches only the listeners in
                        // OnRawData.
                        newChannel._VideoDemuxer = new FFMpegDemuxer (channelId);
                        newChannel._AudioDemuxer = null;

                        Tools.Log_2.Print (2, this._UID +  " " + "created as Unknown Client");
                        break;
                    }

                    case ClientType.ct_DongleClient: {
                        
                        newChannel._VideoDemuxer = new FFMpegDemuxer (channelId);
                        newChannel._AudioDemuxer = null;

                        Tools.Log_2.Print (2, this._UID +  " " + "created as DongleClient");
                        break;
                    }

                    case ClientType.ct_WifiAPClient: {

                        newChannel._VideoDemuxer = new FFMpegDemuxer (channelId);
                        newChannel._AudioDemuxer = null;

                        Tools.Log_2.Print (2, this._UID +  " " + "created as WifiAPClient");
                        break;
                    }

                    default: {
                    	
                        // Every other type, including stream server, zero-buffer and Bluetooth,
                        // gets the same demuxers as P2P without opening a tunnel channel.
                        newChannel._VideoDemuxer = new FFMpegDemuxer (channelId,0);
                        newChannel._AudioDemuxer = new NullDemuxer (channelId);

                        Tools.Log_2.Print (2, this._UID +  " " + "created as MetaClient");
                        break;
                    }
                }
                newChannel._RenderView = renderView;
                // The channel is stored before BindCallback so the binding loop reaches its
                // demuxers.
                this._Channels[channelId] = newChannel;

                BindCallback ();
                Tools.Log_2.Print (2, this._UID +  " " + "InitStream Done : " + channelId + "/"+" audio  mute --->"+newChannel._IsMute);
            } catch (Exception ex) {

                Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
            }
        }

        /**
         * Ids below zero and missing channels return at once; ids of 8 or more throw and are
         * caught. Video, then audio: each decoder is released and its demuxer reset, but only when
         * that demuxer exists, so a channel without an audio demuxer keeps its audio decoder.
         * Finally the tunnel's current AV sync value is read and set on it again.
         */
        public void ResetStream (int channelId) {

        	try {

        		if ((channelId < 0) || (null == this._Channels[channelId])) {

            		return;
            	}
        	
	        	Tools.Log_2.Print (2, this._UID +  " " + "Try to ResetStream : " + channelId);
	
	        	if (null != this._Channels[channelId]._VideoDemuxer) {
	
	        		// Each demuxer is locked while its decoder is released and it is reset, so
	        		// two resets of one channel do not overlap.
	        		synchronized (this._Channels[channelId]._VideoDemuxer) {
	        			
	        			
	        			try {
	        			
		        			Tools.Log_2.Print (2, this._UID +  " " + "ResetVideoStream : " + channelId);

		        			ReleaseVideoDecoder     (channelId);
	
		        			if (null != this._Channels[channelId]._VideoDemuxer) {
		
		        				this._Channels[channelId]._VideoDemuxer.Reset ();
		        			}
	        			} catch (Exception ex) {
	        				
	        				Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
	        			}
	        		}
	        	}
	
	        	if (null != this._Channels[channelId]._AudioDemuxer) {
	
	        		synchronized (this._Channels[channelId]._AudioDemuxer) {
	        			
	        			try {
	        			
		        			Tools.Log_2.Print (2, this._UID +  " " + "ResetAudioStream : " + channelId);
	
		        			ReleaseAudioDecoder     (channelId);
	
		        			if (null != this._Channels[channelId]._AudioDemuxer) {
		
		        				this._Channels[channelId]._AudioDemuxer.Reset ();
		        			}
	        			} catch (Exception ex) {
	        				
	        				Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
	        			}
	        		}
	        	}  	
	        	if (null != this._Tunnel){
	        		
	        		this._Tunnel.SetAVSync (this._Tunnel.GetAVSync ());
	        	}
	        	
	        	Tools.Log_2.Print (2, this._UID +  " " + "ResetStream Done : " + channelId);
        	} catch (Exception ex) {
        		
        		Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
        	}
        }

        /**
         * True only when the channel exists and has a video decoder; a bad id is caught and gives
         * false.
         */
        public boolean IsVideoWorkable (int channelId) {

            try {

                return ((null != this._Channels[channelId]) && (null != this._Channels[channelId]._VideoDecoder));
            } catch (Exception ex) {

                Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
            }

            return (false);
        }

        /**
         * Audio counterpart of IsVideoWorkable.
         */
        public boolean IsAudioWorkable (int channelId) {

            try {

                return ((null != this._Channels[channelId]) && (null != this._Channels[channelId]._AudioDecoder));
            } catch (Exception ex) {
            	
                Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
            }

            return (false);
        }

        /**
         * Any earlier entry with the same _ID is removed first, so adding again keeps one entry
         * and moves it to the end: with [A, B], adding A gives [B, A]. A null callback returns
         * false.
         */
        public boolean AddVideoCallback( IVideoDataCallback callback) {

            if (null != callback) {

                try  {

                	RemoveVideoCallback (callback);
                    this._VideoCallbackList.add (callback);

                    Tools.Log_2.Print (2, "AddVideoCallback SUCCESS");
                    return (true);
                } catch (Exception ex) {

                    Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
                }
            }

            return (false);
        }
        
        /**
         * Same _ID check, but against the observer list only; a plain-list entry with that _ID is
         * left alone.
         */
        public boolean AddVideoCallback (IVideoDataCallbackWithObserver callback) {

            if (null != callback) {

                try  {

                	RemoveVideoCallback (callback);
                	this._VideoCallbackWithObserverList.add (callback);

                    Tools.Log_2.Print (2, "AddVideoCallback SUCCESS");
                    return (true);
                } catch (Exception ex) {

                    Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
                }
            }

            return (false);
        }
        
        
        /**
         * Goes straight to the tunnel rather than a local list, so without a tunnel the
         * NullPointerException is caught and false is returned.
         */
        public boolean AddCommandCallback (IJSONObjectCallback callback) {

            if (null != callback) {

                try  {

                	this._Tunnel.BindCommandCallback (callback);

                    Tools.Log_2.Print (2, "AddVideoCallback SUCCESS");
                    return (true);
                } catch (Exception ex) {

                    Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
                }
            }

            return (false);
        }

        /**
         * Matches by _ID with ==, not by reference, and removes only the first match. Returns
         * false when nothing matches or the callback is null.
         */
        public boolean RemoveVideoCallback( IVideoDataCallback callback) {

            if (null != callback) {

                try  {

                	for (int i = 0; i < this._VideoCallbackList.size (); i++) {

                		if (this._VideoCallbackList.get (i)._ID == callback._ID) {

                    		this._VideoCallbackList.remove (i);
                            Tools.Log_2.Print (2, "RemoveVideoCallback SUCCESS");
                            return (true);
                    	}	
                	}
                } catch (Exception ex) {

                    Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
                }
            }

            return (false);
        }
        
        public boolean RemoveVideoCallback (IVideoDataCallbackWithObserver callback) {

            if (null != callback) {

                try  {

                	for (int i = 0; i < this._VideoCallbackWithObserverList.size (); i++) {

                		if (this._VideoCallbackWithObserverList.get (i)._ID == callback._ID) {

                			this._VideoCallbackWithObserverList.remove (i);
                            Tools.Log_2.Print (2, "RemoveVideoCallback SUCCESS");
                            return (true);
                    	}	
                	}
                } catch (Exception ex) {

                    Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
                }
            }

            return (false);
        }
        
        

        /**
         * Audio counterpart of the plain AddVideoCallback, with the same _ID check.
         */
        public boolean AddAudioCallback( IAudioDataCallback callback) {

            if (null != callback) {

                try  {

                	RemoveAudioCallback (callback);
                    this._AudioCallbackList.add (callback);

                    Tools.Log_2.Print (2, "AddAudioCallback SUCCESS");
                    return (true);
                } catch (Exception ex) {

                    Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
                }
            }		  

            return false;
        }


        /**
         * Same as the plain AddAudioCallback, working on the observer list.
         */
        public boolean AddAudioCallback (IAudioDataCallbackWithObserver callback) {

            if (null != callback) {

                try  {

                	RemoveAudioCallback (callback);
                	this._AudioCallbackWithObserverList.add (callback);

                    Tools.Log_2.Print (2, "AddAudioCallback SUCCESS");
                    return (true);
                } catch (Exception ex) {

                    Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
                }
            }		  

            return false;
        }

        /**
         * Removes the first plain audio listener with the same _ID; false when none matches.
         */
        public boolean RemoveAudioCallback( IAudioDataCallback  callback) {

            if (null != callback) {

                try  {

                	for (int i = 0; i < this._AudioCallbackList.size (); i++) {

                		if (this._AudioCallbackList.get (i)._ID == callback._ID) {

                			this._AudioCallbackList.remove (i);
                            Tools.Log_2.Print (2, "RemoveAudioCallback SUCCESS");
                            return (true);
                    	}	
                	}	
                } catch (Exception ex) {

                    Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
                }
            }

            return (false);
        }
        
        public boolean RemoveAudioCallback (IAudioDataCallbackWithObserver callback) {

            if (null != callback) {

                try  {

                	for (int i = 0; i < this._AudioCallbackWithObserverList.size (); i++) {

                		if (this._AudioCallbackWithObserverList.get (i)._ID == callback._ID) {

                			this._AudioCallbackWithObserverList.remove (i);
                            Tools.Log_2.Print (2, "RemoveAudioCallback SUCCESS");
                            return (true);
                    	}	
                	}	
                } catch (Exception ex) {

                    Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
                }
            }

            return (false);
        }
        

		/**
		 * Checks both bounds, so a bad id returns null without an exception. It also returns null
		 * when the channel has no video decoder or the decoder gives no bitmap, and those cases
		 * log a failure at level 3.
		 */
		public Bitmap GetSnapshot (int channelId){

            try {

            	if ((channelId < 0) || (channelId >= this._Channels.length) || (null == this._Channels[channelId])) {
            		
                    return null;
            	}

            	if (null != this._Channels[channelId]._VideoDecoder) {

                    Bitmap bitmap = this._Channels[channelId]._VideoDecoder.GetSnapshot ();
                    if (null != bitmap) {

                        Tools.Log_2.Print (2, "GetSnapshot success ! : " + this._UID);
                        return (bitmap);
                    }
            	}
            } catch (Exception ex) {

                Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
            }

            Tools.Log_2.Print (3, "GetSnapshot FAIL ! : " + this._UID);
            return (null);
        }

        /**
         * The mute flag is stored even when the channel has no audio decoder yet; false is
         * returned then, and PrepareAudioDecoder or StartStream applies the flag later. For
         * example, enable=true with no decoder sets _IsMute to false and returns false, and the
         * next probe's decoder starts unmuted. With a decoder, the decoder's SetMute answer is
         * returned.
         */
        public boolean SetAudioEnable (int channelId,boolean enable) {

            try {

            	if ((channelId < 0) || (channelId >= this._Channels.length) || (null == this._Channels[channelId])) {
            		
            		return (false);
            	}

            	if (null != this._Channels[channelId]) {
            		
                    this._Channels[channelId]._IsMute = !enable;
            	}

            	if (null != this._Channels[channelId]._AudioDecoder) {
            		
            		Tools.Log_2.Print (2, "SetAudioEnable CH : " + channelId + "/" + enable);
            		return (this._Channels[channelId]._AudioDecoder.SetMute (this._Channels[channelId]._IsMute));
            	}
            } catch (Exception ex) {
            	
                Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
            }

            return (false);
        }

        /**
         * Reads the decoder's own mute state, not the stored flag, so it returns false when no
         * decoder exists even after SetAudioEnable(true). Negative ids are not checked here; the
         * exception is caught and gives false.
         */
        public boolean IsAudioEnable (int channelId) {

            try {

            	if ((channelId >= this._Channels.length) || (null == this._Channels[channelId])) {
            		
                    return (false);
            	}

            	if (null != this._Channels[channelId]._AudioDecoder) {
            		
                    return (!this._Channels[channelId]._AudioDecoder.IsMute ());
            	}
            } catch (Exception ex) {
            	
                Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
            }

            return (false);
        }

        /**
         * Binds the two default adapters to each existing channel part and to the tunnel. Start,
         * StartStream, the file StartPlayback and InitStream call it, so parts created since the
         * last call are wired. PrepareVideoDecoder and PrepareAudioDecoder bind their new decoders
         * themselves.
         */
        private void BindCallback () {

        	try {
        		
	        	Tools.Log_2.Print (2, this._UID +  " " + "BindCallback : " + this._Channels.length);
	        	for (int i = 0; i < this._Channels.length; i++) {
	
	        		if (null != this._Channels[i]) {
	        			
	        			if (null != this._Channels[i]._VideoDecoder) {
	        				
	        				this._Channels[i]._VideoDecoder.BindCallback (this._DefaultVideoCallback);
	        			}
	        			
	        			if (null != this._Channels[i]._VideoDemuxer) {
	        				
	        				this._Channels[i]._VideoDemuxer.BindVideoCallback (this._DefaultVideoCallback);
	        			}
	        			
	        			if (null != this._Channels[i]._AudioDecoder) {
	        				
	        				this._Channels[i]._AudioDecoder.BindCallback (this._DefaultAudioCallback);
	        			}
	        			
	        			if (null != this._Channels[i]._AudioDemuxer) {
	        				
	        				this._Channels[i]._AudioDemuxer.BindAudioCallback (this._DefaultAudioCallback);
	        			}
	        		}
	        	}
	        	
	        	if (null != this._Tunnel) {
	        		
	        		this._Tunnel.BindVideoCallback (this._DefaultVideoCallback);
	        	}
	        	
	        	if (null != this._Tunnel) {
	        		
	        		this._Tunnel.BindAudioCallback (this._DefaultAudioCallback);
	        	}
        	} catch (Exception ex) {
        		
        		Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
        	}
        }

        /**
         * Clears the callbacks on channel demuxers and decoders only; the tunnel keeps its
         * adapters until Close releases it.
         */
        private void UnbindCallback() {

        	try {
        		
	        	for (int i = 0; i < this._Channels.length; i++) {
	
	        		if (null != this._Channels[i]) {
	
	        			if (null != this._Channels[i]._VideoDecoder) {
	        				
	        				this._Channels[i]._VideoDecoder.BindCallback (null);
	        			}
	        			
	        			if (null != this._Channels[i]._VideoDemuxer) {
	        				
	        				this._Channels[i]._VideoDemuxer.BindVideoCallback (null);
	        			}
	        			
	        			if (null != this._Channels[i]._AudioDecoder) {
	        				
	        				this._Channels[i]._AudioDecoder.BindCallback (null);
	        			}
	        			
	        			if (null != this._Channels[i]._AudioDemuxer) {
	        				
	        				this._Channels[i]._AudioDemuxer.BindAudioCallback (null);
	        			}
	        		}
	        	}
        	} catch (Exception ex) {
        		
        		Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
        	}
        }

        /**
         * A missing channel or demuxer throws, which is caught and returns false; otherwise it
         * returns true whatever the demuxer does with the format.
         */
        public boolean ForceVideoFormat (int channelId,String videoFormat,int srcWidth,int srcHeight) {

        	try {
        		
        		this._Channels[channelId]._VideoDemuxer.ForceVideoFormat(videoFormat,srcWidth,srcHeight);
        		return (true);
        	} catch (Exception ex) {
        		
        		Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
        		return (false);
        	}
        }
        
    	/**
    	 * Called from the video probe. The old decoder is released first, a demuxer that cannot
    	 * detect formats is told the probed format, and a decoder is chosen by codec ID. When one
    	 * is built, the default callback is bound, both listener lists are told of the probe, and
    	 * true is returned. A missing channel or an exception gives false.
    	 */
    	private boolean PrepareVideoDecoder (int channelId, String videoFormat,int srcWidth,int srcHeight) {

    		try {
    			
    			if (null == this._Channels[channelId]) {
    				
    				return (false);
    			}

    			ReleaseVideoDecoder (channelId);
    			
    			if ((null != this._Channels[channelId]._VideoDemuxer) && (false == this._Channels[channelId]._VideoDemuxer._IsSupportFormatDetect)) {

                    this._Channels[channelId]._VideoDemuxer.ForceVideoFormat (videoFormat, srcWidth, srcHeight);
    			}

                // The codec ID comes from the format string through AVCodec.GetCodecID.
                int videoCodecID = AVCodec.GetCodecID(videoFormat);
                switch (videoCodecID) {
                    // MJPG gets a JPEGDecoder whether or not there is a render view.
                    case AVCodec.VCodecID_MJPG:
                        this._Channels[channelId]._VideoDecoder = new JPEGDecoder(channelId);

                        break;
                        
                    case AVCodec.VCodecID_M4V:
                    case AVCodec.VCodecID_H264:
                    case AVCodec.VCodecID_H265:
                		// M4V, H.264 and H.265 use the hardware decoder only when the channel has a
                		// render view and the client has a parent. Otherwise they fall back to the
                		// software decoder.
                		if ((null != this._Channels[channelId]._RenderView) && (null != this._Parent)) {
							
                            this._Channels[channelId]._VideoDecoder = new HWVideoDecoder (this._Parent, this._Channels[channelId]._RenderView, channelId, videoCodecID, srcWidth, srcHeight);
						} else {							

                            // The software decoder is built on the channel's demuxer, which must
                            // be an FFMpegDemuxer, or the cast throws and no decoder is set.
                            this._Channels[channelId]._VideoDecoder = new FFMpegDecoder (channelId, (FFMpegDemuxer)this._Channels[channelId]._VideoDemuxer, srcWidth, srcHeight);
						} 
                        break;

                    default: {
                        /* Unknown codec, let FFMpeg try it */
                        Tools.Log_2.Print(3, "Unknown video codec : " + videoFormat + ", try to decode");
                        this._Channels[channelId]._VideoDecoder = new FFMpegDecoder(channelId, (FFMpegDemuxer)this._Channels[channelId]._VideoDemuxer, srcWidth, srcHeight);
                        break;
                    }
                }

                if (null != this._Channels[channelId]._VideoDecoder) {

	        		Tools.Log_2.Print (2, "PrepareVideoDecoder : " + videoFormat + " " + srcWidth + "x" + srcHeight);
	        		this._Channels[channelId]._VideoDecoder.BindCallback (this._DefaultVideoCallback);

	        		for (int i = 0; i < this._VideoCallbackList.size (); i++) {
	
	        			// Listeners hear of the probe only after the decoder exists and is bound.
	        			this._VideoCallbackList.get (i).OnProbeVideo (channelId,videoFormat, srcWidth, srcHeight);
	        		}
	        		
	        		for (int i = 0; i < this._VideoCallbackWithObserverList.size (); i++) {
	
	        			this._VideoCallbackWithObserverList.get (i).OnProbeVideo (this._StreamObserver, channelId,videoFormat, srcWidth, srcHeight);
	        		}
	        		
	        		return (true);
	        	}
    		} catch (Exception ex) {
    			
    			Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
    		}
    		
    		return (false);
    	}

    	/**
    	 * Called from the audio probe. Only the six PCM codec IDs listed get a
    	 * DefaultAudioDecoder. Any other format leaves the channel without an audio decoder,
    	 * returns false and tells no listener of the probe.
    	 */
    	private boolean PrepareAudioDecoder (int channelId,String audioFormat,int sampleRate,int numChannel,int bitFormat,int frameSize) {

    		try {
    			
    			if (null == _Channels[channelId]) {

    				return (false);
    			}

    			ReleaseAudioDecoder (channelId);

                if ((null != this._Channels[channelId]._AudioDemuxer) && (false == this._Channels[channelId]._AudioDemuxer._IsSupportFormatDetect)) {

                    this._Channels[channelId]._AudioDemuxer.ForceAudioFormat (audioFormat, sampleRate, numChannel, bitFormat, frameSize);
                }

                int audioCodecID = AVCodec.GetCodecID(audioFormat);
                switch (audioCodecID) {
                    case AVCodec.ACodecID_PCM_S8:
                    case AVCodec.ACodecID_PCM_U8:
                    case AVCodec.ACodecID_PCM_S16BE:
                    case AVCodec.ACodecID_PCM_S16BEP:
                    case AVCodec.ACodecID_PCM_U16PBE:
                    case AVCodec.ACodecID_PCM_U16PLE:
                    	
                        this._Channels[channelId]._AudioDecoder = new DefaultAudioDecoder (channelId, sampleRate, numChannel, bitFormat, frameSize);
                        break;
                }

                if (null != this._Channels[channelId]._AudioDecoder) {

	                Tools.Log_2.Print (2, "PrepareAudioDecoder : " + audioFormat + " / " + "mute --> "+this._Channels[channelId]._IsMute);
	                // The stored mute flag is applied before the decoder is bound, so a new
	                // decoder follows the last SetAudioEnable call and is muted by default.
	                this._Channels[channelId]._AudioDecoder.SetMute (this._Channels[channelId]._IsMute);
	                this._Channels[channelId]._AudioDecoder.BindCallback(_DefaultAudioCallback);
	
	                for (int i = 0; i < this._AudioCallbackList.size(); i++) {
	
	                	this._AudioCallbackList.get(i).OnProbeAudio(channelId,audioFormat, sampleRate, numChannel, bitFormat, frameSize);
	                }
	
	                for (int i = 0; i < this._AudioCallbackWithObserverList.size(); i++) {
	
	                	this._AudioCallbackWithObserverList.get(i).OnProbeAudio(this._StreamObserver, channelId, audioFormat, sampleRate, numChannel, bitFormat, frameSize);
	                }
	                return (true);
	            }
    		} catch (Exception ex) {
    			
    			Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
    		}
    		
    		return (false);
    	}

    	/**
    	 * Public entry that feeds raw data into the same routing the default callbacks use, so
    	 * injected data reaches listeners and demuxers the same way.
    	 */
    	public boolean PutStreamRawData (int channelId, int dataType, byte[]  data, int dataSize, long timestamp) {

    		try {
    			
    			return (OnRawData (channelId, dataType, data, dataSize, timestamp));
    		} catch (Exception ex) {
    			
    			Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
    		}
    		
    		return (false);
    	}
    	
    	
        /**
         * Raw data goes first to the matching listener lists, then to the channel's demuxer for
         * that kind. Returns true once routed, even when the demuxer rejects the data. It returns
         * false for a missing channel, a negative id or an exception.
         */
        private boolean OnRawData (int channelId, int dataType, byte[]  rawData, int rawDataLength, long pts) {

        	try {
        		
	        	if ((channelId < 0) || (null == this._Channels[channelId])) {

	                return false;
	        	}

	            // A negative type becomes 0 before the mask test; otherwise a value such as -1,
	            // with every bit set, would pass the audio test.
	            if (dataType < 0) {

	            	dataType = 0;
	            }
	            
	            /* Bit 0x80 marks audio data */
	            if ((dataType & AVCodec.CodecType_MASK) == AVCodec.CodecType_MASK) {

	                for (int i = 0; i < this._AudioCallbackList.size (); i++) {
	                	
	                    this._AudioCallbackList.get (i).OnRawData (channelId, dataType, rawData, rawDataLength, pts);
	                }

	                for (int i = 0; i < this._AudioCallbackWithObserverList.size (); i++) {
	                	
	                    this._AudioCallbackWithObserverList.get (i).OnRawData (this._StreamObserver, channelId, dataType, rawData, rawDataLength, pts);
	                }

	                // Channels without an audio demuxer, such as USB, dongle and WiFi AP channels,
	                // give raw audio only to listeners.
	                if (null != this._Channels[channelId]._AudioDemuxer) {
	                	
	                    this._Channels[channelId]._AudioDemuxer.PushRawData (dataType, rawData, rawDataLength, pts);
	                }
	            } else {

	                for (int i = 0; i < this._VideoCallbackList.size (); i++) {

	                    this._VideoCallbackList.get (i).OnRawData (channelId, dataType, rawData, rawDataLength, pts);
	                }

	                for (int i = 0; i < this._VideoCallbackWithObserverList.size (); i++) {

	                    this._VideoCallbackWithObserverList.get (i).OnRawData (this._StreamObserver, channelId, dataType, rawData, rawDataLength, pts);
	                }

	                // The demuxer's result only updates _VideoRawDataErrorTick and does not change
	                // the return value.
	                if (null != this._Channels[channelId]._VideoDemuxer) {

	                    if ((this._Channels[channelId]._VideoDemuxer.PushRawData(dataType, rawData, rawDataLength, pts))) {
	                        
	                        this._VideoRawDataErrorTick = 0;                                   
	                    } else {

	                        this._VideoRawDataErrorTick ++;
	                    }

	                    if (this._VideoRawDataErrorTick > 0) {

	                        this._VideoRawDataErrorTick = 0;
	                    }
	                }
	            }

	            return (true);
        	} catch (Exception ex) {
        		
        		Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
        	}
        	
        	return (false);
        }

        /**
         * Demuxed frames go to the channel's decoder, whose answer is returned. Listeners get
         * demuxed video only when the channel has no video decoder, and demuxed audio without an
         * audio decoder is dropped; both of those cases return false. A negative dataType counts
         * as video.
         */
        private boolean OnDemuxData (int channelId, int dataType, byte[]  demuxData, int demuxDataLength, long pts, boolean isKeyFrame) {

        	try {
        		
        		Channel channel = this._Channels[channelId];
	        	if (null == channel) {

	                return (false);
	        	}

	            if ((dataType >= 0) && ((dataType & AVCodec.CodecType_MASK) == AVCodec.CodecType_MASK)) {

	                if (channel._AudioDecoder != null) {

	                    return this._Channels[channelId]._AudioDecoder.PutFrameData (dataType, demuxData, demuxDataLength, pts, isKeyFrame);
	                }
	            } else {

	                if (channel._VideoDecoder != null) {

	                    return this._Channels[channelId]._VideoDecoder.PutFrameData(dataType, demuxData, demuxDataLength, pts, isKeyFrame);
	                }

	                for (int i = 0; i < this._VideoCallbackList.size (); i++) {

	                    this._VideoCallbackList.get (i).OnDemuxData (channelId, dataType, demuxData, demuxDataLength, pts, isKeyFrame);
	                }

	                for (int i = 0; i < this._VideoCallbackWithObserverList.size (); i++) {

	                    this._VideoCallbackWithObserverList.get (i).OnDemuxData (this._StreamObserver, channelId, dataType, demuxData, demuxDataLength, pts, isKeyFrame);
	                }
	            }
	        	
	        	return (false);
        	} catch (Exception ex) {
        		
        		Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
        	}
        	
        	return (false);
        }

        /**
         * The two bit tests are separate, so a type that passes both goes to the video and the
         * audio listeners. The channel is not checked, and the result is always false.
         */
        private boolean OnDecodedData (int channelId, int dataType, Object  decodeData, int decodeDataLength, long pts) {

        	try {
        		
	            if ((dataType & 0x70) == 0x70) {
	
	                for (int i = 0; i < this._VideoCallbackList.size (); i++) {
	                	
	                    this._VideoCallbackList.get (i).OnDecodedData (channelId, dataType, decodeData, decodeDataLength, pts);
	                }
	
	                for (int i = 0; i < this._VideoCallbackWithObserverList.size (); i++) {
	                	
	                    this._VideoCallbackWithObserverList.get (i).OnDecodedData (this._StreamObserver, channelId, dataType, decodeData, decodeDataLength, pts);
	                }
	            }
	            if ((dataType & AVCodec.CodecType_MASK) == AVCodec.CodecType_MASK) {
	
	                for (int i = 0; i < this._AudioCallbackList.size (); i++) {
	                	
	                    this._AudioCallbackList.get (i).OnDecodedData (channelId, dataType, decodeData, decodeDataLength, pts);
	                }
	
	                for (int i = 0; i < this._AudioCallbackWithObserverList.size (); i++) {
	                	
	                    this._AudioCallbackWithObserverList.get (i).OnDecodedData (this._StreamObserver, channelId, dataType, decodeData, decodeDataLength, pts);
	                }
	            }
	
	            return (false);
        	} catch (Exception ex) {
        		
        		Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
        	}
        	
        	return (false);
        }

        /**
         * Sends through the tunnel; without one, the NullPointerException is caught and false is
         * returned.
         */
        public boolean SendCommand (int cmdID, String cmdStr) {

        	try {
        		
        		return (this._Tunnel.SendCommand (cmdID, cmdStr));
        	} catch (Exception ex) {
        		
        		Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
        	}
        	
        	return (false);
        }

        /**
         * Byte-array form of SendCommand, with the same handling.
         */
        public boolean SendCommand (int cmdID, byte[]  cmdData) {

        	try {
        		
        		return (this._Tunnel.SendCommand (cmdID, cmdData));
        	} catch (Exception ex) {
        		
        		Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
        	}
        	
        	return (false);
        }
    }

    /**
     * The boolean from CreateP2PTunnel is ignored, so a Client is returned even when its tunnel
     * could not be built, and GetTunnel() then returns null. Check that before starting the
     * client.
     */
    public static Client CreateP2PClient (Activity activity, String uid, int bufferSize, String username,String password,int encodeType,Surface  renderView) {

    	try {
    		
    		Client newClient = _Instance.new Client ();
    		newClient.CreateP2PTunnel (activity, uid, bufferSize,username,password,encodeType,renderView);
    		
    		return (newClient);
    	} catch (Exception ex) {
    		
    		Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
    	}
    	
    	return (null);
    }
    
    /**
     * Same pattern for a stream server tunnel given a start port, B2P flag and buffer size.
     */
    public static Client CreateStreamServerClient (Activity activity, int startPort, boolean useB2P, int bufferSize, Surface  renderView) {

    	try {
    		
    		Client newClient = _Instance.new Client ();
    		newClient.CreateStreamServerTunnel (activity, startPort, useB2P, bufferSize, renderView);
    		
    		return (newClient);
    	} catch (Exception ex) {
    		
    		Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
    	}
    	
    	return (null);
    }

    /**
     * Same pattern with a server port and separate video and audio ports, passed on as the
     * tunnel's two UDP ports.
     */
    public static Client CreateStreamServerClient (Activity activity, int serverPort, int videoPort, int audioPort, Surface  renderView) {

    	try {
    		
    		Client newClient = _Instance.new Client();
    		newClient.CreateStreamServerTunnel (activity, serverPort, videoPort, audioPort, renderView);
    		
    		return (newClient);
    	} catch (Exception ex) {
    		
    		Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
    	}
    	
    	return (null);
    }
    
    /**
     * Same pattern for the zero-buffer stream client.
     */
    public static Client CreateStreamZeroBufClient (Activity activity, String host, int port, Surface  renderView) {

    	try {

    		Client newClient = _Instance.new Client ();
    		newClient.CreateStreamZeroClientTunnel (activity, host, port, renderView);
    		
    		return (newClient);
    	} catch (Exception ex) {
    		
    		Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
    	}
    	
    	return (null);
    }
    
    /**
     * Same pattern for a Bluetooth tunnel, whose channel 0 has no render view.
     */
    public static Client CreateBluetoothTunnel (Activity activity, String name) {
    	
    	try {

    		Client newClient = _Instance.new Client ();
    		newClient.CreateBluetoothTunnel (activity, name);
    		
    		return (newClient);
    	} catch (Exception ex) {
    		
    		Tools.ExceptionMsgPrintOut (ex, new Object () {}.getClass ());
    	}
    	
    	return (null);
    }
}
