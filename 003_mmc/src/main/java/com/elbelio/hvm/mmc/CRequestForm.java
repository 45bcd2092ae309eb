package com.elbelio.hvm.mmc;

import java.nio.ByteBuffer;

/**
 * Each builder returns the request body and fills ProtocolType, Length and Request of the given
 * header. The header is written only after the body is complete.
 */
public class CRequestForm 
{
	private static final int MMS_REPLY_LPARLIST = 1 ;
	private static final int MMS_REPLY_MIGREQ = 2 ;
	private static final int MMS_REPLY_MIGSTAT = 3 ;
	private static final int MMS_REPLY_LPARINFO = 4 ;
	private static final int MMS_REPLY_CANCEL_LPARINHI = 5 ;
	private static final int MMS_REPLY_CANCEL_USERINHI = 6 ;
	private static final int MMS_REPLY_RECOVERY = 7 ;

	/**
	 * リクエストフォーマットを作成し返す
	 * @param Msg
	 * @param start
	 * @param maxnum
	 */
	public static ByteBuffer createLPARlist(final CMMSHeader Msg, final int start, final int maxnum)
	{
		// The body is two 4-byte ints, start first and then maxnum.
		final ByteBuffer p = CMMSBody.allocate(4 * 2) ;
		p.order( CNetConst.NETWORK_BYTE_ORDER ) ;

		p.putInt(start) ;
		p.putInt(maxnum) ;

		/*
		 * header
		 */
		Msg.ProtocolType = -1091633151 ;
		Msg.Length = 1 ;
		Msg.Request = MMS_REPLY_LPARLIST ;

		return(p) ;
	}


	
	public static ByteBuffer createLPARMig(final CMMSHeader Msg, final long maxdowntime, final long max_wait_time, final long useinhi, final long lparinhi, final long txnlist, final CMapperPci MapperPci, final CMapperVnic MapperVnic)
	{
		/*
		 * 負の値は0として送る。
		 */
		long uintLparInhi = lparinhi;
		if (lparinhi <= 0) {
			uintLparInhi = 0;
		}

		// The body holds five longs, then the PCI mapper bytes, then a short count and two shorts
		// per VNIC entry. The two reqSizeForByteBuf results must cover the mapper part, or a put
		// throws BufferOverflowException.
		final ByteBuffer p = CMMSBody.allocate(5 * 8 + MapperPci.reqSizeForByteBuf() + MapperVnic.reqSizeForByteBuf()) ;
		p.order( CNetConst.NETWORK_BYTE_ORDER ) ;

		p.putLong(maxdowntime) ;
		p.putLong(max_wait_time) ;
		p.putLong(useinhi) ;
		p.putLong(uintLparInhi) ;
		p.putLong(txnlist) ;

		// マッパーの設定
		{
			final ByteBuffer pci = MapperPci.getByteBuffer() ;

			if( null == pci ) {
				DebugOut.println("Cannot Create Packet(PCIMap)");
				// Returning null leaves Msg unchanged, so callers must check for null before
				// sending.
				return(null) ;
			}

			// put copies from position to limit, so rewinding sends the whole PCI buffer even if
			// it was read before.
			pci.position(0) ;

			p.put(pci) ;
		}

		// The count is cut to 16 bits, so with more than 32767 entries it no longer matches the
		// list that follows.
		p.putShort((short)MapperVnic.getSize()) ;
		for(int i = 0; i < MapperVnic.getSize(); i++) {
			final short[] elems = MapperVnic.showElem(i) ;
			// A missing entry drops the whole request instead of sending a partial VNIC list.
			if(elems == null) {
				//no this mapper.
				return null;
			}
			p.putShort(elems[0]) ;
			p.putShort(elems[1]);
		}

		/*
		 * header
		 */
		Msg.ProtocolType = -1091633151 ;
		Msg.Length = 4 ;
		Msg.Request = MMS_REPLY_MIGREQ ;

		return(p) ;
	}



	public static ByteBuffer createLPARRecovery(final CMMSHeader Msg, final long residentInSrc, final long residentInDst)
	{
		// The body is two longs, the source value first and then the destination value.
		final ByteBuffer p = CMMSBody.allocate(16) ;
		p.order(CNetConst.NETWORK_BYTE_ORDER) ;

		p.putLong(residentInSrc) ;
		p.putLong(residentInDst) ;

		/*
		 * header
		 */
		Msg.ProtocolType = -1091633151 ;
		Msg.Length = 2 ;
		Msg.Request = MMS_REPLY_RECOVERY ;

		return(p) ;
	}



	public static ByteBuffer createLPARMigStat(final CMMSHeader Msg, final long txnid, final long SrcStatus, final long DstStatus)
	{
		final ByteBuffer p = CMMSBody.allocate(3 * 8) ;
		p.order( CNetConst.NETWORK_BYTE_ORDER ) ;

		p.putLong(txnid) ;
		p.putLong(SrcStatus) ;
		p.putLong(DstStatus) ;

		/*
		 * header
		 */
		Msg.ProtocolType = -1091633151 ;
		Msg.Length = 3 ;
		Msg.Request = MMS_REPLY_MIGSTAT ;

		return(p) ;
	}



	public static ByteBuffer createLPARInfo(final CMMSHeader Msg, final long txnid, final long LPARID)
	{
		final ByteBuffer p = CMMSBody.allocate(2 * 8) ;
		p.order( CNetConst.NETWORK_BYTE_ORDER ) ;

		p.putLong(txnid) ;
		p.putLong(LPARID) ;

		/*
		 * header
		 */
		Msg.ProtocolType = -1091633151 ;
		Msg.Length = 2 ;
		Msg.Request = MMS_REPLY_LPARINFO ;

		return(p) ;
	}



	public static ByteBuffer createCancelLparInhi(final CMMSHeader Msg, final long inhi_id, final long inhi_level)
	{
		final ByteBuffer p = CMMSBody.allocate(2 * 8) ;
		p.order( CNetConst.NETWORK_BYTE_ORDER ) ;

		p.putLong(inhi_id) ;
		p.putLong(inhi_level) ;

		/*
		 * header
		 */
		Msg.ProtocolType = -1091633151 ;
		Msg.Length = 2 ;
		Msg.Request = MMS_REPLY_CANCEL_LPARINHI ;

		return(p) ;
	}


	public static ByteBuffer createCancelUserInhi(final CMMSHeader Msg, final long inhi_id)
	{
		final ByteBuffer p = CMMSBody.allocate(1 * 8) ;
		p.order( CNetConst.NETWORK_BYTE_ORDER ) ;

		p.putLong(inhi_id) ;

		/*
		 * header
		 */
		Msg.ProtocolType = -1091633151 ;
		Msg.Length = 1 ;
		Msg.Request = MMS_REPLY_CANCEL_USERINHI ;

		return(p) ;
	}
}
