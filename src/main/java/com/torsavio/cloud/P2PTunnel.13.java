/*
 * Defines the data holders a tunnel works with. StreamFrame keeps a private copy of one received
 * frame's payload along with its index, codec, key-frame flag and timestamp. p2pFrameInfo decodes
 * a frame header from a raw byte buffer into typed fields. ICommandCallback lets callers receive
 * command data through OnData, and ConnectStatus defines the integer connection states: positive
 * values mark progress from Connecting to Streaming, while negative values mark reset or failure.
 */
package com.torsavio.cloud;

public class P2PTunnel extends AbstractObject.ITunnel{

	
	/****************************************************************************************************************
	 *	  Internal Class & Definitions 
	 ****************************************************************************************************************/

	private class VideoThread extends Thread {
	}

	/**
	 * Holds one frame detached from the caller's buffer, so the source array can be reused or
	 * overwritten once the constructor returns.
	 */
	private class StreamFrame{
		public byte[] _Buf = null;
		public int _Index = 0;
		boolean _isKeyFrame = false;
		public int _Codec = 0;
		public long _TimeStamp = 0;
		
		
		/**
		 * Constructor / Deep copy of the payload
		 * 
		 * @param index index
		 * @param type codec type
		 * @param isKeyFrame video I Frame
		 * @param buf payload buffer
		 * @param length payload length
		 * @param timestamp frame timestamp
		 */
		public StreamFrame(int index, int type, boolean isKeyFrame ,byte[] buf, int length, long timestamp) {
			
			try
			{
				_Index = index;
				_isKeyFrame = isKeyFrame;
				_Codec = type;
				_TimeStamp = timestamp;
				
				// The array is allocated before the copy, and exceptions are swallowed. So a null
				// or short source leaves a zero-filled array of the requested length, and a
				// negative length leaves _Buf null. For length 1000, the first 1000 bytes of buf
				// are copied.
				_Buf = new byte[length];				
				System.arraycopy(buf, 0, _Buf, 0, _Buf.length);					
			}
			catch(Exception e)
			{
			}
		}
	}
	
	public static class p2pFrameInfo{
		
		/** 코덱 매칭 ID */
		public short _CodecID = 0;
		/** 프레임 플래그 */
		public byte _Flags = 0;
		/** 카메라 고유 ID */
		public byte _CamID = -1;
		/** 클라이언트 접속 수 */
		public byte _OnlineClientNum = 0;
		/** 예약 필드 1 */
		public byte[] _Reserve1 = new byte[3];
		/** 예약 필드 2 */
		public int _Reserve2 = 0;
		/** 프레임 타임스템프 */
		public long _TimeStamp = 0;
		
		/**
		 * Constructor / 프레임 헤더 데이터 저장
		 * @param buf 원문 버퍼
		 */
		public p2pFrameInfo(byte[] buf)
		{
			try {			
				// The result of Update is ignored, so a null or short buffer leaves every field at
				// its default, for example _CamID at -1.
				Update(buf);				
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object().getClass());
			}
		}
		
		/**
		 * boolean Update(byte[]) 메소드 / 원본 바이트 데이터 업데이트
		 * @param buf 원문 버퍼
		 * @return 버퍼가 24바이트 이상이고 파싱에 성공하면 true
		 */
		public boolean Update(byte[] buf)
		{
			try {			
				// A buffer under 24 bytes is rejected whole rather than partly parsed; every field
				// read below lies within the first 16 bytes.
				if (buf != null && buf.length >= 24)
				{
					// The two bytes at offset 0 are converted and then narrowed to short to give
					// the codec ID.
					_CodecID = (short) P2PCommand.Packet.byteArrayToInt_Big(buf, 0, 2);
					_Flags = buf[2];
					// Each single header byte is stored as a signed Java byte, so raw values above
					// 127 read back as negative numbers.
					_CamID = buf[3];
					_OnlineClientNum = buf[4];
					_Reserve1[0] = buf[5];
					_Reserve1[1] = buf[6];
					_Reserve1[2] = buf[7];
					_Reserve2 = P2PCommand.Packet.byteArrayToInt_Big(buf, 8, 4);
					// The timestamp is filled from the int value read at offset 12, so the long
					// field carries only what fits in an int.
					_TimeStamp = P2PCommand.Packet.byteArrayToInt_Big(buf, 12, 4);
					
					return true;
				}
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object().getClass());
			}
			
			return false;
		}	

	}

	/****************************************************************************************************************
	 *	  Common Internal Callback Class
	 ****************************************************************************************************************/

	/***
	 * 데이타 발생시 OnData(int, int, byte[]) 함수 처리를 위한 추상 클래스
	 */
	public static abstract class ICommandCallback extends AbstractObject.ICallback{

		/**
		 * 데이타 전송, 데이타 발생시 호출
		 *
		 * @param Command 명령 유형
		 * @param Actived 사용여부
		 * @param Buffer 전달된 데이타 버퍼
		 */
		public abstract void OnData(int Command, int Actived, byte[] Buffer);
	}

	/****************************************************************************************************************
	 *	  Callback Class Definitions
	 ****************************************************************************************************************/

	/**
	 * 접속 상태를 정의한 클래스
	 */
	public static class ConnectStatus {

		/** 알 수 없는 상태 */
		public static final int Unknown = -255;

		/** 접속 전 초기 상태 */
		public static final int Initial = -1;

		/** 접속 없음 */
		public static final int Disconnect = 0;

		/** 접속 시도 */
		public static final int Connecting = +1;

		/** 접속 완료 */
		public static final int Connected = +2;

		/** 영상 수신 */
		public static final int Retrieving = +3;

		/** 비디오 스트리밍 상태 */
		public static final int Streaming = +4;

		/** 스트리밍 명령어 미수신 */
		public static final int NoRespone = -3;

		/** 리셋 요청 */
		public static final int Reset = -2;

		/** 패스워드 틀림 */
		public static final int WrongPassword = -4;

		/** 오프라인 상태 */
		public static final int Offline = -5;

		/** 세션 접속 실패 */
		public static final int SessionFail = -6;

		/** 라이센스 초과 */
		public static final int Unlicense = -7;

		/** 최대 접속 초과 */
		public static final int MaxSession = -8;

	}
}
