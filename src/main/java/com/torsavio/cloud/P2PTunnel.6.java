/*
 * Issues device control requests over a P2P tunnel and decodes the binary replies into Java values
 * or JSON. Each method logs on entry, builds a request payload through a P2PCommand helper and
 * passes it to the inherited SendCommandAndWaitResp (or SendCommand and GetCommand) with a command
 * type and a timeout. It then reads fixed offsets of the reply buffer. Per-channel settings are
 * sent only when the channel index lies inside _avChID and that entry is non-negative, so _avChID
 * must be filled before these calls. Any failure is caught and logged with a FAIL line, and
 * reported as null for the event lists or -1 for the integer methods.
 */
package com.torsavio.cloud;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * P2P Tunnel
 */
public class P2PTunnel extends AbstractObject.ITunnel
{
    /**
     * Identifier placed at the start of every log line this tunnel writes; in this class it is
     * used only for logging.
     */
    private String _UID = "";

    /**
     * Per-channel values indexed by channel number. An entry must be non-negative for the channel
     * methods to send anything, and its value becomes the first argument of each request payload.
     * While it is null, the length check in every channel method throws, and the catch turns that
     * into -1.
     */
    private int[] _avChID = null;

    // Requests the event list on P2P channel 0; a negative channel_index means all channels (0xff)
    public JSONArray GetEventList_NEW( int channel_index, long reserved2, long reserved3, int reserved1, int enum_search_mode, int reserved4, int timeout_ms )
    {
        // Any exception, including an index past the end of a short reply, lands in the catch and
        // makes the result null rather than a partial array.
        try {
            Tools.Log_2.Print( 2, _UID + " enter " + Tools.GetFunctionName( new Object (){}.getClass() ) );

            // The value 0xff is also what the filter below compares against to keep events from
            // every channel.
            if (channel_index < 0) {
                channel_index = 0xff;
            }
            JSONArray jarr = new JSONArray();

            // Drop responses left over from earlier requests (793 = IOTYPE_USER_IPCAM_LISTEVENT_RESP)
            byte[] tmp_buf = new byte[ 1024 ];
            // Each drain poll passes 20 in the same slot that GetEventList_NEW2 fills with
            // timeout_ms / 4. The loop ends only when no stale response arrives within that wait,
            // and the 1024-byte buffer's contents are thrown away each time.
            while ( GetCommand( 0, 793, tmp_buf, 20 ) ) {
                Tools.Log_2.Print( 0, "GetEventList_NEW -> GetCommand IOTYPE_USER_IPCAM_LISTEVENT_RESP -> Clear last Data : " + tmp_buf.length );
            }

            byte[] tmp_rcv = null;
            {
                // Builds the request from the channel (0xff for all) and the two reserved longs,
                // followed by two zero bytes.
                byte[] tmp_data = P2PCommand.SMsgAVIoctrlListEventReq.parseConent( channel_index, reserved2, reserved3, (byte)0, (byte)0 );
                // Sent on tunnel channel 0 as command type 792. A null reply falls through to the
                // FAIL log and the null return.
                tmp_rcv = SendCommandAndWaitResp( 0, 792, tmp_data, timeout_ms );
            }
            if ( tmp_rcv != null ) {
                final P2PCommand.SMsgAVIoctrlListEventResp stEventResp = new P2PCommand.SMsgAVIoctrlListEventResp();
                // Reply header layout: total is a big-endian int at bytes 4..7, then index,
                // endflag, count and reserved are single bytes at 8..11, read as signed Java
                // bytes.
                stEventResp.total       = P2PCommand.Packet.byteArrayToInt_Big( tmp_rcv, 4, 4 );
                stEventResp.index       = tmp_rcv[ 8 ];
                stEventResp.endflag     = tmp_rcv[ 9 ];
                stEventResp.count       = tmp_rcv[ 10 ];
                stEventResp.reserved    = tmp_rcv[ 11 ];
                stEventResp.stEvent     = new P2PCommand.SAvEvent();

                Tools.Log_2.Print( 2, _UID + " Get event list data : " + stEventResp.index + "/" + stEventResp.count + "/" + stEventResp.total + "/" + stEventResp.endflag );

                // An endflag of 2 returns a one-element array that holds only that flag, so
                // callers can tell this reply apart from an empty list.
                if (stEventResp.endflag == 2) {
                    JSONObject obj = new JSONObject();
                    obj.put( "endflag", stEventResp.endflag );
                    jarr.put( obj );

                    return jarr;
                }
                // A total of zero or less returns an empty array, which is distinct from the null
                // returned on failure.
                if (stEventResp.total <= 0) {
                    return jarr;
                }

                // Events follow the 12-byte response header
                int offset = 12;
                // Each event record is SAvEvent.getTotalSize() bytes long and starts at 12 + ii *
                // size. For example, if the size were 16, the third event (ii = 2) would start at
                // byte 44.
                for (int ii=0; ii<stEventResp.count; ii++)
                {
                    if (offset >= tmp_rcv.length) break;

                    offset = 12 + ii*P2PCommand.SAvEvent.getTotalSize();

                    // The utctime bytes are copied first; within the record, event and status sit
                    // at bytes 8 and 9, and channel at byte 10.
                    System.arraycopy( tmp_rcv, offset, stEventResp.stEvent.utctime, 0, stEventResp.stEvent.utctime.length );
                    stEventResp.stEvent.event   = tmp_rcv[offset+8];
                    stEventResp.stEvent.status  = tmp_rcv[offset+9];
                    stEventResp.channel         = tmp_rcv[offset+10];
                    System.arraycopy( tmp_rcv, offset+10, stEventResp.stEvent.reserved, 0, stEventResp.stEvent.reserved.length );

                    // A decoded year of zero or less marks the record as empty, and it is skipped.
                    final P2PCommand.STimeDay tmDay = new P2PCommand.STimeDay( stEventResp.stEvent.utctime );
                    if ( tmDay.year > 0 )
                    {
                        // The reply channel is compared with channel_index directly here, unlike
                        // the 1-based comparison in GetEventList_NEW2.
                        if (channel_index==0xff || stEventResp.channel==channel_index) {
                            JSONObject obj = new JSONObject();
                            obj.put( "channel", stEventResp.channel );
                            // localtime and utctime are the same timestamp, converted through
                            // getTimeInMillis with false and with true. time_buffer keeps the raw
                            // time bytes as trimmed Base64.
                            obj.put( "localtime", tmDay.getTimeInMillis(false) );
                            obj.put( "utctime", tmDay.getTimeInMillis(true) );
                            obj.put( "time_buffer", Tools.BytesToBase64(stEventResp.stEvent.utctime).trim() );
                            obj.put( "event", stEventResp.stEvent.event );
                            obj.put( "status", stEventResp.stEvent.status );
                            // Every event object also carries the endflag of the reply that held
                            // it.
                            obj.put( "endflag", stEventResp.endflag );
                            jarr.put( obj );
                        }
                    }
                }

                // Only one reply is read here, so events from any later response packets are not
                // collected by this method.
                return jarr;
            }
        }
        catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }

