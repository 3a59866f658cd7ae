/*
 * Runs one side of a peer-to-peer voice call, streaming raw 16-bit mono PCM between the
 * microphone, the speaker and sockets. An outgoing call starts ReceiveCaller, which learns its
 * public address from a rendezvous host, sends it to the callee in a 'CALL ...' message and waits
 * for a connection. An answered incoming call starts ConnectCaller to dial that address. A
 * 'CONNECTED' result starts the sending and receiving threads, which loop while the shared status
 * flag is true. endCall clears that flag, closes the sockets, restores audio and sends 'ENDCALL',
 * and broadcasts can redirect or end the call.
 */
package com.bralatix.app.call;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bralatix.app.R;
import com.bralatix.app.bean.CallerDetails;
import com.bralatix.app.bean.MessageDetails;
import com.bralatix.app.dao.DatabaseHelper;
import com.bralatix.app.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;

/**
 * Both parties use this screen, and the 'type' extra picks the dialling role or the ringing role.
 * The button label 'Receive' doubles as the state onClick checks to tell an unanswered call from
 * an active one.
 */
@SuppressLint("NewApi") public class CallActivity extends Activity implements OnClickListener{

	private ImageView background;
	private Button endCall,speker;
	private AudioRecord recorder;
	private DatagramSocket clientSocketUDP,clientSocketUDP1;
	/**
	 * Tracks the speakerphone toggle so the button can flip it; it starts false to match the
	 * earpiece routing that startReceiving sets.
	 */
	private boolean speakerMode = false;
	private CallerDetails callerDetails;
	private TextView callerName,callDuration;
	private DatabaseHelper databaseHelper;
	private String callerPhoneNoStr = null,type,message;
	/**
	 * Listens on the same local port the rendezvous connection used, so the caller waits for the
	 * callee here; endCall and a callBack broadcast close it to abort the pending accept.
	 */
	private ServerSocket serverSocket = null;
	private Socket clientSocket = null,clientSocket1 = null;
	/**
	 * Selects the transport: true uses the TCP sockets, false the UDP datagram sockets, in both
	 * connect tasks and both audio threads.
	 */
	private boolean isFirst = true;
	/**
	 * Local port of the connection to the rendezvous host, reused for the ServerSocket so that the
	 * port the host saw is the one that accepts.
	 */
	private int LOCAL_PORT = 0;
	/**
	 * Shared run flag: the connect tasks' receive loops and both audio threads run while it is
	 * true, and endCall sets it false to stop them.
	 */
	private boolean status = false;
    private String remoteIp = "";
    private int sampleRate = 8000;
    private int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private CallActivityRequestReceiver receiver;
    /**
     * Peer addresses: public ones from the CALL message, a CONNECT datagram or a callBack, and
     * local ones from the CALL message; the UDP sending path targets the public pair.
     */
    private String yourRemoteIp = "",yourLocalIp = "";
    private int yourRemotePort,yourLocalPort;
    /**
     * This device's public address as reported by the rendezvous host, plus its local address in
     * ConnectCaller.
     */
    private String myRemoteIp = "",myLocalIp = "";
    private int myRemotePort;
    MediaPlayer mediaPlayer = null;
    /**
     * Stays true until a callBack arrives; ReceiveCaller ends the call on failure only while it is
     * true, because the callBack itself closes the sockets that task is blocked on.
     */
    private boolean newCall = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Replaces the 8000 Hz default with the device's output rate before any audio object is
		// built, and both threads use this rate.
		sampleRate = getBestSampleRate();
		
		setContentView(R.layout.activity_call);
	
		background = (ImageView)findViewById(R.id.background);
		endCall = (Button)findViewById(R.id.endCall);
		speker = (Button)findViewById(R.id.speker);
		callerName = (TextView)findViewById(R.id.callerName);
		callDuration = (TextView)findViewById(R.id.callDuration);
		
		databaseHelper = new DatabaseHelper(getApplicationContext());
		
		endCall.setOnClickListener(this);
		speker.setOnClickListener(this);
		
