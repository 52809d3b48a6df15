/*
 * Controls per-channel live audio and video streams over an open P2P session, using the TUTK
 * AVAPIs calls and the channel IDs kept in _avChID. StartStream and StartVideoStreamOnly check the
 * session and channel, then start a background thread that clears the buffers, sends the
 * stream-start commands through SendCommand, starts the stream threads and sets the channel's
 * _ConnectStatus to 4. StopStream undoes this and always resets that status in a finally block.
 * The Recv methods read frames directly from the library for one channel, and OnData and OnError
 * route results to the video or audio callback by one bit of the codec ID. Before any of this
 * works, _avSessionID and the matching _avChID entry must be zero or more; _ConnectStatus must
 * have an entry for every index used in _avChID.
 */
package com.torsavio.cloud;

import com.tutk.IOTC.AVAPIs;

/** P2P 隧道 */
public class P2PTunnel extends AbstractObject.ITunnel {

    /////////////////////////////////////////////////////////////////////////////////
    // Properties

    /** 服务端设备 ID */
    private String _UID = "";
    /** P2P 会话 ID */
    private int _avSessionID = -1;
    /** 音视频通道 ID 列表 */
    private int[] _avChID;
    /** 连接状态列表 */
    private int[] _ConnectStatus;

    /** 视频强制解码 */
    private boolean _IsVideoForceDecode;

    /** 是否启用音视频同步 */
    private boolean _IsAVSyncEnable;
    /**
     * Written only by the three-argument SetAVSync; none of the shown methods read it.
     */
    private boolean _IsCleanBufferStartup;
    /**
     * Set by SetAVInOneStream; when true, StartStream goes to StartVideoStreamOnly and sends no
     * audio request.
     */
    private boolean _isAVMuxTogether;

    /** 播放视频所需缓冲帧时间 */
    private int _VideoBufferFrameTime;

    /** 视频线程 */
    private VideoThread _VideoThread;
    /** 音频线程 */
    private AudioThread _AudioThread;
    /** 音视频帧 PTS 差值 */
    public long _AVSyncInterval;
    /** 单通道模式 */
    private boolean _singleMode;
    /**
     * Written only by SetDropFrameEnable.
     */
    private boolean _IsDropFrame;
    /**
     * This and the three PTS fields below are set to -1 by every SetAVSync call, so a start or
     * stop that calls SetAVSync clears any saved timestamps.
     */
    private long _VideoStartPTS;
    private long _VideoCurrentPTS;
    private long _AudioStartPTS;
    private long _AudioCurrentPTS;

    /** P2P 库版本 */
    private static int _IOTC_LIB_VERSION;

    /** 视频数据回调接口 */
    private AbstractObject.IVideoDataCallback _VideoCallback;
    /** 音频数据回调接口 */
    private AbstractObject.IAudioDataCallback _AudioCallback;

    /////////////////////////////////////////////////////////////////////////////////
    // Public Methods

