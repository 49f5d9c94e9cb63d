/*
 * SOCKS5 client socket that connects to the proxy in its constructor and then runs the handshake
 * asynchronously, so construction returns before the tunnel is ready. Each step is a TimerTask
 * that polls in.available() every 10 ms on a fresh Timer held in t. The steps are greeting reply,
 * username/password sub-negotiation, CONNECT or UDP ASSOCIATE request, and reply parsing. Outcomes
 * reach the caller only through the listeners: onSocketReady with a reader and writer for TCP,
 * onUDPRelayReady with the relay endpoint for UDP, and onSocketError with a code from
 * Socks5Interface. For UDP a keepalive then writes a zero byte roughly every 25 ms.
 */
package com.miravel.socks5;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

public class Socks5Socket extends Socket implements Socks5Interface {

	public static byte CONN_TYPE_TCP = 0x01;
	public static byte CONN_TYPE_UDP = 0x03;
	
	private byte connectionType = CONN_TYPE_TCP;
	
	private Socks5Connection sConnection;
	private onSocketReadyListener _monSocketReady;
	private onSocketErrorListener _monSocketError;
	private onUDPRelayReadyListener _monUDPRelayReady;
	private DataInputStream in;
	private DataOutputStream out;
	private String _login;
	private String _pass;
	/**
	 * Timer for the current handshake step; each step cancels it and installs a new one for the
	 * next step.
	 */
	private Timer t;
	private String _connIp;
	private int _connPort;
	/**
	 * Timer for the keepalive that runs after a UDP relay is granted.
	 */
	private Timer tScheduler;
	private BufferedReader dReader;
	private BufferedWriter dWriter;
	
	private void deb(String deb){
	}
	
	protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
	public static interface onSocketReadyListener {
		public void onSocketReady(Socks5Socket sockObj, BufferedReader inReader, BufferedWriter outWriter);
	}
	
	public static interface onSocketErrorListener {
		public void onSocketError(int errorCode);
	}
	
	public static interface onUDPRelayReadyListener {
		public void onUDPRelayReady(InetAddress relayAddr, int relayPort);
	}
	
	public Socks5Socket() throws IOException{
		
	}
	
	public Socks5Socket(Socks5Connection sCon, byte connectionType, onSocketReadyListener sockListen, onSocketErrorListener sockError) throws IOException{
		super(sCon.getProxyHost(), sCon.getProxyPort());
		// Blocking readFully calls in later steps throw SocketTimeoutException after 5 s, which
		// the steps report as an error code.
		setSoTimeout(5000);
		deb( "Socks5Socket()");
		sConnection = sCon;
		this.connectionType = connectionType;
		in = new DataInputStream(this.getInputStream());
		out = new DataOutputStream(this.getOutputStream());
		
		dReader = new BufferedReader(new InputStreamReader(this.getInputStream()));
		dWriter = new BufferedWriter(new OutputStreamWriter(this.getOutputStream()));
		
		_monSocketReady = sockListen;
		_monSocketError = sockError;
		authorizeAndConnect();
	}
	
	
	public Socks5Socket(Socks5Connection sCon, byte connectionType, onUDPRelayReadyListener udpReady, onSocketErrorListener sockError) throws IOException{
		super(sCon.getProxyHost(), sCon.getProxyPort());
		setSoTimeout(4000);
		deb( "Socks5Socket()");
		sConnection = sCon;
		this.connectionType = connectionType;
		in = new DataInputStream(this.getInputStream());
		out = new DataOutputStream(this.getOutputStream());
		
		dReader = new BufferedReader(new InputStreamReader(this.getInputStream()));
		dWriter = new BufferedWriter(new OutputStreamWriter(this.getOutputStream()));
		
		_monUDPRelayReady = udpReady;
		_monSocketError = sockError;
		authorizeAndConnect();
	}
	
	public void authorizeAndConnect() throws IOException{
		deb( "authorizeAndConnect()");
		setKeepAlive(true);
		_login = sConnection.getProxyUser();
		_pass = sConnection.getProxyPass();
		_connIp = sConnection.getDstHost();
		_connPort = sConnection.getDstPort();

		// Greeting: SOCKS version 5, one method offered, method 0x02 username/password. Because no
		// other method is offered, a proxy choosing any other answer fails the check in
		// getNegotiate.
		byte[] cmd = {0x05, 0x01, 0x02};
		out.write(cmd);
		out.flush();
		
		t = new Timer();
		t.schedule(new getNegotiate(), 10);
	}
	
	/**
	 * Returns true for an empty string because the loop never runs; "192" gives true and "a1"
	 * gives false.
	 */
	public static boolean isNumeric(String str)
	{
	  for (char c : str.toCharArray())
	  {
	    if (!Character.isDigit(c)) return false;
	  }
	  return true;
	}
	