        // Reached after a null reply or any exception. The null return is how callers tell a
        // failure apart from an empty array.
        Tools.Log_2.Print( 4, _UID + " " + Tools.GetFunctionName( new Object (){}.getClass() ) + " FAIL" );
        return null;
    }

    // Sends the event list request and collects up to 5 response packets
    public JSONArray GetEventList_NEW2( int channel_index, long reserved2, long reserved3, int reserved1, int enum_search_mode, int reserved4, int timeout_ms )
    {
        // The outer try guards only logging and request building. Errors during the exchange are
        // caught by the inner try, which still returns the events gathered so far.
        try {
            Tools.Log_2.Print( 2, _UID + " enter " + Tools.GetFunctionName( new Object (){}.getClass() ) );

            if (channel_index < 0) {
                channel_index = 0xff;
            }
            JSONArray jarr = new JSONArray();

            // Same payload as in GetEventList_NEW: the channel, the two reserved longs and two
            // zero bytes.
            byte[] tmp_data = P2PCommand.SMsgAVIoctrlListEventReq.parseConent( channel_index, reserved2, reserved3, (byte)0, (byte)0 );
            try {
                // One 8 KB buffer is shared by the drain loop and every reply, so each GetCommand
                // overwrites the previous packet. A packet's events are therefore decoded before
                // the next read.
                byte[] buf = new byte[ 1024*8 ];
                // Drop responses left over from earlier requests
                for (int ii=0; ii<5; ii++)
                {
                    // Unlike GetEventList_NEW, draining stops after at most five stale packets,
                    // even if more are still waiting.
                    if ( !GetCommand( 0, 793, buf, 20 ) ) {
                        break;
                    }
                }

                // SendCommand only sends, with 3 as its last argument, and responses are read in
                // the separate loop below. When it returns false, nothing is read and an empty
                // array is returned.
                boolean ret = SendCommand( 0, 792, tmp_data, 3 );
                if ( ret )
                {
                    int total = -1;
                    // At most five response packets are read, and each read waits a quarter of
                    // timeout_ms. For example, with timeout_ms = 4000 each wait is 1000, so the
                    // whole loop waits up to about 5000.
                    for (int ii=0; ii<5; ii++)
                    {
                        // A missed read yields null, which ends the loop through the else branch.
                        byte[] tmp_buf = ( GetCommand( 0, 793, buf, timeout_ms / 4 ) ? buf : null );
                        if (tmp_buf != null)
                        {
                            final P2PCommand.SMsgAVIoctrlListEventResp stEventResp = new P2PCommand.SMsgAVIoctrlListEventResp();
                            // The header is decoded with the same layout as in GetEventList_NEW: a
                            // big-endian total at bytes 4..7, then the index, endflag, count and
                            // reserved bytes.
                            stEventResp.total   = P2PCommand.Packet.byteArrayToInt_Big( tmp_buf, 4, 4 );
                            stEventResp.index   = tmp_buf[ 8 ];
                            stEventResp.endflag = tmp_buf[ 9 ];
                            stEventResp.count   = tmp_buf[ 10 ];
                            stEventResp.reserved= tmp_buf[ 11 ];
                            stEventResp.stEvent = new P2PCommand.SAvEvent();

                            Tools.Log_2.Print( 2, _UID + " get data : " + stEventResp.index + "/" + stEventResp.count + "/" + stEventResp.total );

                            // An endflag of 2 appends a lone endflag object after any events
                            // already collected from earlier packets, and stops reading.
                            if (stEventResp.endflag == 2) {
                                JSONObject obj = new JSONObject();
                                obj.put( "endflag", stEventResp.endflag );
                                jarr.put( obj );
                                break;
                            }
                            // A non-positive total stops reading but keeps the events already
                            // gathered.
                            if (stEventResp.total <= 0) {
                                break;
                            }
                            if ( total < stEventResp.total ) {
                                total = stEventResp.total;
                            }

                            int offset = 12;
                            // Records are decoded from buf, the same array tmp_buf refers to, at
                            // 12 + ii2 * SAvEvent.getTotalSize().
                            for (int ii2=0; ii2<stEventResp.count; ii2++)
                            {
                                // The per-record try lets a bad record be logged and skipped
                                // without losing the rest of the packet.
                                try {
                                    if (offset >= buf.length) break;

                                    offset = 12 + ii2*P2PCommand.SAvEvent.getTotalSize();

                                    System.arraycopy( buf, offset, stEventResp.stEvent.utctime, 0, stEventResp.stEvent.utctime.length );
                                    stEventResp.stEvent.event   = buf[offset+8];
                                    stEventResp.stEvent.status  = buf[offset+9];
                                    stEventResp.channel         = buf[offset + 10];
                                    System.arraycopy( buf, offset+10, stEventResp.stEvent.reserved, 0, stEventResp.stEvent.reserved.length );

                                    final P2PCommand.STimeDay tmDay = new P2PCommand.STimeDay( stEventResp.stEvent.utctime );
                                    // Records with a year of zero or less are skipped. With
                                    // channel_index 0, only records whose channel byte is 1 are
                                    // kept; with 0xff, every record is kept.
                                    if ( tmDay.year > 0 )
                                    {
                                        // Channels in the response are 1-based here
                                        if (channel_index==0xff || stEventResp.channel==channel_index+1)
                                        {
                                            // Unlike GetEventList_NEW, the objects built here have
                                            // no endflag field.
                                            JSONObject obj = new JSONObject();
                                            obj.put( "channel", stEventResp.channel );
                                            obj.put( "localtime", tmDay.getTimeInMillis(false) );
                                            obj.put( "utctime", tmDay.getTimeInMillis(true) );
                                            obj.put( "time_buffer", Tools.BytesToBase64(stEventResp.stEvent.utctime).trim() );
                                            obj.put( "event", stEventResp.stEvent.event );
                                            obj.put( "status", stEventResp.stEvent.status );
                                            jarr.put( obj );
                                        }
                                    }
                                }
                                catch (Exception e) {
                                    Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
                                }
                            }
                            // Any positive endflag ends the read loop once this packet's events
                            // are added; an endflag of zero leads to reading another packet.
                            if (stEventResp.endflag > 0)
                            {
                                break;
                            }
                        }
                        else {
                            break;
                        }
                    }
                }
            }
            catch (Exception e)
            {
                Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
            }

            // The array is returned even when the send failed or no packet arrived, so here an
            // empty array can also mean failure. Null comes only from an exception outside the
            // inner try.
            return jarr;
        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }

        Tools.Log_2.Print( 4, _UID + " " + Tools.GetFunctionName( new Object (){}.getClass() ) + " FAIL" );
        return null;
    }

    /**
     * Requests a channel's resolution with command type 1068 and returns the byte at reply offset
     * 5, sign-extended to int. It returns -1 for an out-of-range channel, a negative _avChID
     * entry, no reply or an exception.
     */
    public int GetResolution( int channel, int timeout_ms )
    {
        try
        {
            Tools.Log_2.Print( 2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()) );

            // The channel must index _avChID, and the same index selects the tunnel channel used
            // for the send.
            if (channel >= 0 && channel < _avChID.length)
            {
                if (_avChID[channel] >= 0)
                {
                    byte[] tmp_data = P2PCommand.SMsgAVIoctrlGetResolutionReq.parseContent( _avChID[ channel ], channel );
                    byte[] tmp_rcv  = SendCommandAndWaitResp( channel, 1068, tmp_data, timeout_ms );
                    if (tmp_rcv != null)
                    {
                        final P2PCommand.SMsgAVIoctrlGetResolutionResp stRes = new P2PCommand.SMsgAVIoctrlGetResolutionResp();
                        // The reply holds a little-endian channel int at bytes 0..3. The
                        // resolution is read from byte 5, so byte 4 is skipped.
                        stRes.channel       = P2PCommand.Packet.byteArrayToInt_Little( tmp_rcv, 0 );
                        stRes.nResolution   = tmp_rcv[5];

                        Tools.Log_2.Print( 2, _UID + " Get Resolution  : " + stRes.nResolution );

                        return stRes.nResolution;
                    }
                }
            }
        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log_2.Print( 4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL" );
        return -1;
    }

    /**
     * Sends command type 1066 for the channel and returns the little-endian int at reply bytes
     * 4..7, or -1 on any failure.
     */
    public int SetResolution( int channel, byte res, int timeout_ms )
    {
        try
        {
            Tools.Log_2.Print( 2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()) );

            if (channel >= 0 && channel < _avChID.length)
            {
                if (_avChID[channel] >= 0)
                {
                    byte[] tmp_data = P2PCommand.SMsgAVIoctrlSetResolutionReq.parseContent( _avChID[channel], channel );
                    byte[] tmp_rcv  = SendCommandAndWaitResp( channel, 1066, tmp_data, timeout_ms );
                    if (tmp_rcv != null)
                    {
                        final P2PCommand.SMsgAVIoctrlSetResolutionResp stRes = new P2PCommand.SMsgAVIoctrlSetResolutionResp();
                        stRes.nResolution = P2PCommand.Packet.byteArrayToInt_Little( tmp_rcv, 4 );

                        Tools.Log_2.Print( 2, _UID + " Set Resolution : " + res );

                        return stRes.nResolution;
                    }
                }
            }
        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log_2.Print( 4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL" );
        return -1;
    }

    /**
     * Queries stream quality with command type 802. The reply holds a little-endian channel at
     * bytes 0..3 and the quality byte at 4, which is what gets returned.
     */
    public int GetStreamCtrl(int channel, int timeout_ms)
    {
        try
        {
            Tools.Log_2.Print( 2, _UID + " enter " + Tools.GetFunctionName(new Object() { }.getClass()) );

            if (channel >= 0 && channel < _avChID.length)
            {
                if (_avChID[channel] >= 0)
                {
                    byte[] tmp_data = P2PCommand.SMsgAVIoctrlGetStreamCtrlReq.parseContent( _avChID[channel] );
                    byte[] tmp_rcv  = SendCommandAndWaitResp( channel, 802, tmp_data, timeout_ms );
                    if (tmp_rcv != null)
                    {
                        final P2PCommand.SMsgAVIoctrlGetStreamCtrlResp stStream = new P2PCommand.SMsgAVIoctrlGetStreamCtrlResp();
                        stStream.channel = P2PCommand.Packet.byteArrayToInt_Little( tmp_rcv, 0 );
                        stStream.quality = tmp_rcv[4];

                        Tools.Log_2.Print( 2, _UID + " Get StreamCtrl  : " + stStream.quality );

                        return stStream.quality;
                    }
                }
            }
        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
        }

        Tools.Log_2.Print( 4, _UID + " " + Tools.GetFunctionName(new Object() { }.getClass()) + "  FAIL" );
        return -1;
    }

    /**
     * Sends the quality with command type 800 and returns the little-endian int at reply bytes
     * 0..3.
     */
    public int SetStreamCtrl(int channel, byte quality, int timeout_ms)
    {
        try
        {
            Tools.Log_2.Print( 2, _UID + " enter " + Tools.GetFunctionName( new Object( ).getClass() ) );

            if (channel >= 0 && channel < _avChID.length)
            {
                if (_avChID[channel] >= 0)
                {
                    byte[] tmp_data = P2PCommand.SMsgAVIoctrlSetStreamCtrlReq.parseContent( _avChID[channel], quality );
                    byte[] tmp_rcv  = SendCommandAndWaitResp( channel, 800, tmp_data, timeout_ms );
                    if (tmp_rcv != null)
                    {
                        // ClearAllBuffer runs only once a reply has arrived; when there is no
                        // reply, the channel's buffers are left as they are.
                        ClearAllBuffer(channel);

                        P2PCommand.SMsgAVIoctrlSetStreamCtrlResp stRes = new P2PCommand.SMsgAVIoctrlSetStreamCtrlResp();
                        stRes.result = P2PCommand.Packet.byteArrayToInt_Little( tmp_rcv, 0 );

                        Tools.Log_2.Print( 2, _UID + " Set StreamCtrl : " + quality );

                        return stRes.result;
                    }
                }
            }
        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log_2.Print( 4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL" );
        return -1;
    }

    // Get video flip mode
    public int GetVideoFlipMode(int channel, int timeout_ms)
    {
        // Uses command type 882. The mode is the byte at reply offset 5, with byte 4 skipped, as
        // in GetResolution.
        try
        {
            Tools.Log_2.Print( 2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()) );

            if (channel >= 0 && channel < _avChID.length)
            {
                if (_avChID[channel] >= 0)
                {
                    byte[] tmp_data = P2PCommand.SMsgAVIoctrlGetVideoModeReq.parseContent( _avChID[channel] );
                    byte[] tmp_rcv  = SendCommandAndWaitResp( channel, 882, tmp_data, timeout_ms );
                    if (tmp_rcv != null)
                    {
                        final P2PCommand.SMsgAVIoctrlGetVideoModeResp stFlipping = new P2PCommand.SMsgAVIoctrlGetVideoModeResp();
                        stFlipping.channel = P2PCommand.Packet.byteArrayToInt_Little( tmp_rcv, 0 );
                        stFlipping.mode = tmp_rcv[5];

                        Tools.Log_2.Print( 2, _UID + " Get video flip mode  : " + stFlipping.mode );

                        return stFlipping.mode;
                    }
                }
            }

        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log_2.Print( 4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL" );
        return -1;
    }

    // Set video flip mode
    public int SetVideoFlipMode(int channel, byte flip_mode, int timeout_ms)
    {
        try
        {
            Tools.Log_2.Print( 2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()) );

            if (channel >= 0 && channel < _avChID.length)
            {
                if (_avChID[channel] >= 0)
                {
                    // The flip mode goes into the payload under command type 880. The reply is
                    // decoded with the same layout as the get request, so the returned value is
                    // the mode byte at offset 5.
                    byte[] pDataBuf = P2PCommand.SMsgAVIoctrlSetVideoModeReq.parseContent( _avChID[channel], flip_mode );
                    byte[] tmp_rcv  = SendCommandAndWaitResp( channel, 880, pDataBuf, timeout_ms );
                    if (tmp_rcv != null)
                    {
                        final P2PCommand.SMsgAVIoctrlGetVideoModeResp stFlipping = new P2PCommand.SMsgAVIoctrlGetVideoModeResp();
                        stFlipping.channel = P2PCommand.Packet.byteArrayToInt_Little( tmp_rcv, 0 );
                        stFlipping.mode = tmp_rcv[5];

                        Tools.Log_2.Print( 2, _UID + " Get video flip mode  : " + stFlipping.mode );

                        return stFlipping.mode;
                    }
                }
            }
        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log_2.Print( 4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL" );
        return -1;
    }

    // Gets the video environment mode of the camera
    public int GetVideoEnvironmentMode(int channel, int timeout_ms)
    {
        try
        {
            Tools.Log_2.Print( 2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()) );

            if (channel >= 0 && channel < _avChID.length)
            {
                if (_avChID[channel] >= 0)
                {
                    byte[] tmp_data = P2PCommand.SMsgAVIoctrlGetEnvironmentReq.parseContent( _avChID[channel] );
                    // Uses command type 866. Unlike the flip and resolution replies, the mode byte
                    // here sits at offset 4.
                    byte[] tmp_rcv  = SendCommandAndWaitResp( channel, 866, tmp_data, timeout_ms );
                    if (tmp_rcv != null)
                    {
                        final P2PCommand.SMsgAVIoctrlGetEnvironmentResp stMode = new P2PCommand.SMsgAVIoctrlGetEnvironmentResp();
                        stMode.channel = P2PCommand.Packet.byteArrayToInt_Little( tmp_rcv, 0 );
                        stMode.mode = tmp_rcv[4];

                        Tools.Log_2.Print( 2, _UID + " Get video environment mode  : " + stMode.mode );

                        return stMode.mode;
                    }
                }
            }

        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log_2.Print( 4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL" );
        return -1;
    }

    // Sets the camera working mode, such as indoor or night vision
    public int SetVideoEnviromentMode(int channel, byte mode, int timeout_ms)
    {
        try
        {
            Tools.Log_2.Print( 2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()) );

            if (channel >= 0 && channel < _avChID.length)
            {
                if (_avChID[channel] >= 0)
                {
                    byte[] pDataBuf = P2PCommand.SMsgAVIoctrlSetEnvironmentReq.parseContent( _avChID[channel], mode );
                    // Uses command type 864. The returned result is the byte at reply offset 4,
                    // right after the little-endian channel.
                    byte[] tmp_rcv  = SendCommandAndWaitResp( channel, 864, pDataBuf, timeout_ms );
                    if (tmp_rcv != null)
                    {
                        final P2PCommand.SMsgAVIoctrlSetEnvironmentResp stMode = new P2PCommand.SMsgAVIoctrlSetEnvironmentResp();
                        stMode.channel = P2PCommand.Packet.byteArrayToInt_Little( tmp_rcv, 0 );
                        stMode.result = tmp_rcv[4];

                        Tools.Log_2.Print( 2, _UID + " Set video enviroment mode  : " + stMode.result );

                        return stMode.result;
                    }
                }
            }

        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log_2.Print( 4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL" );
        return -1;
    }

    // Gets the motion detection sensitivity
    public int GetMoitionDetectMode(int channel, int timeout_ms)
    {
        try
        {
            Tools.Log_2.Print( 2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()) );

            if (channel >= 0 && channel < _avChID.length)
            {
                if (_avChID[channel] >= 0)
                {
                    byte[] tmp_data = P2PCommand.SMsgAVIoctrlGetMotionDetectReq.parseContent( _avChID[channel]);
                    // Uses command type 806. Both channel and sensitivity are little-endian ints,
                    // at bytes 0..3 and 4..7, so the full int is returned rather than a single
                    // byte.
                    byte[] tmp_rcv  = SendCommandAndWaitResp( channel, 806, tmp_data, timeout_ms );
                    if (tmp_rcv != null)
                    {
                        final P2PCommand.SMsgAVIoctrlGetMotionDetectResp stMDMode = new P2PCommand.SMsgAVIoctrlGetMotionDetectResp();
                        stMDMode.channel = P2PCommand.Packet.byteArrayToInt_Little( tmp_rcv, 0 );
                        stMDMode.sensitivity = P2PCommand.Packet.byteArrayToInt_Little( tmp_rcv, 4 );

                        Tools.Log_2.Print( 2, _UID + " GetMoitionDetectMode  : " + stMDMode.sensitivity );

                        return stMDMode.sensitivity;
                    }
                }
            }

        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log_2.Print( 4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL" );
        return -1;
    }

    // Sets the motion detection sensitivity
    public int SetMoitionDetectMode(int channel, int sensitivity, int timeout_ms)
    {
        try
        {
            Tools.Log_2.Print( 2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()) );

            if (channel >= 0 && channel < _avChID.length)
            {
                if (_avChID[channel] >= 0)
                {
                    // The sensitivity is passed as an int into the payload, and the request goes
                    // out as command type 804.
                    byte[] pDataBuf = P2PCommand.SMsgAVIoctrlSetMotionDetectReq.parseContent( _avChID[channel], sensitivity );
                    byte[] tmp_rcv  = SendCommandAndWaitResp( channel, 804, pDataBuf, timeout_ms );
                    if (tmp_rcv != null)
                    {
                        final P2PCommand.SMsgAVIoctrlSetMotionDetectResp stMDMode = new P2PCommand.SMsgAVIoctrlSetMotionDetectResp();
                        // Only the first reply byte is read as the result.
                        stMDMode.result = tmp_rcv[0];

                        Tools.Log_2.Print( 2, _UID + " SetMoitionDetectMode  : " + stMDMode.result );

                        return stMDMode.result;
                    }
                }
            }

        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log_2.Print( 4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL" );
        return -1;
    }

    /**
     * Reads the recording type with command type 786, as the little-endian int at reply bytes 4..7
     * after the channel at 0..3. It returns -1 on failure, the same as the other getters.
     */
    public int GetRecordingMode(int channel, int timeout_ms)
    {
        try
        {
            Tools.Log_2.Print( 2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()) );

            if (channel >= 0 && channel < _avChID.length)
            {
                if (_avChID[channel] >= 0)
                {
                    byte[] tmp_data = P2PCommand.SMsgAVIoctrlGetRecordReq.parseContent( _avChID[channel] );
                    byte[] tmp_rcv  = SendCommandAndWaitResp( channel, 786, tmp_data, timeout_ms );
                    if (tmp_rcv != null)
                    {
                        final P2PCommand.SMsgAVIoctrlGetRecordResp stMode = new P2PCommand.SMsgAVIoctrlGetRecordResp();
                        stMode.channel = P2PCommand.Packet.byteArrayToInt_Little( tmp_rcv, 0 );
                        stMode.recordType = P2PCommand.Packet.byteArrayToInt_Little( tmp_rcv, 4 );

                        Tools.Log_2.Print( 2, _UID + " GetRecordingMode  : " + stMode.recordType );

                        return stMode.recordType;
                    }
                }
            }

        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log_2.Print( 4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL" );
        return -1;
    }


}