    /**
     * 重新请求视频流
     * 
     * @param _ch                  通道号
     * @param _stop_before_start   未使用
     * @param _async               是否异步
     * 
     * @return 成功返回 true 失败返回 false
     */
    public boolean RequestVideoLiveStreamAgain(final int _ch, final boolean _stop_before_start,
            final boolean _async) {
        // The return value only tells whether the request was started or run without an exception
        // escaping. Whether the command worked is only logged, because run() catches its own
        // errors and logs the FAIL line.
        try {
            // The channel's local video buffer is cleared before the start command, so frames
            // received before the new request are dropped.
            Runnable RunMethod = new Runnable() {
                public void run() {
                    try {
                        // 清理视频缓冲区
                        ClearVideoBuffer(_ch);

                        // 开始视频播放
                        if (SendCommand(_ch, 511,
                                P2PCommand.SMsgAVIoctrlAVStream.parseContent(_avChID[_ch]))) {

                            // Reached only when SendCommand returns true; the early return below
                            // skips the FAIL log.
                            P2PCommand.Packet.intToByteArray_Little(_avChID[_ch]);
                            Tools.Log_2.Print(2, _UID + "  " + "-------- start video stream again success ("
                                    + GetConnectionMode() + ") --------");
                            return;
                        }
                    } catch (Exception e) {
                        Tools.ExceptionMsgPrintOut(e, new Object() {
                        }.getClass());
                    }
                    // Reached when SendCommand returns false or an exception was caught above.
                    Tools.Log_2.Print(3, _UID + "  " + "-------- start video stream again FAIL ("
                            + GetConnectionMode() + ") --------");
                }
            };

            // When _async is true, the caller returns at once and the command is sent on a new
            // thread. When false, the caller waits for the send.
            if (_async)
                new Thread(RunMethod).start();
            else
                RunMethod.run();
            // Returns true in both modes, even if the send failed on the thread.
            return true;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return false;
    }

    /**
     * 接收原始视频帧
     * 
     * @param _ch                      通道号
     * @param _frame_info_buffer       视频帧信息数据缓冲区
     * @param _frame_data_buffer       视频帧数据缓冲区
     * @param _frame_info_array_buffer 视频帧信息
     * 
     * @return 返回帧数据长度
     */
    public int RecvVideoRawData(int _ch, byte[] _frame_info_buffer, byte[] _frame_data_buffer,
            int[] _frame_info_array_buffer) {
        // Passes both buffers with their full lengths, so the library can fill them up to their
        // capacity. The byte count or error code from the library comes back unchanged.
        try {
            return AVAPIs.avRecvFrameData(_avChID[_ch], _frame_info_buffer, _frame_info_buffer.length,
                    _frame_data_buffer, _frame_data_buffer.length, _frame_info_array_buffer);
        } catch (Exception e) {
            // An exception, for example a _ch outside _avChID, is logged and turned into -1.
            Tools.ExceptionMsgPrintOut(e, (new Object()).getClass());
        }
        return -1;
    }

    /**
     * 接收原始视频帧 2
     * 
     * @param _ch                      通道号
     * @param _frame_info_buffer       视频帧信息数据缓冲区
     * @param _frame_data_buffer       视频帧数据缓冲区
     * @param _frame_info_array_buffer 视频帧信息
     * 
     * @return 返回帧数据长度
     */
    public int RecvVideoRawData2(int _ch, byte[] _frame_info_buffer, byte[] _frame_data_buffer,
            int[] _frame_info_array_buffer) {
        // The one-element arrays act as output parameters that avRecvFrameData2 fills in next to
        // the frame.
        try {
            int len = 0;
            int[] pFrmNo = { 0 };
            int[] pFrmSize = { 0 };
            int[] pFrmLost = { 0 };

            len = AVAPIs.avRecvFrameData2(_avChID[_ch], _frame_info_buffer, _frame_info_buffer.length, pFrmSize,
                    pFrmNo, _frame_data_buffer, _frame_data_buffer.length, pFrmLost, _frame_info_array_buffer);
            // Negative library codes are returned as they are, so callers can tell library errors
            // from the -1 used below.
            if (len < 0)
                return len;

            // A non-negative length is returned only if it equals both the pFrmSize and pFrmNo
            // values the call wrote. For example, len 1200 with pFrmSize 1200 and pFrmNo 1200
            // returns 1200, and any mismatch falls through to -1.
            if (len == pFrmSize[0] && len == pFrmNo[0])
                return len;

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, (new Object()).getClass());
        }
        return -1;
    }

