/*
 * Runs a one-to-one voice call screen that shows the caller's name and picture, then links the two
 * phones with raw PCM audio. An outgoing call runs ReceiveCaller, which contacts a rendezvous host
 * to learn this device's public address and posts a "CALL ..." message to the other party. An
 * incoming call rings until the user presses Receive, which runs ConnectCaller to dial the address
 * carried in the incoming message; a "callBack" broadcast restarts ConnectCaller with a new
 * address. When either task reports "CONNECTED", startSending and startReceiving start threads
 * that stream microphone audio to the peer and peer audio to an AudioTrack, both looping while the
 * shared status flag is true. The isFirst flag picks the TCP or UDP path everywhere, and endCall
 * closes every socket, restores the audio mode, posts "ENDCALL" and finishes.
 */
package com.bralatix.app.call;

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
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;

public class VideoCallActivity extends Activity implements View.OnClickListener {
	private ImageView background;
	private Button endCall, speker;
	private boolean speakerMode = false;
	private TextView callerName, callDuration;
	private CallerDetails callerDetails;
	private DatabaseHelper databaseHelper;
	private String callerPhoneNoStr = null;
	/**
	 * In the TCP outgoing path, listens on LOCAL_PORT for the peer to connect back; closed by
	 * endCall and by a callBack broadcast, which unblocks a pending accept.
	 */
	private ServerSocket serverSocket = null;
	/**
	 * clientSocket carries audio both ways on the TCP path: the stream threads read and write it,
	 * and endCall closes it.
	 */
	private Socket clientSocket = null, clientSocket1 = null;
	/**
	 * True selects the TCP path and false the UDP path, in both setup tasks and both stream
	 * threads.
	 */
	private boolean isFirst = true;
	/**
	 * Local port of the first connection to the rendezvous host, reused for the listening
	 * ServerSocket so the endpoint the host reported still leads here.
	 */
	private int LOCAL_PORT = 0;
	/**
	 * Shared between the UI thread, the setup tasks and both stream threads; the audio loops run
	 * while it is true and endCall sets it false.
	 */
	private boolean status = false;
	private String remoteIp = "";
	/**
	 * Replaced in onCreate by getBestSampleRate; recorder and player must use the same value.
	 */
	private int sampleRate = 8000;
	private int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * "your" fields hold the other party's public and LAN endpoints; "my" fields hold this
	 * device's own, as reported by the rendezvous host or read from the local socket.
	 */
	private String yourRemoteIp = "", yourLocalIp = "", myRemoteIp = "", myLocalIp = "";
	private int yourRemotePort, yourLocalPort, myRemotePort, myLocalPort;
	/**
	 * clientSocketUDP talks to the rendezvous host and then receives audio; clientSocketUDP1 sends
	 * to the peer.
	 */
	private DatagramSocket clientSocketUDP, clientSocketUDP1;
	private CallActivityRequestReceiver receiver;
	MediaPlayer mediaPlayer = null;
	private String type, message;
	/**
	 * Cleared when a callBack arrives, so a later failure of ReceiveCaller no longer ends the
	 * call.
	 */
	private boolean newCall = true;
	private AudioRecord recorder;
	/**
	 * Audio mode saved by startReceiving before it switches to MODE_IN_CALL; resetAudioMode puts
	 * it back.
	 */
	int AUDIO_MODE = AudioManager.MODE_NORMAL;
	boolean isSpeakerOn = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Computed before any audio object exists, because both stream threads read sampleRate.
		sampleRate = getBestSampleRate();
		setContentView(R.layout.activity_call_video);
		background = (ImageView) findViewById(R.id.background);
		endCall = (Button) findViewById(R.id.endCall);
		speker = (Button) findViewById(R.id.speker);
		callerName = (TextView) findViewById(R.id.callerName);
		callDuration = (TextView) findViewById(R.id.callDuration);
		databaseHelper = new DatabaseHelper(getApplicationContext());
		endCall.setOnClickListener(this);
		speker.setOnClickListener(this);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			this.callerPhoneNoStr = bundle.getString("callerPhoneNo");
			this.type = bundle.getString("type");
			this.message = bundle.getString("message");
			// The caller must already be stored, since its name is read from the result without a
			// null check.
			this.callerDetails = databaseHelper.getCallerByPhoneNo(callerPhoneNoStr);
			callerName.setText(this.callerDetails.getCallerName());
			Bitmap fileBitmap = null;
			// The file name drops the first character of the number, e.g. "+15550100" gives
			// "15550100.jpg".
			String profileLocation = Util.PROFILE_PIC_PATH + callerPhoneNoStr.substring(1) + ".jpg";
			File pictureFile = new File(profileLocation);
			if (pictureFile.exists()) {
				fileBitmap = BitmapFactory.decodeFile(profileLocation);
			}
			Bitmap bmp = null;
			// A saved picture file wins over the stored Base64 picture; with neither, the layout's
			// own background stays.
			if (fileBitmap != null) {
				background.setImageBitmap(fileBitmap);
			} else if (this.callerDetails.getCallerPic() != null) {
				try {
					// The stored picture is URL-safe Base64; any decode failure is swallowed and
					// leads to the person2 placeholder.
					byte[] decodedBytes = Base64.decode(this.callerDetails.getCallerPic().getBytes(),
							Base64.URL_SAFE);
					if (decodedBytes != null) {
						bmp = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
					}
				} catch (Exception e) {
				}
				if (bmp != null) {
					background.setImageBitmap(bmp);
				} else {
					background.setImageResource(R.drawable.person2);
				}
			}
			// Outgoing calls start the handshake at once.
			if ("newCall".equals(this.type)) {
				this.callDuration.setText("Calling...");
				new ReceiveCaller().execute();
			} else if ("incCall".equals(this.type)) {
				try {
					Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
					if (soundUri != null) {
						mediaPlayer = new MediaPlayer();
						mediaPlayer.setDataSource(getApplicationContext(), soundUri);
						mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
						mediaPlayer.prepare();
						mediaPlayer.start();
					}
				} catch(Exception ex) {
					ex.printStackTrace();
				}
				// This label is what onClick checks to decide between answering and hanging up.
				endCall.setText("Receive");
				// message format: "<cmd> <remoteIp> <remotePort> <localIp> <localPort>"
				String [] callInfo = message.split(" ");
				this.callDuration.setText("Incoming call...");
				// The message must hold at least five space-separated fields with numeric ports,
				// or split indexing or Integer.valueOf throws here.
				yourRemoteIp = callInfo[1];
				yourRemotePort = Integer.valueOf(callInfo[2]);
				yourLocalIp = callInfo[3];
				yourLocalPort = Integer.valueOf(callInfo[4]);
			}
		} 
		// Registered for both call types; from API 33 it is not exported, so only broadcasts from
		// this app reach it.
		IntentFilter statusIntentFilter = new IntentFilter(CallActivityRequestReceiver.PROCESS_RESPONSE);
		statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new CallActivityRequestReceiver();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, statusIntentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, statusIntentFilter);
		}
		setupActionBar();
	}

	private void setupActionBar() {
		Util.setupActionBar(this, getApplicationContext());
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; also restores the audio mode if the screen is
		// torn down without endCall.
		unregisterReceiver(receiver);
		resetAudioMode();
	}

	@Override
	public void onClick(View view) {
		if (view == endCall) {
			// The end-call button doubles as the answer button while its label reads "Receive".
			if(endCall.getText().equals("Receive")) {
				if(mediaPlayer != null) {
					mediaPlayer.release();
				}
				ConnectCaller connectCaller = new ConnectCaller();
				// A single parameter keeps ConnectCaller from overwriting the addresses parsed in
				// onCreate, since it only takes an address when given two.
				connectCaller.execute("INCOMING");
				endCall.setText("End Call");
			} else {
				endCall();
			}
		}
		if(view == speker) {
			// Toggles the speakerphone; the label names what the next press will do.
			AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			if(speakerMode) {
				am.setSpeakerphoneOn(false);
				speakerMode = false;
				speker.setText("Speaker");
			} else {
				am.setSpeakerphoneOn(true);
				speakerMode = true;
				speker.setText("Off");
			}
		}
	}
	/**
	 * Restores the saved mode and turns the speakerphone on whatever speakerMode says.
	 */
	private void resetAudioMode() {
		 AudioManager am = (AudioManager)  getSystemService(Context.AUDIO_SERVICE);
		 am.setMode(AUDIO_MODE);
		 am.setSpeakerphoneOn(true);
	}
	/**
	 * Signalling rides on the app's messages: the text is stored as an outgoing, uploading,
	 * non-group message addressed to the recipient, then Util.sendMsg is called.
	 */
	private void sendMsg(String recipient, String message) {
		MessageDetails messageDetails = new MessageDetails();
		messageDetails.setToNo(recipient);
		messageDetails.setNo(recipient);
		messageDetails.setStatus("N");
		messageDetails.setFromNo(Util.getIMSNo());
		messageDetails.setMessage(message);
		messageDetails.setMessageCreatedOn(new Date());
		messageDetails.setMessageType("M");
		messageDetails.setIsMe(true);
		messageDetails.setIsGroupMessage("N");
		messageDetails.setUploading(true);
		this.databaseHelper.createMessage(messageDetails);
		Util.sendMsg(getApplicationContext());
	}
	
	@Override
	public void onBackPressed() {
		// Back press hangs up instead of leaving the call running.
		endCall();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			returnBack();
			break;
		default:
			break;
		}
		return true;
	}

	private void returnBack() {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Closing the sockets makes any thread blocked in accept, read or receive throw, so the setup
	 * tasks and stream loops stop. If one close throws, the remaining closes and the audio reset
	 * are skipped, but status, the ENDCALL message and finish still happen.
	 */
	public void endCall() {
		try {
			if(clientSocket != null) {
				clientSocket.close();
			}
			if(clientSocket1 != null) {
				clientSocket1.close();
			}
			if(serverSocket != null) {
				serverSocket.close();
			}
			if(clientSocketUDP != null) {
				clientSocketUDP.close();
			}
			if(clientSocketUDP1 != null) {
				clientSocketUDP1.close();
			}
			if(mediaPlayer != null) {
				mediaPlayer.release();
			}
			resetAudioMode();
		} catch(IOException ex) {
			ex.printStackTrace();
		}
		status = false;
		// Tells the other party the call is over; their receiver ends its call on an "endCall"
		// broadcast.
		sendMsg(callerPhoneNoStr, "ENDCALL");
		finish();
	}
	
	/**
	 * Outgoing-call setup on a background thread; returns "CONNECTED" when a link is ready, null
	 * on any failure.
	 */
	public class ReceiveCaller extends AsyncTask<String, Integer, String> {
		String phoneNo = "";

		@Override
		protected String doInBackground(String... params) {
			try {
				String hostName = Util.getHostDtls(getApplicationContext());
				// A null or "NOT_FOUND" host returns null, which onPostExecute reports as "Unable
				// to connect" while newCall is still true.
				if(hostName != null && !hostName.equals("NOT_FOUND")) {
					if(isFirst) {
						// TCP path: the host answers with one readUTF string holding this device's
						// address as the host sees it.
						Socket socket = new Socket(hostName, Util.getCallPort(getApplicationContext()));
						socket.setReuseAddress(true);
						String localDetails = socket.getLocalAddress() + " " + socket.getLocalPort();
						DataInputStream is = new DataInputStream(socket.getInputStream());
						String msg = is.readUTF();
						LOCAL_PORT = socket.getLocalPort();
						if(msg != null) {
							msg = msg.replace("/", "");
						}
						if(localDetails != null) {
							localDetails = localDetails.replace("/", "");
						}
						// The peer gets "CALL <publicIp> <publicPort> <localIp> <localPort>", the
						// five fields onCreate parses for an incoming call.
						sendMsg(callerPhoneNoStr, "CALL " + msg + " " + localDetails);
						status = true;
						runOnUiThread(new Runnable() {
							public void run() {
								callDuration.setText("Calling....");
							}
						});
						// Closing first frees LOCAL_PORT so the ServerSocket below can bind it.
						socket.close();
						// wait for the peer to connect back on the same local port
						serverSocket = new ServerSocket(LOCAL_PORT);
						// Waits up to 300000 ms (five minutes); a timeout throws
						// SocketTimeoutException, an InterruptedIOException, caught below to
						// return null.
						serverSocket.setSoTimeout(300000);
						clientSocket = serverSocket.accept();
					} else {
						if(hostName != null && !hostName.equals("NOT_FOUND")) {
							// UDP path: a single "CONNECT" datagram goes to the host from an
							// ephemeral port, whose replies arrive on the same socket.
							clientSocketUDP = new DatagramSocket();
							InetAddress serverAddr = InetAddress.getByName(hostName);
							int msgLength = 1024, i = 0;
							byte[] connectBytes = "CONNECT".getBytes();
							DatagramPacket connectPacket = new DatagramPacket( connectBytes, connectBytes.length, serverAddr, Util.getCallPort(getApplicationContext()));
							for (i = 0; i < 1; i++) {
								Log.d("CALLING", "SENDING V3");
								clientSocketUDP.send(connectPacket);
							}
							status = true;
							runOnUiThread(new Runnable() {
								public void run() {
									callDuration.setText(" Received 1");
								}
							});
							String msg = null;
							byte[] receiveBuffer = new byte[msgLength];
							i = 0;
							// messages are terminated by '#'; DTLS carries our public address, CONNECT the peer's
							do {
								// If endCall cleared status between receives, the loop stops and
								// reports CONNECTED.
								if(!status) {
									return "CONNECTED";
								}
								DatagramPacket msgPacket = new DatagramPacket( receiveBuffer, receiveBuffer.length);
								clientSocketUDP.receive(msgPacket);
								String strReceived = new String(msgPacket.getData());
								// Only the text before the first '#' counts, which also drops
								// leftover bytes from longer packets in the reused buffer.
								msg = strReceived.substring(0, strReceived.indexOf("#"));
								Log.d("RECEIVING 0", "#" + msg);
								runOnUiThread(new Runnable() {
									public void run() {
										callDuration.setText(" R 1.5");
									}
								});
								if(msg != null) {
									if(msg.startsWith("DTLS") && i == 0) {
										String dtlsInfo [] = msg.split(" ");
										myRemoteIp = dtlsInfo[1];
										myRemotePort = Integer.valueOf(dtlsInfo[2]);
										runOnUiThread(new Runnable() {
											public void run() {
												callDuration.setText(" R 2");
											}
										});
										Log.d("SENDING", "#CALL " + myRemoteIp + " " + myRemotePort);
										sendMsg(callerPhoneNoStr, "CALL " + myRemoteIp + " " + myRemotePort);
										runOnUiThread(new Runnable() {
											public void run() {
												callDuration.setText(" R 3 ");
											}
										});
										i = 1;
									} 
								}
							} while(msg == null || !msg.startsWith("CONNECT"));
							// The peer's "CONNECT <ip> <port>" gives its public endpoint; STARTED
							// sent there ends the wait loop in the peer's ConnectCaller.
							String connectInfo [] = msg.split(" ");
							Log.d("received", "#CALL " + connectInfo[1] + " " + connectInfo[2]);
							yourRemoteIp = connectInfo[1];
							yourRemotePort = Integer.valueOf(connectInfo[2]);
							InetAddress peerAddress = InetAddress.getByName(yourRemoteIp);
							Log.d("SENDING", "#CALL " + yourRemoteIp + " " + yourRemotePort);
							clientSocketUDP1 = new DatagramSocket();
							byte[] startedBytes = "STARTED".getBytes();
							DatagramPacket startedPacket = new DatagramPacket( startedBytes, startedBytes.length, peerAddress, yourRemotePort);
							clientSocketUDP1.send(startedPacket);
						} 
					}
				} else {
					return null;
				}
			} catch(InterruptedIOException ex) {
				ex.printStackTrace();
				return null;
			} catch (IOException ex) {
				ex.printStackTrace();
				return null;
			}
			return "CONNECTED";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			runOnUiThread(new Runnable() {
				public void run() {
				}
			});
			// A null result ends the call only while newCall holds; after a callBack,
			// ConnectCaller owns the call and this task's failure is ignored.
			if (result == null && newCall) {
				Toast.makeText(getApplicationContext(), "Unable to connect",
						Toast.LENGTH_LONG).show();
				endCall();
			} else if ("CONNECTED".equals(result)) {
				callDuration.setText("Connected ...");
				startSending();
				startReceiving();
			}
		}
	}
	/**
	 * Handles call-control broadcasts: a callBack for this caller's number redials, and any
	 * endCall hangs up.
	 */
	public class CallActivityRequestReceiver extends BroadcastReceiver {
		public static final String PROCESS_RESPONSE = "com.arloai.assistant.HomeTabActivity.PROCESS_RESPONSE";
		@Override
		public void onReceive(Context context, Intent intent) {
			String type = intent.getStringExtra("type");
			String message = intent.getStringExtra("message");
			if (type != null && type.equals("callBack") && callerPhoneNoStr.equals(intent.getStringExtra("callerPhoneNo"))) {
				try {
					// Closing these unblocks ReceiveCaller's accept, which then returns null;
					// newCall is cleared before that result reaches onPostExecute on the UI
					// thread, so the call survives.
					if(clientSocket != null) {
						clientSocket.close();
					}
					if(serverSocket != null) {
						serverSocket.close();
					}
				} catch(IOException ex) {
					ex.printStackTrace();
				}
				String callBack [] = message.split(" ");
				callDuration.setText("Reconnecting call..." + callBack[1] + " " + callBack[2]);
				newCall = false;
				ConnectCaller connectCaller = new ConnectCaller();
				connectCaller.execute(callBack[1], callBack[2]);
			} else if (type != null && type.equals("endCall")) {
				endCall();
			} 
		}
	}

	/**
	 * Answering and callback setup; returns "CONNECTED" once a link to the peer exists, null on
	 * any failure.
	 */
	public class ConnectCaller extends AsyncTask<String, Integer, String> {
		String phoneNo = "";
		String type = "";

		@Override
		protected String doInBackground(String... params) {
			try {
				String hostName = Util.getHostDtls(getApplicationContext());
				if(params.length > 1) {
					// a callBack: dial the address it names
					yourRemoteIp = yourLocalIp = params[0];
					yourRemotePort = yourLocalPort = Integer.valueOf(params[1]);
				}
				if(isFirst) {
					try {
						// Same rendezvous step as ReceiveCaller, here to learn this device's
						// public endpoint from the host's "ip port" reply.
						Socket socket = new Socket(hostName, Util.getCallPort(getApplicationContext()));
						socket.setReuseAddress(true);
						String localDetails = socket.getLocalAddress() + " " + socket.getLocalPort();
						DataInputStream is = new DataInputStream(socket.getInputStream());
						String msg = is.readUTF();
						myLocalIp = socket.getLocalAddress().toString().replace("/", "");
						LOCAL_PORT = socket.getLocalPort();
						if(msg != null) {
							msg = msg.replace("/", "");
							String remoteInfo [] = msg.split(" ");
							myRemoteIp = remoteInfo[0];
							// The reply must have two fields with a numeric port; otherwise the
							// catch below returns null.
							myRemotePort = Integer.valueOf(remoteInfo[1]);
						}
						if(localDetails != null) {
							localDetails = localDetails.replace("/", "");
						}
						runOnUiThread(new Runnable() {
							public void run() {
								callDuration.setText("Incoming call.... ");
							}
						});
						// same public address and same local subnet: connect directly over the LAN
						if(myRemoteIp.equals(yourRemoteIp) && 
								myLocalIp.substring(0, myLocalIp.lastIndexOf(".")).equals(yourLocalIp.substring(0, yourLocalIp.lastIndexOf(".")))) {
							clientSocket = new Socket(yourLocalIp, yourLocalPort);
							runOnUiThread(new Runnable() {
								public void run() {
									callDuration.setText("Incoming call.....");
								}
							});
						} else {
							// Otherwise dial the peer's public endpoint taken from the call
							// message.
							clientSocket = new Socket(yourRemoteIp, yourRemotePort);
						}
					} catch(Exception ex) {
						ex.printStackTrace();
						return null;
					}
				} else {
					if(hostName != null && !hostName.equals("NOT_FOUND")) {
						// UDP path mirroring ReceiveCaller: send CONNECT to the host, wait for
						// DTLS with our public endpoint, tell the peer "CONNECT <ip> <port>#" in
						// the '#'-terminated form ReceiveCaller parses, and wait for STARTED.
						clientSocketUDP = new DatagramSocket();
						InetAddress serverAddr = InetAddress.getByName(hostName.trim());
						int msgLength = 1024, i = 0;
						String connectMsg = "CONNECT";
						byte[] connectBytes = connectMsg.getBytes();
						DatagramPacket connectPacket = new DatagramPacket(connectBytes, connectBytes.length, serverAddr, Util.getCallPort(getApplicationContext()));
						for (i = 0; i < 1; i++) {
							clientSocketUDP.send(connectPacket);
						}
						status = true;
						String msg = null;
						byte[] receiveBuffer = new byte[msgLength];
						i = 0;
						do {
							if(!status) {
								return "CONNECTED";
							}
							DatagramPacket msgPacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
							clientSocketUDP.receive(msgPacket);
							String strReceived = new String(msgPacket.getData());
							msg = strReceived.substring(0, strReceived.indexOf("#"));
							Log.d("RECEIVING 2", msg);
							// A new socket is made for every received packet; the one left after
							// the loop is the one startSending uses.
							clientSocketUDP1 = new DatagramSocket();
							if(msg != null) {
								if(msg.startsWith("DTLS") && i == 0) {
									String dtlsInfo [] = msg.split(" ");
									myRemoteIp = dtlsInfo[1];
									myRemotePort = Integer.valueOf(dtlsInfo[2]);
									Log.d("RECEIVING 3", myRemoteIp + " " + myRemotePort);
									InetAddress peerAddress = InetAddress.getByName(yourRemoteIp);
									connectMsg = "CONNECT " + myRemoteIp + " " + myRemotePort + "#";
									byte[] peerConnectBytes = connectMsg.getBytes();
									DatagramPacket peerConnectPacket = new DatagramPacket(peerConnectBytes, peerConnectBytes.length, peerAddress, yourRemotePort);
									clientSocketUDP1.send(peerConnectPacket);
									i = 1;
								} 
							}
						} while(msg == null || !msg.startsWith("STARTED"));
					} else {
						return null;
					}
				}
			} catch(UnknownHostException ex) {
				ex.printStackTrace();
				return null;
			} catch (NumberFormatException ex) {
				ex.printStackTrace();
				return null;
			} catch (IOException ex) {
				ex.printStackTrace();
				return null;
			}
			return "CONNECTED";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			runOnUiThread(new Runnable() {
				public void run() {
				}
			});
			// Anything but CONNECTED closes the screen with finish alone, not through endCall.
			if (result == null || !result.equals("CONNECTED")) {
				finish();
			} else {
				startReceiving();
				startSending();
				callDuration.setText("Connected ..");
			}
		}
	}

	/**
	 * Plays the peer's audio on its own thread until status clears or the TCP stream ends.
	 */
	public void startReceiving() {
		Thread streamThread = new Thread(new Runnable() {
			@Override
			public void run() {
				AudioTrack audioTrack = null;
				try {
					if(Util.DEBUG) {
						Log.d("Receiving call", "# Connected");
					}
					 // The track's buffer uses the recorder's minimum size for the same rate and
					 // format.
					 int minBufferInSize = AudioRecord.getMinBufferSize(sampleRate,
							 channelConfig, audioFormat); 
					 AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					 // The current mode is saved into AUDIO_MODE before switching, so
					 // resetAudioMode can restore it; the speakerphone starts off.
					 AUDIO_MODE = am.getMode();
					 am.setMode(AudioManager.MODE_IN_CALL);
					 isSpeakerOn = true;
					am.setSpeakerphoneOn(false);
					audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
							sampleRate, channelConfig, audioFormat, minBufferInSize,
							AudioTrack.MODE_STREAM);
					BufferedInputStream reader = null;
					if(isFirst && clientSocket != null) {
						 reader = new BufferedInputStream(clientSocket.getInputStream());
					}
					audioTrack.play();
					// Reused for every UDP packet; only getLength bytes are written, so stale tail
					// bytes are never played.
					byte[] buffer = new byte[1024]; 
					status = true;
					while (status) {
						try {
							if(isFirst && clientSocket != null) {
								byte[] streamBuffer = new byte[256];
								// Reads up to 256 bytes; n below zero means the peer closed the
								// stream, which ends the loop.
								int n = reader.read(streamBuffer);
								if(n < 0) {
									break;
								}
								audioTrack.write(streamBuffer, 0, n);
							} else  {
								if(!isFirst) {
									DatagramPacket msgPacket = new DatagramPacket(buffer, 1024);
									clientSocketUDP.receive(msgPacket);
									audioTrack.write(msgPacket.getData(), 0,
											msgPacket.getLength());
								}
							}
						} catch (IOException e) {
							Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_LONG).show();
						}
					}
					// Closes the socket of whichever transport was used once the loop ends.
					if(isFirst) {
						clientSocket.close();
					} else {
						clientSocketUDP.close();
					}
				} catch (Exception e) {
					Log.e("VR", "SocketException");
				} finally {
					// Runs on every exit, so the AudioTrack is released even after an exception.
					if(audioTrack != null) {
						audioTrack.release();
					}
				}
			}
		});
		streamThread.start();
	}

	/**
	 * Records microphone audio on its own thread and sends it to the peer until status clears.
	 */
	public void startSending() {
		Thread streamThread = new Thread(new Runnable() {
			@Override
			public void run() {
				AudioRecord recorder = null;
				try {
					int minBufferSize = AudioRecord.getMinBufferSize(sampleRate,
							channelConfig, audioFormat); 
					// Each read fills at most the recorder's minimum buffer size.
					byte[] buffer = new byte[minBufferSize];
					recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
							sampleRate, channelConfig, audioFormat,
							minBufferSize);
					recorder.startRecording();
					int bytesRead = 0;
					status = true;
					BufferedOutputStream writer = null;
					if(isFirst && clientSocket != null) {
						writer = new BufferedOutputStream(clientSocket.getOutputStream());
					}
					// Resolved once before the loop; only the UDP branch uses it.
					InetAddress addr = InetAddress.getByName(yourRemoteIp);
					while (status) {
						bytesRead = recorder.read(buffer, 0, buffer.length); // recorded audio is feed into buffer
						if(isFirst && clientSocket != null) {
							writer.write(buffer, 0, bytesRead); // buffer written to output stream and send this to client...
							writer.flush(); // flush buffer
						} else {
							if(!isFirst) {
								// One datagram per read, sent to the peer's port through the
								// socket ConnectCaller left in clientSocketUDP1.
								DatagramPacket packet = new DatagramPacket(buffer, bytesRead, addr, yourRemotePort);
								clientSocketUDP1.send(packet);
							}
						}
					}
					if(Util.DEBUG) {
						Log.d("Calling call", "# Connected");
					}
					// Closes the sending socket for the transport in use when the loop ends.
					if(isFirst) {
						clientSocket.close();
					} else {
						clientSocketUDP1.close();
					}
				} catch (Exception e) {
					Log.e("VR", "SocketException");
				} finally {
					// Releases the microphone on every exit, including exceptions.
					if(recorder != null) {
						recorder.release();
					}
				}
			}
		});
		streamThread.start();
	}
	/**
	 * From API 17 the device's native output rate is used, e.g. a property of "48000" gives 48000;
	 * older devices or a missing property give 44100. A non-numeric property makes parseInt throw.
	 */
	public int getBestSampleRate() {
		int result = 44100;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			String sampleRateString = am
					.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
			if (sampleRateString != null)
				result = Integer.parseInt(sampleRateString);
		}
		return result;
	}
}
