/*
 * Wraps a connected socket in data streams so callers can send the filled part of a ByteBuffer and
 * receive buffers of an exact length in CNetConst.NETWORK_BYTE_ORDER. The constructor sets the
 * read timeout, and close shuts the socket down when the exchange is finished.
 */
package com.elbelio.hvm.mmc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;

public class CByteStreamWrapper {

	private Socket          sockIO;
	private DataInputStream sockDSin;
	private DataOutputStream sockDSout;
	
	public CByteStreamWrapper(Socket socket)throws Exception{
		sockIO   = socket;
		sockDSin = null;
		sockDSout= null;
		// With the timeout set, a blocked read throws an IOException, and recv turns that into
		// null.
		sockIO.setSoTimeout(CNetConst.SOCKET_TIMEOUT);
		
		sockDSin = new DataInputStream(sockIO.getInputStream());
		sockDSout= new DataOutputStream(sockIO.getOutputStream());	
	}
	
	/**
	 * Each step has its own try, so a failure in one step still lets the later steps run.
	 */
	public void close(){
		try{
			sockIO.shutdownInput();
		}catch(Exception IGNORE){}
		try{
			sockIO.shutdownOutput();
		}catch(Exception IGNORE){}
		try{
			sockIO.close();
		}catch(Exception IGNORE){}
	}

	public String getRequester(){
		String result;
		try{
			result = sockIO.getInetAddress().getHostAddress();
		} catch (Exception IGNORE ){
			result = "(null)";
		}
		return result;
	}

	/**
	 * Writes bytes 0 through position of the backing array, so callers send right after their puts
	 * without flipping. After putting 8 bytes, position is 8 and 8 bytes go out.
	 */
	public int  send(ByteBuffer bb){
		if(bb==null){
			return -1;
		}
		if(null == sockDSout){
			return -1;
		}
		byte[] sendData = bb.array();		
		int    sendPos  = bb.position();

		try {
			sockDSout.write(sendData,0,sendPos);
			sockDSout.flush();
		} catch (Exception e) {
			return -1;
		}
		return 0;		
	}

	// Reads until size bytes have arrived; null on error or end of stream.
	public ByteBuffer recv(int size){
		int recLen=0;
		if(size<=0){
			return null;
		}
		if(null == sockDSin){
			return null;
		}
		ByteBuffer rb= ByteBuffer.allocate(size);
		rb.order(CNetConst.NETWORK_BYTE_ORDER);
		rb.position(0);
		
		while(recLen<size){
			int readLen;
			byte[] tmpBuffer = new byte[size];
			try {
				// Asking only for the bytes still missing stops the read from taking data that
				// belongs to the next message. With size 10, a first read of 6 leaves a request
				// for 4.
				readLen = sockDSin.read(tmpBuffer,0,size-recLen);
			} catch (IOException e) {
				return null;
			}
			if(readLen>0){
				rb.put(tmpBuffer, 0, readLen);
				recLen += readLen;
			}else{
				// A return of -1 means end of stream; any partial data read so far is dropped.
				return null;
			}
		}

		// The buffer comes back with position equal to size, so the caller must flip it or use
		// absolute gets.
		return rb;
	}

	public ByteBuffer recvForce(int size){
		ByteBuffer rb = recv(size);
		if(rb==null){
			return null;
		}
		// Hands back the buffer only when exactly size bytes were stored in it.
		if(rb.position() != size){
			return null;
		}
		return rb;
	}

}