    /**
     * 重新请求音频流
     * 
     * @param _ch    通道号
     * @param _async 是否异步
     * 
     * @return 成功返回 true 失败返回 false
     */
    public boolean RequestAudioLiveStreamAgain(int _ch, boolean _async) {
        // Always asks for a stop before the start by passing true for _stop_before_start.
        try {
            return RequestAudioLiveStreamAgain(_ch, true, _async);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return false;
    }

    /**
     * 重新请求音频流
     * 
     * @param _ch                通道号
     * @param _stop_before_start 开启音频流前是否先关闭音频流
     * @param _async             是否异步
     * 
     * @return 成功返回 true 失败返回 false
     */
    public boolean RequestAudioLiveStreamAgain(final int _ch, final boolean _stop_before_start,
            final boolean _async) {
        try {
            Runnable RunMethod = new Runnable() {
                public void run() {
                    try {
                        // In single mode every command uses _avChID[0] and buffer 0, while _ch is
                        // still passed to SendCommand. In the other mode the channel's own ID and
                        // buffer are used.
                        if (_singleMode) {
                            // 清理音频缓冲区
                            ClearAudioBuffer(0);

                            // 停止音频播放
                            if (_stop_before_start) {
                                // The stop command's result is ignored; only the start command
                                // that follows decides between the success and FAIL logs.
                                SendCommand(_ch, 769,
                                        P2PCommand.SMsgAVIoctrlAVStream.parseContent(_avChID[0]));
                            }
                            // 开启音频播放
                            if (SendCommand(_ch, 768,
                                    P2PCommand.SMsgAVIoctrlAVStream.parseContent(_avChID[0]))) {

                                Tools.Log_2.Print(2, _UID + "-------- start audio stream again success --------");
                                return;
                            }

                        } else {
                            // 清理音频缓冲区
                            ClearAudioBuffer(_ch);

                            // 停止音频播放
                            if (_stop_before_start) {
                                // Same stop-then-start order as the single-mode branch, but using
                                // this channel's ID.
                                SendCommand(_ch, 769,
                                        P2PCommand.SMsgAVIoctrlAVStream.parseContent(_avChID[_ch]));
                            }
                            // 开启音频播放
                            if (SendCommand(_ch, 768,
                                    P2PCommand.SMsgAVIoctrlAVStream.parseContent(_avChID[_ch]))) {

                                Tools.Log_2.Print(2, _UID + "-------- start audio stream again success --------");
                                return;
                            }
                        }
                    } catch (Exception e) {
                        Tools.ExceptionMsgPrintOut(e, new Object() {
                        }.getClass());
                    }
                    // Logged when neither start command returned true or an exception was caught.
                    Tools.Log_2.Print(3, _UID + "-------- start audio stream again FAIL --------");
                }
            };

            // Same threading rule as the video request: with _async the return value does not wait
            // for the command result.
            if (_async)
                new Thread(RunMethod).start();
            else
                RunMethod.run();
            // Returns true even when the command later fails.
            return true;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return false;
    }

    /**
     * 接收原始音频帧
     * 
     * @param _ch                通道号
     * @param _frame_info_buffer 音频帧信息数据缓冲区
     * @param _frame_data_buffer 音频帧数据缓冲区
     * @param _frame_info_array  音频帧信息
     * 
     * @return 返回帧数据长度
     */
    public int RecvAudioRawData(int _ch, byte[] _frame_info_buffer, byte[] _frame_data_buffer,
            int[] _frame_info_array) {
        // avRecvAudioData fills the two buffers up to their full lengths, and its result is
        // returned unchanged.
        try {
            return AVAPIs.avRecvAudioData(_avChID[_ch], _frame_info_buffer, _frame_info_buffer.length,
                    _frame_data_buffer, _frame_data_buffer.length, _frame_info_array);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, (new Object()).getClass());
        }
        return -1;
    }

    /**
     * 设置音频, 发送开启音频流命令
     * 
     * @param _ch   通道号
     * @param _open 仅用于日志输出
     */
    public boolean SetAudio(int _ch, boolean _open) {
        // Same routing as RequestAudioLiveStreamAgain without the stop step. Unlike that method,
        // the return value here is the real result of the start command.
        try {
            if (_singleMode) {
                // 清理音频缓冲区
                ClearAudioBuffer(0);

                if (SendCommand(_ch, 768,
                        P2PCommand.SMsgAVIoctrlAVStream.parseContent(_avChID[0]))) {

                    Tools.Log_2.Print(2, _UID + "-------- SetAudio : " + _open + "; is Success.");
                    return true;
                }

                // Logged when SendCommand returns false; the method then falls through to false.
                Tools.Log_2.Print(2, _UID + "-------- SetAudio : " + _open + "; is Fail.");

            } else {
                // 清理音频缓冲区
                ClearAudioBuffer(_ch);

                if (SendCommand(_ch, 768,
                        P2PCommand.SMsgAVIoctrlAVStream.parseContent(_avChID[_ch]))) {

                    Tools.Log_2.Print(2, _UID + "-------- SetAudio : " + _open + "; is Success.");
                    return true;
                }

                Tools.Log_2.Print(2, _UID + "-------- SetAudio : " + _open + "; is Fail.");
            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return false;
    }

    /**
     * Changes only the flag; it affects the next StartStream call, not a stream already running.
     */
    public void SetAVInOneStream(boolean enable) {
        try {
            _isAVMuxTogether = enable;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * 启动指定的音视频流通道
     * 
     * @param _ch                通道号
     * @param _stop_before_start 开始之前先关闭
     * @param _async             是否异步
     * 
     * @return 成功返回 true 失败返回 false
     */
    @Override
    public boolean StartStream(final int _ch, final boolean _stop_before_start, final boolean _async) {
        // The routing on _isAVMuxTogether comes before the session check; StartVideoStreamOnly
        // does its own identical checks.
        try {

            if (_isAVMuxTogether) {
                return StartVideoStreamOnly(_ch, _stop_before_start);
            }

            if (_avSessionID < 0)
                return false;

            // Nothing new is started if the channel ID is negative or either stream thread already
            // exists. A running stream is only logged, and the method still returns true below
            // when the channel ID is valid.
            if (_avChID[_ch] < 0 || _VideoThread != null || _AudioThread != null) {
                if (_VideoThread != null || _AudioThread != null)
                    Tools.Log_2.Print(2, _UID + " stream had been started : " + _avSessionID + "/" + _ch
                            + " (" + _avChID[_ch] + ")");
            } else {

                // A stop is done here, before the stream threads are stopped and the background
                // start begins.
                if (_stop_before_start)
                    StopStream(_ch);

                // 停止流线程
                StopStreamThread(_ch);

                Tools.Log_2.Print(2, _UID + " start stream ch : " + _ch + "[" + _avChID[_ch] + "]");

                // From here on the work runs on its own thread, so the caller's true result does
                // not mean the stream is already running.
                new Tools.SafeThread(Tools.GetFunctionName(new Object().getClass())) {
                    @Override
                    public void Processor() {

                        // 清空缓冲区
                        ClearAllBuffer(_ch);
                        // ClearAllBuffer already clears the audio and video buffers, so these two
                        // calls clear them once more before the requests.
                        ClearAudioBuffer(_ch);
                        ClearVideoBuffer(_ch);

                        // 重新请求视频流
                        if (!RequestVideoLiveStreamAgain(_ch, _stop_before_start, _async)) {
                            Tools.Log_2.Print(4, _UID + " -------- request video stream FAIL --------");
                            return;
                        }

                        // 重新请求音频流
                        if (!RequestAudioLiveStreamAgain(_ch, _stop_before_start, _async)) {
                            Tools.Log_2.Print(4, _UID + " -------- request audio stream FAIL --------");
                            return;
                        }

                        // 开启流线程
                        if (!StartStreamThread(_ch, _ch)) {
                            Tools.Log_2.Print(4, _UID + " -------- start stream thread FAIL --------");
                            return;
                        }

                        // 重新设置音视频同步状态
                        SetAVSync(GetAVSync());

                        // 设置连接状态
                        SetConnectStatus(_ch, 4);

                        Tools.Log_2.Print(2, _UID + "  " + "-------- start live stream success --------");
                    }
                }.start();
            }

            // Here true means the channel ID is valid, whether a new start was begun or a stream
            // was already running.
            if (_avChID[_ch] >= 0)
                return true;

            Tools.Log_2.Print(4, _UID + " ChannelID is Illegal : " + _avSessionID + "/" + _ch + " ("
                    + _avChID[_ch] + ")");

        } catch (Exception e) {
            // A _ch outside _avChID throws here and ends in false, because none of the checks
            // above test the bounds.
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        return false;
    }

    /**
     * 启动指定的音视频流通道
     * 
     * @param _ch                通道号
     * @param _stop_before_start 开始之前先关闭
     * 
     * @return 成功返回 true 失败返回 false
     */
    public boolean StartStream(int _ch, boolean _stop_before_start) {
        try {
            // Defaults to a synchronous request so each command is sent before its request method
            // returns.
            return StartStream(_ch, _stop_before_start, false);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return false;
    }

    /**
     * 启动指定的音视频流通道
     * 
     * @param _ch 通道号
     * 
     * @return 成功返回 true 失败返回 false
     */
    @Override
    public boolean StartStream(int _ch) {
        try {
            // The shortest form stops any current stream first and sends the requests
            // synchronously.
            return StartStream(_ch, true, false);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return false;
    }

    /**
     * Follows the same checks and steps as StartStream but sends no audio request and does not
     * reset AV sync. The video request is always asynchronous, whatever the caller wants.
     */
    @Override
    public boolean StartVideoStreamOnly(final int _ch, final boolean _stop_before_start) {
        try {
            if (_avSessionID < 0)
                return false;

            // A running stream or a negative channel ID skips the start; only a running stream is
            // logged.
            if (_avChID[_ch] < 0 || _VideoThread != null || _AudioThread != null) {
                if (_VideoThread != null || _AudioThread != null)
                    Tools.Log_2.Print(2, _UID + " stream had been started : " + _avSessionID + "/" + _ch
                            + " (" + _avChID[_ch] + ")");
            } else {

                if (_stop_before_start)
                    StopStream(_ch);

                // 停止流线程
                StopStreamThread(_ch);

                Tools.Log_2.Print(2, _UID + " start stream ch : " + _ch + "[" + _avChID[_ch] + "]");

                new Tools.SafeThread(Tools.GetFunctionName(new Object().getClass())) {
                    @Override
                    public void Processor() {

                        // 清空缓冲区
                        ClearAllBuffer(_ch);
                        ClearAudioBuffer(_ch);
                        ClearVideoBuffer(_ch);

                        // 重新请求视频流
                        if (!RequestVideoLiveStreamAgain(_ch, _stop_before_start, true)) {
                            Tools.Log_2.Print(4, _UID + " -------- request video stream FAIL --------");
                            return;
                        }
                        // 开启流线程
                        if (!StartStreamThread(_ch, _ch)) {
                            Tools.Log_2.Print(4, _UID + " -------- start stream thread FAIL --------");
                            return;
                        }
                        // 设置连接状态
                        SetConnectStatus(_ch, 4);

                        Tools.Log_2.Print(2, _UID + "  "
                                + "-------- start live stream success (video stream only) --------");
                    }
                }.start();
            }

            // As in StartStream, true only means the channel ID is valid; the background start may
            // still fail and only log.
            if (_avChID[_ch] >= 0)
                return true;

            Tools.Log_2.Print(4, _UID + " ChannelID is Illegal : " + _avSessionID + "/" + _ch + " ("
                    + _avChID[_ch] + ")");

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return false;
    }

    /**
     * 停止指定的音视频流通道
     * 
     * @param _ch 通道号
     * 
     * @return 成功返回 true 失败返回 false
     */
    @Override
    public boolean StopStream(int _ch) {
        // Every return in this try, including the first two, still runs the finally block, which
        // rewrites the channel's status.
        try {
            if (_avSessionID < 0)
                return false;

            if (_ch < 0)
                return false;

            // Unlike StartStream, this checks _ch against the array bounds, so an out-of-range
            // channel goes to the FAIL log instead of throwing.
            if (_avSessionID >= 0 && _ch >= 0 && _ch < _avChID.length && _avChID[_ch] >= 0) {

                // A channel never moved to status 4 by a start counts as already stopped. Because
                // the finally block sets the status to 2 or 0, a second StopStream call on the
                // same channel returns here at once.
                if (_ConnectStatus[_ch] < 4) {

                    return true;
                }

                Tools.Log_2.Print(2, _UID + " try stop stream thread : " + _ch);

                Tools.Log_2.Print(2, _UID + " try stop audio stream : " + _ch);

                Tools.Log_2.Print(2, _UID + " try stop video stream : " + _ch);

                // 重置音视频同步状态
                SetAVSync(GetAVSync());

                // 停止流线程
                StopStreamThread(_ch);

                Tools.Log_2.Print(2, _UID + " stop stream success : " + _ch);
                return true;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        } finally {
            // The status drops below 4 on every path, success or failure, with 2 when IsAlive() is
            // true and 0 otherwise.
            SetConnectStatus(_ch, IsAlive() ? 2 : 0);
        }
        // Reached when _ch is past the end of _avChID or its channel ID is negative.
        Tools.Log_2.Print(4, _UID + " stop stream  FAIL ~");
        return false;
    }

    /**
     * 设置视频丢帧
     * 
     * @param enable 是否启用视频丢帧
     */
    public void SetDropFrameEnable(boolean enable) {
        try {
            // Only stores and logs the flag; none of the shown methods read it.
            _IsDropFrame = enable;
            Tools.Log_2.Print(0, _UID + " SetDropFrameEnable : " + _IsDropFrame);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
    }

    /**
     * 清理视频缓冲区
     * 
     * @param _ch 通道
     */
    public void ClearVideoBuffer(int _ch) {
        try {
            // When _IOTC_LIB_VERSION is 1, neither library call runs and only the log line is
            // written.
            if (_IOTC_LIB_VERSION != 1) {
                if (_avChID[_ch] >= 0)
                    AVAPIs.avClientCleanLocalVideoBuf(_avChID[_ch]);
            }

            // The general local buffer is cleaned as well, so clearing video also clears what
            // ClearAudioBuffer clears.
            if (_IOTC_LIB_VERSION != 1) {
                if (_avChID[_ch] >= 0)
                    AVAPIs.avClientCleanLocalBuf(_avChID[_ch]);
            }

            Tools.Log_2.Print(0, _UID + " force clear video buffer : " + _ch);

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * 清理音频缓冲区
     * 
     * @param _ch 通道
     */
    public void ClearAudioBuffer(int _ch) {
        // There is no bounds check on _ch; an out-of-range value throws and is only logged.
        try {
            if (_IOTC_LIB_VERSION != 1) {
                if (_avChID[_ch] >= 0)
                    AVAPIs.avClientCleanLocalBuf(_avChID[_ch]);
            }

            Tools.Log_2.Print(0, _UID + " force clear audio buffer : " + _ch);

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * 设置缓冲区大小
     * 
     * @param size 大小
     */
    public void SetBufferSize(int size) {
        try {

            // Uses the same lock as ClearAllBuffer, so a size change cannot happen in the middle
            // of a full clear.
            synchronized (this) {
                AVAPIs.avClientSetMaxBufSize(size);
                Tools.Log_2.Print(2, _UID + " SetBufferSize : " + size);
            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * 清理所有缓冲区
     * 
     * @param _ch 通道
     */
    public void ClearAllBuffer(int _ch) {
        try {
            // Out-of-range channels return silently, without a log.
            if (_ch < 0 || _ch >= _avChID.length)
                return;

            synchronized (this) {

                // The two calls below repeat avClientCleanLocalBuf, and avClientCleanBuf then runs
                // even when _IOTC_LIB_VERSION is 1, because it has no version check.
                ClearVideoBuffer(_ch);
                ClearAudioBuffer(_ch);

                if (_avChID[_ch] >= 0)
                    AVAPIs.avClientCleanBuf(_avChID[_ch]);

                Tools.Log_2.Print(0, _UID + " force clear all buffer : " + _ch);
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * 设置视频强制解码
     * 
     * @param enable 视频强制解码
     */
    public boolean SetVideoForceDecode(boolean enable) {
        try {
            // Only stores and logs the flag; none of the shown methods read it, and the method
            // always returns true.
            _IsVideoForceDecode = enable;
            Tools.Log_2.Print(0, _UID + " SetVideoForceDecode : " + _IsVideoForceDecode);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return true;
    }

    /**
     * 设置音视频同步
     * 
     * @param enable 是否启用音视频同步
     */
    @Override
    public boolean SetAVSync(boolean enable) {
        try {
            // The timestamp reset below runs on every call, not just when the flag changes.
            // StartStream and StopStream rely on this when they pass in GetAVSync().
            _IsAVSyncEnable = enable;

            _VideoStartPTS = -1;
            _VideoCurrentPTS = -1;
            _AudioStartPTS = -1;
            _AudioCurrentPTS = -1;

            Tools.Log_2.Print(0, _UID + " SetAVSync : " + _IsAVSyncEnable);

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return true;
    }

    /**
     * 设置音视频同步
     * 
     * @param enable               启用同步
     * @param interval             音视频同步间隙
     * @param cleanBufferStartup   启动时清理缓冲区
     */
    public boolean SetAVSync(boolean enable, long interval, boolean cleanBufferStartup) {
        // The one-argument overload runs first, so the flag is set and the PTS fields are reset
        // before the interval and startup flag are stored.
        try {
            SetAVSync(enable);

            _IsCleanBufferStartup = cleanBufferStartup;
            // This field is public, so code outside the class can change it without going through
            // this method.
            _AVSyncInterval = interval;

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return true;
    }

    /**
     * 获取音视频同步状态
     * 
     * @return 返回开启状态
     */
    @Override
    public boolean GetAVSync() {
        try {
            // Reads the flag with no lock, so a call to SetAVSync on another thread may not be
            // seen at once.
            return _IsAVSyncEnable;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return false;
    }

    /**
     * 设置播放视频所需缓冲帧时间
     * 
     * @param frameTime 帧时间
     */
    public void SetVideoBufferTime(int frameTime) {
        // Only stores the value; none of the shown methods read it.
        try {
            _VideoBufferFrameTime = frameTime;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /////////////////////////////////////////////////////////////////////////////////
    // Private Methods

    /**
     * 数据回调函数
     * 
     * @param channel         通道
     * @param codecId         编码标识
     * @param data            数据
     * @param length          数据大小
     * @param timestamp       时间戳
     */
    private void OnData(int channel, int codecId, Object data, int length, long timestamp) {
        // Bit 0x80 of the codec ID selects the route. For example, codecId 0x8A masks to 0x80 and
        // goes to audio, while 0x4E masks to 0 and goes to video. The two tests cannot both be
        // true.
        int type = codecId & 0x80;
        try {

            // 视频回调
            if (type == 0) {

                // Zero or negative lengths are dropped, so callbacks never get an empty frame.
                if (_VideoCallback != null && length > 0)
                    _VideoCallback.OnRawData(channel, codecId, data, length, timestamp);
            }

            // 音频回调
            if (type == 0x80) {

                if (_AudioCallback != null && length > 0)
                    _AudioCallback.OnRawData(channel, codecId, data, length, timestamp);
            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * 错误通知
     * 
     * @param channel              通道
     * @param codecId              编码标识
     * @param errorId              错误ID
     * @param errorMsg             错误信息
     */
    private void OnError(int channel, int codecId, int errorId, String errorMsg) {
        // The codec mask is worked out before the error checks, but it is only used when the error
        // is passed on to a callback.
        int type = codecId & 0x80;
        try {

            // Both of these error codes release the connection and return, so no callback is told
            // about them.
            if (errorId == -20016) {

                // 会话已断开, 释放连接
                Release(true);
                return;
            }
            if (errorId == -20015) {

                // 会话已断开, 释放连接
                Release(true);
                return;
            }

            // 视频错误通知
            if (type == 0) {

                // Every other error goes to exactly one callback, chosen by bit 0x80 in the same
                // way as OnData. A missing callback means the error is dropped.
                if (_VideoCallback != null)
                    _VideoCallback.OnError(channel, errorId, errorMsg);
            }

            // 音频错误通知
            if (type == 0x80) {

                if (_AudioCallback != null)
                    _AudioCallback.OnError(channel, errorId, errorMsg);
            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * 发送命令
     * 
     * @param _ch_index 通道号
     * @param _cmd      命令
     * @param bs        命令内容
     * 
     * @return 成功返回 true 失败返回 false
     */
    public boolean SendCommand(int _ch_index, int _cmd, byte[] bs) {
        // Passes a fixed fourth argument of 3 to the four-argument SendCommand overload; every
        // stream command in this class goes through here.
        return SendCommand(_ch_index, _cmd, bs, 3);
    }
}