	private class getNegotiate extends TimerTask {
		public void run() {
			deb( "getNegotiate()");
			try {

			      int len = in.available();
			      // Nothing has arrived yet, so the same step is queued again after 10 ms.
			      if (len < 1) {
			        t.cancel();
				  	t = new Timer();
				  	t.schedule(new getNegotiate(), 10);
			      } else {
			    	  
			    	  byte response[] = new byte[len];
			    	  in.readFully( response );
			    	  deb( "response" );
			    	  deb( bytesToHex(response) );
			    	  // The proxy must echo version 5 and accept method 0x02 before credentials
			    	  // are sent.
			    	  if(response[0] == 0x05 && response[1] == 0x02){
			    		  
			    		  // Builds the RFC 1929 request as 0x01, user length, user, pass length,
			    		  // pass; e.g. login "ab" and pass "c" give 01 02 61 62 01 63.
			    		  byte[] baseConf = new byte[]{0x01, (byte) _login.length()};
			    		  byte[] loginBytes = _login.getBytes();
			    		  byte[] passLen = new byte[]{(byte) _pass.length()};
			    		  byte[] passBytes = _pass.getBytes();
			    		  
			    		  byte[] combined = new byte[baseConf.length + loginBytes.length + passLen.length + passBytes.length];

			    		  System.arraycopy(baseConf,0,combined,0         ,baseConf.length);
			    		  System.arraycopy(loginBytes,0, combined, baseConf.length, loginBytes.length);
			    		  System.arraycopy(passLen,0,combined,baseConf.length + loginBytes.length,passLen.length);
			    		  System.arraycopy(passBytes,0,combined,baseConf.length + loginBytes.length+ passLen.length,passBytes.length);
			    		  
			    		  deb( bytesToHex(combined) );
			    		  
			    		  out.write(combined);
						  out.flush();
						  deb("flushed");
			    		  deb( bytesToHex(combined) );
						  
						  t.cancel();
						  t = new Timer();
					  	  t.schedule(new getAuthData(), 10); 
				      } else {
				    	  t.cancel();
				    	  onSocketError(ERROR_INVALID_SOCKS5);
				      }
			      }
		    } catch (IOException er) {
		    	deb( "error "+er.getMessage() );
		     	er.printStackTrace();
		     	t.cancel();
		     	onSocketError(ERROR_INVALID_SOCKS5);
		    }

		}
	}
	
	private class getAuthData extends TimerTask {
		public void run() {
			deb( "getAuthData()");
			try {

			      int len = in.available();
			      if (len < 1) {
			        t.cancel();
				  	t = new Timer();
				  	t.schedule(new getAuthData(), 10);
			      } else {
			    	  
			    	  byte response[] = new byte[len];
			    	  in.readFully( response );
			    	  deb( "response auth" );
			    	  deb( bytesToHex(response) );
			    	  
			    	  // The second byte of the auth reply is the status, and 0x00 means the
			    	  // credentials were accepted.
			    	  if(response[1] != 0x00){
			    		  deb( "ERROR_INVALID_AUTH" );
			    		  t.cancel();
			    		  onSocketError(ERROR_INVALID_AUTH);
			    	  } else {
			    		  deb("_connIp > "+_connIp);
			    		  String[] ip = _connIp.split("\\.");
			    		  // Resolve host names to a dotted IPv4 address
			    		  if(ip.length==4 && (!isNumeric(ip[0]) || !isNumeric(ip[1]) || !isNumeric(ip[2]) || !isNumeric(ip[3]))
			    		  || ip.length != 4){
			    			  // Host names are resolved locally, so the proxy always receives a
			    			  // numeric IPv4 address (ATYP 0x01), never a domain name.
			    			  InetAddress adr = InetAddress.getByName(_connIp);
			    			  _connIp = adr.getHostAddress();
			    			  ip = _connIp.split("\\.");
			    		  }
			    		  if(ip.length == 4){
			    			  int[] ipExp = new int[]{ Integer.valueOf(ip[0]), Integer.valueOf(ip[1]), Integer.valueOf(ip[2]), Integer.valueOf(ip[3])};
			    			  byte[] connection ;
			    			  if(connectionType == Socks5Socket.CONN_TYPE_TCP){
				    			  deb("_connIp "+_connIp);
				    			  deb("_connPort "+_connPort);
				    			  // The port is sent big-endian; e.g. 8080 (0x1F90) becomes pS
				    			  // 0x1F and pE 0x90.
				    			  byte pS = (byte) (_connPort >> 8);
				    			  byte pE = (byte) (_connPort);
				    			  
				    			  connection = new byte[]{0x05, connectionType, 0x00
					    				  , 0x01, (byte) (ipExp[0]), (byte) (ipExp[1]), (byte) (ipExp[2]), (byte) (ipExp[3]), pS, pE};  
			    			  } else {
			    				  // For UDP ASSOCIATE the client address and port are sent as
			    				  // zeros.
			    				  connection = new byte[]{0x05, connectionType, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00,  0x00};
			    				  
			    			  }
				    		    
				      		  out.write(connection);
							  out.flush();
	
							  t.cancel();
							  t = new Timer();
						  	  t.schedule(new getConnection(), 10);
			    		  } else {
			    			  deb( "ip len "+ip.length);
			    		  }
			    	  }
			      }
		    } catch (IOException er) {
		    	deb( "error "+er.getMessage() );
		    	er.printStackTrace();
		    	t.cancel();
		    	// This also covers UnknownHostException from name resolution.
		    	onSocketError(ERROR_INVALID_DSTCONN);
		    }

		}
		
	}
	
