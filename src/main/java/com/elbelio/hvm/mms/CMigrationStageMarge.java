/*
 * Tracks the last migration stage reported by the source and by the destination, and sends the UI
 * one merged stage value. setStage records a value and, only when it changed, sendMergedStage
 * looks up the current pair in a fixed table and calls sendStage. sendStage writes a status header
 * and an 8-byte value over the shared stream. Pairs not in the table send nothing.
 */
package com.elbelio.hvm.mms;

import com.elbelio.hvm.mmc.CByteStreamWrapper;
import com.elbelio.hvm.mmc.CMMSHeader;
import com.elbelio.hvm.mmc.CNetConst;
import com.elbelio.hvm.mmc.DebugOut;

import java.nio.ByteBuffer;

public class CMigrationStageMarge {
	public int srcStage;
	public int dstStage;
	private CByteStreamWrapper bswUI;
	
	public CMigrationStageMarge(CByteStreamWrapper bswUI){
		this.bswUI = bswUI;
		srcStage = 0;
		dstStage = 0;
	}
	
	/**
	 * Reporting the same stage again for the same side sends nothing.
	 */
	public void setStage(int Stage,boolean isSrc){
		boolean isTriggered = false;
		DebugOut.println("getStage:0x" + Integer.toHexString(Stage) +"isSrc="+isSrc);
		if(isSrc == true){
			if(srcStage != Stage){
				isTriggered = true;
				srcStage = Stage;
			}
		}
		else{
			if(dstStage != Stage){
				isTriggered = true;
				dstStage = Stage;
			}
		}
		if(isTriggered){
			sendMergedStage(isSrc);
		}
	}
	/**
	 * Example: source 0x30 with destination 0x40 sends 0x40; source 0x55 with destination 0x50
	 * sends 0x50; source 0x30 with destination 0x20 sends nothing. Stages 0x60 and 0x70 are sent
	 * whenever the source reports them, whatever the destination holds.
	 */
	private void sendMergedStage(boolean isSrc){
		int checkStage = 0;
		DebugOut.println("sendMergedStage:Src=0x" + Integer.toHexString(srcStage)+":Dst=0x"+Integer.toHexString(dstStage));
		// This case is reached only when a change brings one side back to zero while the other
		// side is already zero, and it sends 0.
		if((srcStage == 0) && (dstStage == 0)){
			checkStage = 0;
		}
		else if((srcStage == 0x00000010) && (dstStage == 0x00000020)){
			checkStage = 0x00000010;
		}
		else if((srcStage == 0x00000020) && (dstStage == 0x00000030)){
			checkStage = 0x00000020;
		}
		else if((srcStage == 0x00000030) && (dstStage == 0x00000030)){
			checkStage = 0x00000030;
		}
		else if((srcStage == 0x00000030) && (dstStage == 0x00000040)){
			checkStage = 0x00000040;
		}
		else if((srcStage == 0x00000055) && (dstStage == 0x00000050)){
			checkStage = 0x00000050;
		}
		else if((isSrc == true) && (srcStage == 0x00000060)){
			checkStage = 0x00000060;
		}
		else if((isSrc == true) && (srcStage == 0x00000070)){
			checkStage = 0x00000070;
		}
		else if((srcStage == 0x00000080) && (dstStage == 0x00000080)){
			checkStage = 0x00000080;
		}
		else{
			return;
		}
		this.sendStage(checkStage);
	}
	
	// Stage goes in the lower 32 bits, UpperValue in the upper 32 bits
	public void sendStage(int Stage, int UpperValue){
		// The mask stops sign extension. For Stage 0x80000000 without it, the long would be
		// 0xFFFFFFFF80000000 and UpperValue would be lost under the ones.
		this.sendStage(Stage & 0xFFFFFFFFL | (long) UpperValue << 32);
	}

	/**
	 * Sends a success MIGSTAT header with Length 1, then the value as 8 bytes in network order.
	 */
	public void sendStage(long Stage){
		DebugOut.println("LparMigration:SendStage");
		ByteBuffer stagedata = ByteBuffer.allocate(8);
		stagedata.order(CNetConst.NETWORK_BYTE_ORDER);
		stagedata.position(0);
		stagedata.putLong(Stage);
		//make header
		CMMSHeader retHeader =
				new CMMSHeader(CMMSHeader.MMS_PROTOTYPE_F_UI);
		retHeader.Request = CMMSHeader.MMSH_ERRCODE_SUCCEED | CMMSHeader.MMS_REQ_MIGSTAT;
		retHeader.Length = 1L;
		ByteBuffer retHeaderBin = retHeader.toByteBuffer();
		if (retHeaderBin == null) {
			return;//not reach
		}
		bswUI.send(retHeaderBin);
		bswUI.send(stagedata);
		DebugOut.println("LparMigration:SendStage:Done");
	}
}
