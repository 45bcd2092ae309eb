/*
 * Allocates message body buffers in network byte order, returning null for sizes of zero or less.
 */
package com.elbelio.hvm.mmc;

import java.nio.ByteBuffer;

// メッセージの Body　を表す

public class CMMSBody
{
    static public ByteBuffer allocate(int size)
    {
	// 0以下ならNULLを返す
	if( size <= 0 )
	    return null;
	
	ByteBuffer Body = ByteBuffer.allocate( size );
	Body.order( CNetConst.NETWORK_BYTE_ORDER );
	return Body;
    }
}