	private class getConnection extends TimerTask {
		public void run() {
			deb( "getConnection()");
			try {

			      int len = in.available();
			      if (len < 1) {
			        t.cancel();
				  	t = new Timer();
				  	t.schedule(new getConnection(), 10);
			      } else {
			    	  
			    	  t.cancel();
			    	  // The reply header is VER, REP, a reserved byte that is discarded, and ATYP,
			    	  // which sets the size of the address that follows.
			    	  byte version = in.readByte();
			    	  byte status = in.readByte();
			    	  in.readByte();
			    	  
			    	  byte atype = in.readByte();
			    	  
			    	  deb("version "+((int) version));
			    	  deb("status "+((int) status));
			    	  
			    	  if(version==0x05 && status ==  0x00){
			    		  
			    		  if(connectionType == CONN_TYPE_TCP){
			    			  // the bound address (4, length-prefixed or 16 bytes by its type) and port
			    			  in.readFully(new byte[(atype == 0x01 ? 4 : atype == 0x03 ? in.readByte() & 0xff : 16) + 2]);
			    			  onSocketReady();
				    		  
			    		  } else {
			    			  InetAddress relay_address = null;
			    			  if (atype == 0x01 ) {
				    				byte[] bytes = new byte[4];
				    				in.readFully(bytes);
				    				relay_address = InetAddress.getByAddress(bytes);
			    			  } else if (atype == 0x03) {
			    					byte leng = in.readByte();
			    					byte[] bytes = new byte[leng & 0xff];
			    					in.readFully(bytes);
			    					relay_address = InetAddress.getByName(new String(bytes));
			    			  } else {
			    					byte[] bytes = new byte[16];
			    					in.readFully(bytes);
			    					relay_address = InetAddress.getByAddress(bytes);
			    			  }
			    			  
				    		  // Masking with 0xff stops sign extension; e.g. bytes 0x1F and 0x90
				    		  // (-112 as a byte) give 0x1F00 | 144 = 8080.
				    		  int relay_port = (in.readByte()<< 8) & 0xff00 | in.readByte() & 0xff;
				    		  
				    		  onUDPRelayReady(relay_address, relay_port);
				    		  
				    		  // The zero-byte writes keep this TCP control connection busy while
				    		  // the UDP relay is used.
				    		  holdMeOn();
			    		  }
			    		  
			    	  } else {
			     		  // Any nonzero reply status or other version ends the handshake; the step
			     		  // timer was already cancelled above.
			     		  onSocketError(ERROR_INVALID_DSTCONN);
			    	  }
			      }
		    } catch (IOException er) {
		    	t.cancel();
		    	onSocketError(ERROR_INVALID_DSTCONN);
		    }

		}
	}
	
	/**
	 * Writes one zero byte and reschedules itself through holdMeOn; the first write failure
	 * cancels the keepalive for good.
	 */
	private class holdMe extends TimerTask {
		public void run() {
		 	try{
		 		out.write((byte)0x00);
				out.flush();
		 	} catch ( IOException er ) {
		 		tScheduler.cancel();
		 		return;
		 	}
		 	holdMeOn();
		}
	}

	/**
	 * Cancels any earlier keepalive timer before starting a new one, so only one keepalive chain
	 * runs at a time.
	 */
	private void holdMeOn(){
		if (tScheduler != null)
			tScheduler.cancel();
		tScheduler = new Timer();
		tScheduler.schedule(new holdMe(), 25); 
	}

	
	/**
	 * Two uppercase hex digits per byte, high nibble first; e.g. {0x05, (byte) 0xFF} gives "05FF".
	 */
	public static String bytesToHex(byte[] bytes) {
	    char[] hexChars = new char[bytes.length * 2];
	    for ( int j = 0; j < bytes.length; j++ ) {
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}
	
	/**
	 * Gives the listener this socket plus the reader and writer built in the constructor; with no
	 * listener set the call does nothing.
	 */
	public void onSocketReady(){
		if(_monSocketReady != null){
			_monSocketReady.onSocketReady(this, dReader, dWriter);
		}
	}

	public void onSocketError(int error){
		if(_monSocketError != null){
			_monSocketError.onSocketError(error);
		}
	}

	public void onUDPRelayReady(InetAddress relayAddr, int relayPort){
		if(_monUDPRelayReady != null){
			_monUDPRelayReady.onUDPRelayReady(relayAddr, relayPort);
		}
	}
}