		Bundle extras = this.getIntent().getExtras();
		if(extras != null){
			callerPhoneNoStr = extras.getString("callerPhoneNo");
			type = extras.getString("type");
			message = extras.getString("message");
		
			callerDetails = databaseHelper.getCallerByPhoneNo(callerPhoneNoStr);
			callerName.setText(callerDetails.getCallerName());
			
			// Picture lookup order: a file named after the phone number minus its first character,
			// then the Base64 picture stored with the caller, then the person2 drawable, which is
			// used only when a stored picture exists but fails to decode.
			Bitmap tempBitmap = null;
			//Check image in caller pic location

			String		filePath = Util.PROFILE_PIC_PATH + callerPhoneNoStr.substring(1) + ".jpg" ;
			File pictureFile = new File(filePath);
			tempBitmap = null;
			if(pictureFile.exists()) {
				tempBitmap = BitmapFactory.decodeFile(filePath);
			}
	
			if(tempBitmap != null){
				background.setImageBitmap(tempBitmap);
			}
			else {
			
				if(callerDetails.getCallerPic() != null){
					try{
						// Decoding uses the URL-safe Base64 alphabet; any failure is swallowed and
						// leaves tempBitmap null, so the default drawable is shown.
						byte[] decodedBytes = Base64.decode(callerDetails.getCallerPic().getBytes(), Base64.URL_SAFE);
						if(decodedBytes != null){
							tempBitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
						}
					}catch (Exception e) {
					}
					
					if(tempBitmap != null){
						background.setImageBitmap(tempBitmap);
					}
					else {
						background.setImageResource(R.drawable.person2);
					}
				}
			}
			
			// 'newCall' means this side dials: it shows Calling... and runs ReceiveCaller in the
			// background.
			if("newCall".equals(type)){
				callDuration.setText("Calling...");
				new ReceiveCaller().execute();
			}else if("incCall".equals(type)){
				
				// Rings with the default ringtone on the ring stream until the user answers; the
				// player is released on answer or on endCall.
				try {
			         Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			         if (alert != null) {
			        	 mediaPlayer = new MediaPlayer();
				         mediaPlayer.setDataSource(getApplicationContext(), alert);
					     mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
					     mediaPlayer.prepare();
					     mediaPlayer.start();
			         }
			      } catch (Exception e) {
			         e.printStackTrace();
			      }
				
				// The label 'Receive' is what onClick tests in order to answer instead of hanging
				// up.
				endCall.setText("Receive");
				/*
				 * Caller's message format:
				 * "CALL " + remoteIp + " " + remotePort + " " + localIp + " " + localPort
				 */
				String info[] = message != null ? message.split(" ") : new String[0];
				callDuration.setText("Incoming call...");
				boolean validCall = false;
				if(info.length >= 5){
					try {
						yourRemoteIp = info[1];
						yourRemotePort = Integer.valueOf(info[2]);
						yourLocalIp = info[3];
						yourLocalPort = Integer.valueOf(info[4]);
						validCall = true;
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
				if(!validCall){
					Toast.makeText(getApplicationContext(), "Unable to connect", Toast.LENGTH_LONG).show();
					endCall();
				}
			}
		}
		
		// Registered for the screen's lifetime and unregistered in onDestroy; it delivers callBack
		// and endCall requests to CallActivityRequestReceiver on the main thread.
		IntentFilter filter = new IntentFilter(CallActivityRequestReceiver.PROCESS_RESPONSE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new CallActivityRequestReceiver();
		registerReceiver(receiver, filter);
		
		setupActionBar();
	}

	private void setupActionBar(){
		Util.setupActionBar(CallActivity.this,getApplicationContext());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Teardown mirrors onCreate's registration, and resetAudioMode also runs here so audio is
		// restored even when the screen closes without endCall.
		unregisterReceiver(receiver);
		resetAudioMode();
	}

	@Override
	public void onClick(View v) {
		if(v == endCall){
			// Answering stops the ringtone and starts ConnectCaller with a single parameter, so it
			// dials the addresses parsed in onCreate; the relabelled button then hangs up on the
			// next tap.
			if(endCall.getText().equals("Receive")){
				if(mediaPlayer != null)
					mediaPlayer.release();
				new ConnectCaller().execute("INCOMING");
				endCall.setText("End Call");
			}else{
				endCall();
			}
		}
		if(v == speker){
			AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);  
			// Switches speakerphone routing and the label together, and the label names the action
			// the next tap performs.
			if(speakerMode){
				audioManager.setSpeakerphoneOn(false);
				speakerMode = false;
				speker.setText("Speaker");
			}
			else {
				audioManager.setSpeakerphoneOn(true);
				speakerMode = true;
				speker.setText("Off");
			}
				
		}
	}
	
	/**
	 * Audio mode in effect before the call; startReceiving saves it before switching to
	 * MODE_IN_CALL, and resetAudioMode restores it.
	 */
	int AUDIO_MODE = AudioManager.MODE_NORMAL;
		
	private void resetAudioMode(){
		 AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		audioManager.setMode(AUDIO_MODE);
    	audioManager.setSpeakerphoneOn(true);
	}
	
	/**
	 * Signals the peer by storing an outgoing chat message with status 'N' and the uploading flag
	 * set, then triggers Util.sendMsg. The CALL and ENDCALL control strings travel this way, with
	 * both the to-number and the conversation number set to the peer.
	 */
	private void sendMsg(String senderNo,String msg){
		MessageDetails messageDetails = new MessageDetails();
		
		messageDetails.setToNo(senderNo);
		messageDetails.setNo(senderNo);
		
		messageDetails.setStatus("N");
		messageDetails.setFromNo(Util.getIMSNo());
		messageDetails.setMessage(msg);
		messageDetails.setMessageCreatedOn(new Date());
		messageDetails.setMessageType("M");
		messageDetails.setIsMe(true);
		messageDetails.setIsGroupMessage("N");
		messageDetails.setUploading(true);
		
		databaseHelper.createMessage(messageDetails);
		
		Util.sendMsg(getApplicationContext());
	}
	
	@Override
	public void onBackPressed() {
		// Back always hangs up, which also notifies the peer with ENDCALL.
		endCall();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item selection is consumed by returning true, and only the home item is acted on.
		if(item.getItemId() == android.R.id.home){
			returnBack();
		}
		return true;

	}

	/**
	 * Closes whichever TCP, listening and UDP sockets exist, so blocked reads and accepts in the
	 * tasks and threads fail and stop. It then clears status, tells the peer ENDCALL and closes
	 * the screen.
	 */
	public void endCall(){
		
		try {
		
			if(clientSocket != null)
				clientSocket.close();
			
			if(clientSocket1 != null)
				clientSocket1.close();
			
			if(serverSocket != null)
				serverSocket.close();
			
			if(clientSocketUDP != null)
				clientSocketUDP.close();
			
			if(clientSocketUDP1 != null)
				clientSocketUDP1.close();
			
			if(mediaPlayer != null)
				mediaPlayer.release();
			
			resetAudioMode();
		} catch (IOException e) {
			e.printStackTrace();
		}
		 
		// Clearing status ends the audio loops on their next pass and the connect loops after
		// their next datagram.
		status = false;
		sendMsg(callerPhoneNoStr,"ENDCALL");
		finish();
	}
	
	boolean isSpeakerOn = false;
	/**
	 * Plays the peer's audio. It switches to in-call mode with the earpiece, then feeds an
	 * AudioTrack from the TCP stream in chunks of up to 16 bytes, or from UDP datagrams of up to
	 * 1024 bytes, until status goes false or the stream ends.
	 */
	public void startReceiving(){
		Thread thread = new Thread(new Runnable() {
			public void run() {
				AudioTrack audioTrack = null;
				try {
					
					if(Util.DEBUG)Log.d("Receiving call", "# Connected");
					
					// The track buffer uses the recorder's minimum size for the same rate and
					// format, the same size as each chunk the sending thread captures.
					int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
					AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);  
					// Saves the current mode before changing it so that resetAudioMode can put it
					// back.
					AUDIO_MODE = audioManager.getMode();
					audioManager.setMode(AudioManager.MODE_IN_CALL);
					isSpeakerOn = true;
					audioManager.setSpeakerphoneOn(false);
					
					audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
						sampleRate, channelConfig, 
						audioFormat, minBufferSize, 
						AudioTrack.MODE_STREAM);
					
					BufferedInputStream bins = null;
					if(isFirst && clientSocket != null)
						bins = new BufferedInputStream(clientSocket.getInputStream());
					
					audioTrack.play();
					
					byte[] readBuffer = new byte[1024];
					status = true;
				
					while (status == true) {
						try {
							if(isFirst && clientSocket != null){
								byte[] buffer = new byte[16];
								// A read of -1 means the peer closed the TCP stream, which ends
								// playback.
								int n = bins.read(buffer);
								if(n < 0)
									break;
								audioTrack.write(buffer,0,n);
							}else if(!isFirst){
								DatagramPacket dp = new DatagramPacket(readBuffer, readBuffer.length);
								// Each datagram is written to the track at its received length,
								// not at the full 1024-byte buffer size.
								clientSocketUDP.receive(dp);
								audioTrack.write(dp.getData(),0,dp.getLength());
							}
						} catch (IOException e) {
							Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_LONG).show();
						}
					}
					
					// In TCP mode the sending thread shares this socket, so closing it here also
					// makes that thread's next write fail.
					if(isFirst){
						clientSocket.close();
					}else{
						clientSocketUDP.close();
					}
					
				} catch (Exception e) {
					Log.e("VR", "SocketException");
				} finally {
					// The track is released on every exit path, including exceptions.
					if(audioTrack != null)
						audioTrack.release();
				}
			}
		});

		thread.start();
	}

	/**
	 * Captures microphone audio in chunks of the minimum record buffer size. Each chunk is written
	 * to TCP and flushed at once, so audio does not wait in the buffered stream, or it is sent as
	 * one datagram to the peer's public address.
	 */
	public void startSending(){
		Thread thread = new Thread(new Runnable() {
			public void run() {

				AudioRecord audioRecorder = null;
				try {

					int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
					byte[] buffer = new byte[minBufferSize];

					audioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
							sampleRate, channelConfig, 
							audioFormat, minBufferSize);

					audioRecorder.startRecording();
					status = true;

					int read = 0;
					BufferedOutputStream outs = null;
					if(isFirst && clientSocket != null)
						outs = new BufferedOutputStream(clientSocket.getOutputStream());

					// Resolved once before the loop; the UDP branch sends every datagram to this
					// address at yourRemotePort.
					InetAddress serverAddr = InetAddress.getByName(yourRemoteIp);
					
					while (status == true) {
						// read is the number of bytes actually captured, and only that many are
						// sent.
						read = audioRecorder.read(buffer, 0, buffer.length);
						if(isFirst && clientSocket != null)
						{
							outs.write(buffer, 0, read);
							outs.flush();
						}
						else if(!isFirst){
							DatagramPacket dp = new DatagramPacket(buffer, read, serverAddr, yourRemotePort);
							clientSocketUDP1.send(dp);
						}
					}
					
					if(Util.DEBUG)Log.d("Calling call", "# Connected");
					
					if(isFirst){
						clientSocket.close();
					}else{
						clientSocketUDP1.close();
					}
					
				} catch (Exception e) {
					Log.e("VR", "SocketException");
				} finally {
					// Releasing the recorder frees the microphone on every exit path.
					if(audioRecorder != null)
						audioRecorder.release();
				}
			}
		});

		thread.start();

	}
	
	/**
	 * Returns 44100 unless the device, on API 17 or later, reports its native output rate; for
	 * example, '48000' becomes 48000.
	 */
	public int getBestSampleRate(){
		int samplerate = 44100;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
		    AudioManager am = (AudioManager) this
		        .getSystemService(Context.AUDIO_SERVICE);
		    String sampleRateStr = am
		        .getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
		    if (sampleRateStr != null)
		    	samplerate = Integer.parseInt(sampleRateStr);
		}
		    return samplerate;
	}
	
	/**
	 * The dialling side: it reaches the rendezvous host, publishes its own address to the callee
	 * through a CALL message, then waits to be contacted. A null result means failure, and
	 * 'CONNECTED' starts the audio threads.
	 */
	public class ReceiveCaller extends AsyncTask<String, Integer, String> {

		String phoneNo="";

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					
				}
			});
			// newCall is false once a callBack has taken over, so the failure caused by the
			// callBack closing serverSocket does not end the call.
			if(result == null && newCall){
				Toast.makeText(getApplicationContext(), "Unable to connect", Toast.LENGTH_LONG).show();
				endCall();
			}else if("CONNECTED".equals(result)){
				callDuration.setText("Connected ...");
				startSending();
				startReceiving();
			}
		}

		@SuppressWarnings("resource")
		@Override
		protected String doInBackground(String... params) {
			try {
				
				String hostDtls = Util.getHostDtls(getApplicationContext());
				// A missing or NOT_FOUND host aborts the call, which onPostExecute turns into a
				// toast and endCall.
				if(hostDtls == null || hostDtls.equals("NOT_FOUND"))
					return null;

				// Over UDP the host is pinged with CONNECT and replies are read on the same
				// socket. A DTLS reply carries this side's public address, which is forwarded once
				// as a CALL message. A CONNECT reply carries the peer's address, which is answered
				// with STARTED before returning.
				if(!isFirst){
					clientSocketUDP = new DatagramSocket();
					InetAddress serverAddr = InetAddress.getByName(hostDtls);
					byte[] buf = "CONNECT".getBytes();
					DatagramPacket dp = new DatagramPacket(buf , buf.length , serverAddr , Util.getCallPort(getApplicationContext()));
					for (int i = 0; i < 1; i++) {
						Log.d("CALLING", "SENDING V3" );
						clientSocketUDP.send(dp);
					}
					status = true;
					
					runOnUiThread(new Runnable() {
		
						@Override
						public void run() {
							callDuration.setText(" Received 1");
						}
					});
					
					boolean isDone = false;
					
					byte[] buframe = new byte[1024];
					while(status){
						DatagramPacket incomingPacket = new DatagramPacket(buframe, buframe.length);
						clientSocketUDP.receive(incomingPacket);
						// The whole 1024-byte buffer is decoded, not just the packet length, so
						// '#' marks the end of the text and packets without it are skipped.
						String message = new String(incomingPacket.getData());
						int end = message.indexOf("#");
						if(end < 0)
							continue;
						message=message.substring(0,end);
						Log.d("RECEIVING 0", "#"+message);
						runOnUiThread(new Runnable() {
			
							@Override
							public void run() {
								callDuration.setText(" R 1.5");
							}
						});

						// isDone makes the CALL message go out only for the first DTLS reply, even
						// if the host repeats it.
						if(message!=null && message.startsWith("DTLS") && !isDone && message.split(" ").length >= 3){
							isDone = true;
							String dtlsInfo[] = message.split(" ");
							myRemoteIp = dtlsInfo[1];
							myRemotePort = Integer.valueOf(dtlsInfo[2]);
							
							runOnUiThread(new Runnable() {
					
								@Override
								public void run() {
									callDuration.setText(" R 2");
								}
							});
							
							//SEND YOUR OWN IP 
							Log.d("SENDING", "#CALL " + myRemoteIp + " " + myRemotePort);
							
							sendMsg(callerPhoneNoStr,"CALL " + myRemoteIp + " " + myRemotePort);
							
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									callDuration.setText(" R 3 ");
								}
							});
						}
						
						if(message!=null && message.startsWith("CONNECT") && message.split(" ").length >= 3){
							String connectInfo[] = message.split(" ");
							Log.d("received", "#CALL " + connectInfo[1] + " " + connectInfo[2]);
							yourRemoteIp = connectInfo[1];
							yourRemotePort = Integer.valueOf(connectInfo[2]);
							// Tell the peer that the call has started
							InetAddress uaddr = InetAddress.getByName(yourRemoteIp);
							Log.d("SENDING", "#CALL " + yourRemoteIp + " " + yourRemotePort);
							// A second socket sends STARTED to the peer's reported address, and
							// the sending thread later uses this same socket for UDP audio.
							clientSocketUDP1 = new DatagramSocket();
							byte[] cbuf = "STARTED".getBytes();
							DatagramPacket cdp = new DatagramPacket(cbuf , cbuf.length , uaddr , yourRemotePort);
							clientSocketUDP1.send(cdp);
							return "CONNECTED";
						}
						
					}
					return "CONNECTED";
					
				}
				
				// TCP path: the connection to the rendezvous host reveals both addresses of this
				// device, the local one from the socket and the public one from the UTF string the
				// host writes back.
				Socket socketTcp = new Socket(hostDtls, Util.getCallPort(getApplicationContext()));
				socketTcp.setReuseAddress(true);
				
				InetAddress tcpAddr = socketTcp.getLocalAddress();
				String localIp = tcpAddr + " " + socketTcp.getLocalPort(); 
				
				InputStream tcpIs = socketTcp.getInputStream();
				DataInputStream tcpDis = new DataInputStream(tcpIs);
				String remoteIp = tcpDis.readUTF();
				
				LOCAL_PORT = socketTcp.getLocalPort();
				
				if(remoteIp!=null){
					remoteIp = remoteIp.replace("/", "");
					remoteIp = remoteIp.replace(":", " ");
				}
				
				if(localIp!=null){
					localIp = localIp.replace("/", "");
				}
				
				sendMsg(callerPhoneNoStr,"CALL " + remoteIp + " " + localIp);
				
				status = true;
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						callDuration.setText("Calling....");
					}
				});
				
				// The host connection is closed first so that the ServerSocket can bind
				// LOCAL_PORT, the port the host saw.
				socketTcp.close();
					
				serverSocket = new ServerSocket(LOCAL_PORT);
				// Waits up to 300000 ms, five minutes, for the callee; a timeout throws an
				// InterruptedIOException and yields null.
				serverSocket.setSoTimeout(300000);
				clientSocket = serverSocket.accept();
				
			} 
			catch(InterruptedIOException e){
				
				e.printStackTrace();
				return null;
			}
			catch(IOException e){
				e.printStackTrace();
				return null;
			}
			catch(NumberFormatException e){
				e.printStackTrace();
				return null;
			}
			
			return "CONNECTED";
		}
	}

	
	/**
	 * The answering side, also used after a callBack. It learns this device's addresses from the
	 * rendezvous host and dials the caller, or over UDP trades CONNECT and STARTED datagrams. Any
	 * result other than 'CONNECTED' just closes the screen.
	 */
	public class ConnectCaller extends AsyncTask<String, Integer, String> {
	
		String phoneNo="", type = "";
	
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			runOnUiThread(new Runnable() {
	
				@Override
				public void run() {
					
				}
			});
			
			// Failure finishes the screen without sending ENDCALL to the peer.
			if(result == null || !result.equals("CONNECTED")){
				finish();
			}else{
				startReceiving();
				startSending();
				callDuration.setText("Connected ..");
				
			}
			
		}
	
		@SuppressWarnings("resource")
		@Override
		protected String doInBackground(String... params) {
	
			try {
			  		
				String hostDtls = Util.getHostDtls(getApplicationContext());
				// Two parameters come from a callBack and replace both peer addresses with the one
				// given; the single 'INCOMING' parameter keeps those parsed in onCreate.
				if(params.length > 1){
					// a callBack: dial the address it names
					yourRemoteIp = yourLocalIp = params[0];
					yourRemotePort = yourLocalPort = Integer.valueOf(params[1]);
				}
				
				if(isFirst){
					try
					{
					Socket socketTcp = new Socket(hostDtls, Util.getCallPort(getApplicationContext()));
					socketTcp.setReuseAddress(true);
					
					InetAddress tcpAddr = socketTcp.getLocalAddress();
					String localIp = tcpAddr + " " + socketTcp.getLocalPort(); 
					
					InputStream tcpIs = socketTcp.getInputStream();
					DataInputStream tcpDis = new DataInputStream(tcpIs);
					String remoteIp = tcpDis.readUTF();
					
					myLocalIp = socketTcp.getLocalAddress().toString();
					myLocalIp = myLocalIp.replace("/", "");
					
					LOCAL_PORT = socketTcp.getLocalPort();
					
					if(remoteIp!=null){
						remoteIp = remoteIp.replace("/", "");
						remoteIp = remoteIp.replace(":", " ");
						String remoteInfo [] = remoteIp.split(" ");
						
						// The reply must contain a port after the address; a missing one throws
						// inside this try and returns null.
						myRemoteIp = remoteInfo[0];
						myRemotePort =  Integer.valueOf(remoteInfo[1]);
					}
					
					
					if(localIp!=null){
						localIp = localIp.replace("/", "");
					}
					
					System.out.println(remoteIp + " " + localIp);
					
					runOnUiThread(new Runnable() {
	
							@Override
							public void run() {
								callDuration.setText("Incoming call.... ");
							}
						});
						
						if(!myRemoteIp.equals(yourRemoteIp) || !(myLocalIp.substring(0, myLocalIp.lastIndexOf(".")).equals(yourLocalIp.substring(0, yourLocalIp.lastIndexOf(".")))))
						{
							clientSocket = new Socket(yourRemoteIp, yourRemotePort);
						}
						else
						{
							clientSocket = new Socket(yourLocalIp, yourLocalPort);
							
							runOnUiThread(new Runnable() {
	
								@Override
								public void run() {
									callDuration.setText("Incoming call.....");
								}
							});
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
						return null;
					}
				}else {

					// Only the UDP path checks the host; it sends the same CONNECT ping that
					// ReceiveCaller does.
					if(hostDtls == null || hostDtls.equals("NOT_FOUND"))
						return null;
					clientSocketUDP = new DatagramSocket();
					InetAddress serverAddr = InetAddress.getByName(hostDtls.trim());
					byte[] buf = "CONNECT".getBytes();
					DatagramPacket dp = new DatagramPacket(buf , buf.length , serverAddr , Util.getCallPort(getApplicationContext()));
					for (int i = 0; i < 1; i++) {
						clientSocketUDP.send(dp);
					}
					status = true;
					
					boolean isDone = false;
					
					byte[] buframe = new byte[1024];
					while(status){
						DatagramPacket incomingPacket = new DatagramPacket(buframe, buframe.length);
						clientSocketUDP.receive(incomingPacket);
						String message = new String(incomingPacket.getData());
						int end = message.indexOf("#");
						if(end < 0)
							continue;
						message=message.substring(0,end);
						
						Log.d("RECEIVING 2", message);
						
						clientSocketUDP1 = new DatagramSocket();
						
						if(message!=null && message.startsWith("DTLS") && !isDone && message.split(" ").length >= 3){
							isDone = true;
							String[] dtlsInfo = message.split(" ");
							myRemoteIp = dtlsInfo[1];
							myRemotePort = Integer.valueOf(dtlsInfo[2]);
							Log.d("RECEIVING 3", myRemoteIp+" "+myRemotePort);
							InetAddress uaddr = InetAddress.getByName(yourRemoteIp);
							// The trailing '#' is the terminator the peer's receive loop looks
							// for. This CONNECT carries this side's public address, taken from the
							// DTLS reply, to the peer's public address.
							byte[] cbuf = ("CONNECT " + myRemoteIp + " " + myRemotePort+"#").getBytes();
							DatagramPacket cdp = new DatagramPacket(cbuf , cbuf.length , uaddr , yourRemotePort);
							clientSocketUDP1.send(cdp);
						}
						// The peer's STARTED reply, sent by ReceiveCaller, completes the
						// handshake.
						if(message!=null && message.startsWith("STARTED")){
							return "CONNECTED";
						}
						
					}
					return "CONNECTED";
				}
				
			} catch (UnknownHostException e) {
				e.printStackTrace();
				return null;
			} catch (NumberFormatException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			
			return "CONNECTED";
		}
	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	private void returnBack(){
		
	}
	
	/**
	 * Handles two broadcast types. A callBack for this caller abandons the pending TCP wait and
	 * redials the address in its message, and endCall hangs up whatever the caller number.
	 */
	public class CallActivityRequestReceiver extends BroadcastReceiver{
		public static final String PROCESS_RESPONSE = "com.arloai.assistant.HomeTabActivity.PROCESS_RESPONSE";
		@Override
		public void onReceive(Context context, Intent intent) {
			String type = intent.getStringExtra("type");
			String message = intent.getStringExtra("message");
			if(type!=null && type.equals("callBack") && callerPhoneNoStr.equals(intent.getStringExtra("callerPhoneNo"))){  
				try {
					if(clientSocket != null)
						clientSocket.close();
					if(serverSocket != null)
						serverSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// Tokens 1 and 2 are the address and port to dial, and the first token is ignored.
				// Fewer than three tokens leave the call idle, since its sockets were already
				// closed above.
				String callBackInfo[] = message != null ? message.split(" ") : new String[0];
				if(callBackInfo.length >= 3){
					callDuration.setText("Reconnecting call..." + callBackInfo[1] + " " + callBackInfo[2]);
					newCall = false;
					new ConnectCaller().execute(callBackInfo[1],callBackInfo[2]);
				}
			}else if(type!=null && type.equals("endCall")){
				endCall();
			}
 		}
	}
	
}
