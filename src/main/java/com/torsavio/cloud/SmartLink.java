/*
 * Provisions a device with a Wi-Fi network name, password and four-byte address by broadcasting
 * UDP datagrams to port 8300 whose lengths, not contents, carry RC4-encrypted bytes. Start stores
 * the inputs in static fields, then runs a sender thread that repeats the broadcast round up to 20
 * times, plus two listener threads on UDP port 8208 and TCP port 8209. The static _isRunning flag
 * ties the threads together: a device reply through either listener sets _isConnected and clears
 * the flag, which stops the sender at its next check, while the sender clearing it after its
 * rounds stops both listeners within their one-second receive timeout.
 */
package com.torsavio.cloud;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

public class SmartLink {

    /**
     * Set by Start and read by every SendbroadCast round.
     */
    private static  String _PASSWORD = "";
    private static  String _SSID = "";

    /**
     * Number of commands sent per round; it indexes packetData, seqData and retryNumber, so all
     * three need this many entries.
     */
    private static int cmdNumber = 3;
    /**
     * Rounds of sendTestData; each round sends four datagrams, each followed by a 10 ms pause, so
     * a full burst takes at least 6 seconds.
     */
    private static int testDataRetryNum = 150;

    /**
     * The address from Start as four chars, lowest byte first: for ip 0x0A0B0C0D it holds 0x0D,
     * 0x0C, 0x0B, 0x0A.
     */
    private static StringBuffer ipData;

    /**
     * Plain bytes of each command, one per char, ending in its CRC-8: index 0 holds the magic
     * text, 1 the two lengths and four address bytes, 2 the name followed by the password.
     */
    private static StringBuffer[] packetData = new StringBuffer[3];

    /**
     * Sequence marker for each position of the matching packetData entry, built by addSeqPacket
     * with the same length.
     */
    private static StringBuffer[] seqData = new StringBuffer[3];
    /**
     * Per-command repeat counts, parsed with Integer.valueOf in the send loop.
     */
    private static String [] retryNumber = {"10", "10", "5"};
    private static String magicNumber = "iot";
    private static String rc4Key = "Key";

    /**
     * Alphabet for random filler; the content of each datagram is random, so only its length
     * carries data.
     */
    private static String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    /**
     * RC4 permutation state, rebuilt by KSA and then advanced by PRGA.
     */
    private static int[] stable = new int[256];
    /**
     * Encrypted packet and sequence values from cmdCryption, read by the send loop; with 256
     * entries and one extra slot taking the trailing 10, a command may hold at most 255 bytes
     * including its CRC.
     */
    private static int[] tempPacket = new int[256];
    private static int[] tempSeq = new int[256];

    /**
     * 256 keystream bytes from PRGA; because the key is fixed and KSA resets the state first,
     * every round produces the same values.
     */
    private static int[] sonkey = new int[256];

    /**
     * Run flag read by the sender and both listener threads; any of them may clear it to end the
     * whole run.
     */
    private static boolean _isRunning = false;
    private static Thread _runThread = null;
    /**
     * Set by either listener when a device answers; cleared only by Start.
     */
    private static boolean _isConnected = false;

