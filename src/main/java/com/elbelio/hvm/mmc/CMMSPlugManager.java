/*
 * Opens the TCP connection to MMS. openSingle picks the target in this order: the command-line
 * address, then each ip entry in mg_mmc.conf, then localhost. It takes the bind address and
 * timeout from the config file, and connect makes the actual attempts with retries.
 */
package com.elbelio.hvm.mmc;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

// Socket 管理クラス
public class CMMSPlugManager {

    // Timeout付き Connect
    // 引数：addr( 文字列, 要約名指定可 ), port(リモートポート番号), src( 文字列, bindアドレス指定, 要約名不可 ), timeout( 文字列, タイムアウト値(msec) )
    // 返値：Socket, use=借用する、 close=解放する
    public Socket connect( String addr, int port, String src, String timeout ) throws Exception {
	Socket sock = null;
	InetSocketAddress isa = null;
	boolean res = false;
	// 再接続回数
	int reExecRetryMax = CNetConst.NETPARAM_MMC_DEFAULT_RETRY;
	// 再接続msec値
	int reExecMsec = CNetConst.NETPARAM_MMC_LISTEN_TIMEOUT;

	// bindアドレスの設定
	try {
	    if( src != null ) {
		isa = new InetSocketAddress( InetAddress.getByName( src ), 0 );
	    }
	} catch(Exception e) {
	    // bindアドレス変換不可
	    throw new Exception();
	}

	// タイムアウト値の設定
	if( timeout != null ) {
	    // A timeout that converts to 0 falls back to the default, and anything above
	    // NETPARAM_MMC_LISTEN_TIMEOUT_MAX is capped there. That value becomes the connect timeout
	    // for each attempt.
	    reExecMsec = CConvertName.toMsec( timeout );
	    // タイムアウト値が0の場合はデフォルト値を設定
	    if( reExecMsec == 0 ) { reExecMsec = CNetConst.NETPARAM_MMC_LISTEN_TIMEOUT; }
	    // タイムアウト値が 1000*60*60=3600000(msec)、1時間以上の場合は1000*60*60に設定
	    if( reExecMsec > CNetConst.NETPARAM_MMC_LISTEN_TIMEOUT_MAX ) { reExecMsec = CNetConst.NETPARAM_MMC_LISTEN_TIMEOUT_MAX; }
	}


	// 接続トライwhile
	while( true )
	{
	    // 接続トライtry
	    try { 
		// Socket生成
		sock = new Socket();
		// bindアドレス設定
		if( isa != null ) { sock.bind( isa ); }

		// 接続
		InetSocketAddress ia = new InetSocketAddress( InetAddress.getByName( addr ), port );
		sock.connect( ia,  reExecMsec);

		// 接続OKはexitから抜ける
		res = true;
		break;
	    }
	    // 例外
	    catch( Exception e ) {
		// ソケットのクローズ処理
		try { sock.close(); } catch(Exception E) {}

		// リトライオーバーのcatch
		if(  reExecRetryMax <= 0  ) {
		    break;
		}

		// リトライ
		reExecRetryMax--;
		continue;
	    }
	}

	// 接続OKのreturn
	if( res == true ) {
	    return sock;
	}
	// 接続NGのthrow
	else {
	    throw new Exception();
	}
    }


    public Socket openSingle( String addrMMS ) {
	Socket sockTmp = null;

	String ip = null;
	int port = CNetConst.MMS_PORTNUM;
	String src = null;
	String timeout = null;

	// Configファイルを条件をかけて読み込み
	CConfigFileReader cfR =
	    new CConfigFileReader(CMMSFilePath.CONFFILE_MMC_NAME,
				  CMMSFilePath.UNIX_CONFFILE_DIR,
				  CMMSFilePath.WINDOWS_CONFFILE_DIR );
	cfR.open();
	if( cfR.isExist() ) {
	    // bindアドレスの設定
	    src = cfR.readLine("bind_ip");
	    DebugOut.println("BindAddress:"+src);
	    cfR.reset();
	    // タイムアウト値の設定
	    timeout = cfR.readLine("connection_timeout");
	    DebugOut.println("ConnectionTimeout:"+timeout);
	    cfR.reset();
	}

	// マネージャーサーバーの接続設定(コマンドライン引数)
	if( addrMMS != null ) {
	    String[] sData;
	    // The address is host or host:port; any string with more than one colon returns null
	    // without connecting.
	    sData = addrMMS.split(":");

	    if( sData.length == 2 ) { port = Integer.parseInt(sData[1]); }
	    else if( sData.length != 1 ) { return null;}

	    // An explicit address never falls back to the config file or to localhost.
	    boolean res = false;
	    try{ sockTmp = connect( sData[0], port, src, timeout ); res = true; }catch(Exception e){}

	    if( res == true ) { return sockTmp; }
	    else { return null; }
	}
	// マネージャーサーバーの接続設定(Configファイル)
	// 取得できたIp、Portのコネクション
	else if( cfR.isExist() )
	{
	    // 接続ポートの取得＆設定
	    String port_s = cfR.readLine("port");
	    // The config port replaces MMS_PORTNUM here and is also used by the localhost fallback
	    // below.
	    if( port_s != null ) { port = Integer.parseInt(port_s); }
	    cfR.reset();
	    
	    boolean res = false;
	    // 接続を試みた ip の数
	    int tried = 0;
	    while (true) {
		// readLine("ip") is called repeatedly without reset until it yields null, so each ip entry
		// is tried in turn and the first one that connects is returned.
		ip = cfR.readLine("ip");
		if (ip == null) break;
		
		DebugOut.println("trying > " + ip);

		try {
		    sockTmp = connect( ip, port, src, timeout );
		    res = true;
		    break;
		} catch ( Exception E ) {
		    if( E.getMessage() != null && E.getMessage().startsWith( "connect timed out" ) ) {
		    } else {
		    }
		    // tried counts failed ip entries, so it stays 0 only when the file lists no ip.
		    tried++;
		}
	    }

	    // loop　を回り切る、もしくは接続成功で結果を返す
	    // ip の指定が無い場合は localhost へ接続する
	    if( res == true ) { return sockTmp; }
	    else if( tried != 0 ) { return null; }
	}

	// マネージャーサーバーの接続設定(localhost)
	boolean res = false;
	// Reached when no address was given and either there is no config file or it lists no ip. The
	// port is the config value if one was read, otherwise MMS_PORTNUM.
	try{ sockTmp = connect( "localhost", port, src, timeout ); res = true; }catch(Exception e){}
	if( res == true ) { return sockTmp; }
	else { return null; }
    }
}