    /**
     * Stops any earlier run, stores the inputs, packs ip into ipData and clears _isConnected
     * before setting _isRunning, so the threads started next see a live run and no earlier
     * success. It then starts the sender, the UDP listener and the TCP listener and returns
     * without waiting.
     */
    public static void Start(String ssid, String password, int ip){
        try{
            if(null != _runThread){
                Stop();
            }
            SmartLink._SSID = ssid;
            SmartLink._PASSWORD = password;
            SmartLink.ipData = new StringBuffer();
            ipData.append((char)((ip) & 0xFF));
            ipData.append((char)((ip >> 8) & 0xFF));
            ipData.append((char)((ip >> 16) & 0xFF));
            ipData.append((char)((ip >> 24) & 0xFF));
            _isConnected = false;
            _isRunning = true;
            _runThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Tools.Log_2.Print(2, "Try Smart Link : " + _SSID);
                    // Up to 20 full rounds, each starting with the test burst and re-encrypting
                    // all three commands; a device reply ends the loop early by clearing
                    // _isRunning.
                    for(int k = 0; k < 20 && _isRunning; ++k){
                        SendbroadCast();
                    }
                    // Clearing the flag here also ends both listener loops once their one-second
                    // timeout expires, so a run without a reply stops on its own.
                    _isRunning = false;
                }
            });
            _runThread.start();
            ReceiveUDPBroadCast();
            StartToDetectConnecton();
        }
        catch(Exception ex){
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }
    /**
     * Only the sender thread is joined, for at most 500 ms; the listeners notice the cleared flag
     * and close their sockets within about a second, and _isConnected keeps its value.
     */
    public static void Stop(){
        try{
            if(null == _runThread){
                return;
            }
            _isRunning = false;
            _runThread.join(500);
            _runThread = null;
            Tools.Log_2.Print(2, "Smart Link Stop !!");
        }
        catch(Exception ex){
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    /**
     * Standard RC4 key scheduling: fills stable with 0 to 255, then swaps each entry with one
     * chosen by a running sum of state and key characters, cycling through the key with i %
     * length.
     */
    private static void KSA(){
        try{
            for(int i=0;i<256;i++){
                stable[i]=i;
            }
            int j = 0;
            for(int i=0;i<256;i++){
                j=(j+stable[i]+(rc4Key.charAt(i%rc4Key.length())))%256;
                int Temp = stable[i];
                stable[i] = stable[j];
                stable[j] = Temp;
            }
        }
        catch(Exception ex){
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    /**
     * Standard RC4 output generation from i = j = 0: each of 256 steps swaps two state entries and
     * stores the entry at their sum modulo 256 into sonkey[k]. It must follow KSA, since it keeps
     * changing stable.
     */
    private static void PRGA(){
        try{
            int i = 0;
            int j=0;
            int k=0;
            int len=0;
            len = 256;
            while(len>0){
                i= (i+1)%256;
                j = (j + stable[i]) % 256;
                int Temp = stable[i];
                stable[i] = stable[j];
                stable[j] = Temp;
                int t = (stable[i]+stable[j])%256;
                sonkey[k] = stable[t];
                len--;
                k++;
            }
        }
        catch(Exception ex){
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    /**
     * MSB-first CRC-8 with initial value 0 over the first length chars of packetData[cmd]; each
     * char is XORed in and shifted eight times, XORing poly in whenever the top bit was set.
     * Returns 0 if an exception occurs.
     */
    private static char crc8_msb(char poly, int length, int cmd) {
        char crc = 0;
        int c = 0;
        try{
            while (length-- > 0) {
                crc ^= packetData[cmd].charAt(c++);
                for (int i = 0; i < 8; i++){
                    // Masking to 0xFF keeps the value a byte; when the top bit is clear the plain
                    // shift stays below 0x100.
                    crc = ((crc & 0x80 & 0xFF) != 0) ? (char)(((crc << 1) & 0xFF) ^ poly): (char)(crc << 1);
                }
            }
        }
        catch (Exception ex){
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
            return 0;
        }
        return crc;
    }

    /**
     * XORs each plain byte with the keystream byte at the same position, and each sequence marker
     * with the first keystream byte only. Example: plain byte 0x41 with sonkey[i] 0x0F becomes
     * 0x4E.
     */
    private static void cmdCryption(int cmd){
        try{
            int i = 0;
            for(i=0;i<packetData[cmd].length();i++){
                tempPacket[i] = packetData[cmd].charAt(i)^sonkey[i];
                tempSeq[i] = seqData[cmd].charAt(i)^sonkey[0];
            }
            tempPacket[i] = 10;
            tempSeq[i] = 10;
        }
        catch(Exception ex){
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    /**
     * Builds a marker for each position k that encodes both command and position: command 0 gives
     * k, command 1 gives (k << 1 & 0xFF) + 1 and command 2 gives (k << 2 & 0xFF) + 2, so for k = 3
     * the markers are 3, 7 and 14.
     */
    private static void addSeqPacket(int cmd){
        try{
            char seqCode;
            // Copying packetData only fixes the length; every char is overwritten below.
            seqData[cmd] = new StringBuffer(packetData[cmd]);
            for(int k=0; k<seqData[cmd].length(); ++k){
                if (cmd == 0) {
                    seqCode = (char)(k & 0xFF);
                } else if (cmd == 1){
                    seqCode = (char)(((k << 1) & 0xFF)  + 1);
                } else{
                    seqCode = (char)(((k << 2) & 0xFF)  + 2);
                }
                seqData[cmd].setCharAt(k, seqCode);
            }
        }
        catch(Exception ex){
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    //send test data
    private static void sendTestData(){
        try{
            StringBuffer test = null;
            // Sends 150 rounds of four broadcast datagrams of 1, 2, 3 and 4 random characters,
            // pausing 10 ms after each, and returns as soon as _isRunning is cleared.
            int [] seq ={1,2,3,4};
            Random rand = new Random();
            Tools.Log_2.Print(2, "sendTestData : " + _SSID);
            for(int k = 0; k < testDataRetryNum; ++k){
                for(int i=0; i<4; ++i) {
                    test = new StringBuffer();
                    for(int j =0;j<seq[i];j++){
                        test.append(AB.charAt(rand.nextInt(AB.length())));
                    }
                    try {
                        // A fresh socket per datagram; a failed send is logged and the loop goes
                        // on with the next length.
                        DatagramSocket socket = new DatagramSocket();
                        socket.setBroadcast(true);
                        // the broadcast address is a setting (smartlink.address) that tests point at 127.0.0.1
                        InetAddress address = InetAddress.getByName(System.getProperty("smartlink.address", "255.255.255.255"));
                        DatagramPacket packet = new DatagramPacket(test.toString().getBytes(), test.length(),address, 8300);
                        socket.send(packet);
                        Thread.sleep(10);
                        socket.close();
                    }
                    catch (Exception ex){
                        Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
                    }
                    if(!_isRunning){
                        return;
                    }
                }

            }
        }
        catch(Exception ex){
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    /**
     * One full round: rebuild the keystream, send the test burst, assemble and checksum the three
     * commands, then send them encrypted.
     */
    private static void SendbroadCast(){
        try{
            Random rand;
            StringBuffer sendPacket;
            StringBuffer sendSeq;
            // KSA must run before PRGA, which reads and changes the state KSA builds.
            KSA();
            PRGA();
            sendTestData();
            if(!_isRunning){
                return;
            }
            // the device reads the name and password as UTF-8 bytes, one byte a character
            String ssid = new String(_SSID.getBytes("UTF-8"), "ISO-8859-1");
            String password = new String(_PASSWORD.getBytes("UTF-8"), "ISO-8859-1");
            // After the conversion length() counts UTF-8 bytes, not characters: a name "é" yields
            // 2.
            for(int i = 0; i < cmdNumber; ++i){
                packetData[i] = new StringBuffer();
                if(i == 0){
                    packetData[0].append(magicNumber);
                }
                else if(i == 1){
                    // Each length is written as one char; the encrypted values stay within a byte
                    // only while each length is at most 255.
                    packetData[1].append((char)ssid.length()).append((char)password.length()).append(ipData.charAt(0)).append(ipData.charAt(1)).append(ipData.charAt(2)).append(ipData.charAt(3));
                }
                else{
                    packetData[2].append(ssid).append(password);
                }
                // The CRC uses polynomial 29 and covers only the bytes appended so far; appended
                // last, it makes each command end with its checksum.
                char c = crc8_msb((char) 29, packetData[i].length(), i);
                packetData[i].append(c);
                addSeqPacket(i);
            }
            if(!_isRunning){
                return;
            }

            sendPacket = null;
            sendSeq = null;
            rand = new Random();
            // For each command, every byte position j is sent retryNumber times as a pair: a
            // sequence datagram of tempSeq[j] + 257 characters, then a data datagram of
            // tempPacket[j] + 1 characters. While every value fits in a byte, data datagrams are 1
            // to 256 long and sequence datagrams 257 to 512, so the two kinds never share a
            // length. Example: encrypted byte 65 gives a 66-character datagram.
            for(int i = 0; i < cmdNumber; ++i){
                cmdCryption(i);
                for(int k = 0; k < Integer.valueOf(retryNumber[i]); ++k){
                    for(int j =0;j < packetData[i].length(); ++j) {
                        sendPacket = new StringBuffer();
                        sendSeq = new StringBuffer();
                        for(int m=0; m<tempPacket[j]+1; ++m){
                            sendPacket.append(AB.charAt(rand.nextInt(AB.length())));
                        }
                        for(int n=0; n<tempSeq[j]+1+256; ++n){
                            sendSeq.append(AB.charAt(rand.nextInt(AB.length())));
                        }
                        try {
                            DatagramPacket packet;
                            DatagramSocket socket;
                            packet = null;
                            socket = null;
                            InetAddress address = InetAddress.getByName(System.getProperty("smartlink.address", "255.255.255.255"));
                            socket = new DatagramSocket();
                            try{
                                // AB holds only ASCII characters, so with an ASCII-compatible
                                // default charset the byte count equals the character count.
                                byte[] data = sendSeq.toString().getBytes();
                                Tools.Log_2.Print(0, "sendPacketSeqSocket length : " + data.length);
                                packet = new DatagramPacket(data, data.length,address, 8300);
                                socket.setBroadcast(true);
                                socket.send(packet);
                                Thread.sleep(10);
                            }
                            catch(Exception ex){
                                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
                            }
                            try{
                                byte[] data = sendPacket.toString().getBytes();
                                Tools.Log_2.Print(0, "sendPacketDataSocket length : " + data.length);
                                packet = new DatagramPacket(data, data.length,address, 8300);
                                socket.setBroadcast(true);
                                socket.send(packet);
                                Thread.sleep(10);
                            }
                            catch(Exception ex) {
                                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
                            }
                            socket.close();
                        }
                        catch (Exception ex) {
                            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
                            // A socket that cannot be created skips this position and moves on to
                            // the next.
                            continue;
                        }
                        // Checked after every pair, so a reply stops the broadcast within one more
                        // pair of sends.
                        if(!_isRunning){
                            return;
                        }
                    }
                }

            }
        }
        catch(Exception ex){
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }
    /**
     * Handles one accepted TCP connection: reads up to three times 100 ms apart, stops at the
     * first read returning data, answers "ok" and closes everything. A null client counts as a
     * successful reply, and the finally block marks the run connected and stopped even if reading
     * or writing fails.
     */
    private static void SocketReceive(Socket client){
        if(null == client){
            _isConnected = true;
            _isRunning = false;
            return;
        }
        try{
            Tools.Log_2.Print(2, "SmartLink device responed");
            InputStream input = client.getInputStream();
            OutputStream output = client.getOutputStream();
            byte[] data = new byte[1024];
            int len = 0;
            String mess = "";
            for(int i = 0; i < 3; ++i){
                try{
                    Thread.sleep(100);
                    len = input.read(data);
                    if(0 < len){
                        // The whole buffer is decoded, and trim drops the zero chars that pad it
                        // after the received bytes.
                        mess = new String(data, "UTF-8").trim();
                        Tools.Log_2.Print(2, "SmartLink message : " + mess);
                        break;
                    }
                }
                catch(Exception ex){
                    Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
                    break;
                }
            }
            output.write("ok".getBytes("UTF-8"));
            output.flush();
            Tools.Log_2.Print(2, "SmartLink connected : " + client.getInetAddress().getHostAddress());
            input.close();
            output.close();
            client.close();
        }
        catch(Exception ex){
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
        finally {
            _isConnected = true;
            _isRunning = false;
        }
    }

    /**
     * Starts a thread listening on TCP port 8209 with a backlog of 10; the one-second accept
     * timeout lets the loop notice a cleared _isRunning, and the first accepted connection ends
     * the run because SocketReceive clears the flag.
     */
    private static void StartToDetectConnecton(){
        try{
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        Tools.Log_2.Print(2, "Wait for SmartLink device respone ...");
                        ServerSocket smartLinkRespSocket = new ServerSocket(8209, 10);
                        smartLinkRespSocket.setSoTimeout(1000);
                        while(_isRunning) {
                            try{
                                SocketReceive(smartLinkRespSocket.accept());
                            }
                            catch(java.net.SocketTimeoutException ex){
                                // no device yet: check _isRunning again
                            }
                        }
                        smartLinkRespSocket.close();
                    }
                    catch(Exception ex){
                        Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
                    }
                }
            }).start();
        }
        catch(Exception ex){
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    /**
     * Starts a thread listening on UDP port 8208; a datagram whose buffer contains "OK" marks the
     * run connected and stopped. Receive timeouts land in the inner catch and are logged, after
     * which the loop checks _isRunning again.
     */
    private static void ReceiveUDPBroadCast(){
       try{
           new Thread(new Runnable() {
               @Override
               public void run() {
                   try{
                       byte[] data = new byte[1024];
                       DatagramSocket smartLinkRespSocket = new DatagramSocket(8208);
                       DatagramPacket packet = new DatagramPacket(data,data.length);
                       smartLinkRespSocket.setSoTimeout(1000);
                       while(_isRunning) {
                            try{
                                smartLinkRespSocket.receive(packet);
                                String str = new String(packet.getData());
                                if(str.contains("OK")){
                                    _isConnected = true;
                                    _isRunning = false;
                                }
                            }
                            catch(Exception ex){
                                Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
                            }
                       }
                       smartLinkRespSocket.close();
                   }
                   catch(Exception ex){
                       Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
                   }
               }
           }).start();
       }
       catch(Exception ex){
           Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
       }
    }
    /**
     * Reports whether a device answered; stays true after the run ends until the next Start clears
     * it.
     */
    public static boolean IsConnected(){
        try{
            return _isConnected;
        }
        catch(Exception ex){
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
        return false;
    }

}
