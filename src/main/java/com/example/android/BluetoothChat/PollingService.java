package com.example.android.BluetoothChat;

import android.app.AlertDialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import org.json.JSONException;
import org.json.JSONObject;

public class PollingService extends Service {

	private static final String LOG_TAG = "Send SMS";
	public static final int MSG_POLL = 1999;
	
	private static final String TAG = "PollingService";

	private final IBinder mBinder = new LocalBinder();

	public class LocalBinder extends Binder {
		PollingService getService() {
			return PollingService.this;
		}
	}

	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothChatService mChatService = null;

	public String getRandomNumber() {
		// The stored command is returned only when the last server reply named this device;
		// otherwise the result is empty.
		if (deviceid.equals(this.strCmdIp)) {
			strMyCommand = this.strCmdCommand;
		} else {
			strMyCommand = "";
		}
		return this.strMyCommand;
	}

	private String strMyCommand = "";
	private String strCmdIp = "";
	private String strCmdCommand = "";
	private String strSuccess = "";
	private String strCommandToBluetooth = "";
	private String deviceid = "";
	private static String strPairedAddressBuffer = "";
	
	public String getMacAddress(Context context) {
		
		return this.deviceid;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		
			StrictMode.setThreadPolicy(policy);
		}
		
		
		// Super call
		super.onCreate();

		// Setup the Bluetooth chat
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		setupChat();

		deviceid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "+++onStartCommand+++");
		
		// enable() is asynchronous, so the adapter may still be off on the first poll; the connect
		// logic then retries on later polls.
		if(!mBluetoothAdapter.isEnabled())
			mBluetoothAdapter.enable();
		
		Send_BulkSms();

		return super.onStartCommand(intent, flags, startId);
	}

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	handler.removeMessages(MSG_POLL);
    	handler.getLooper().quitSafely();
    	handler=null;
    }

    
	public void Send_BulkSms() {
		Log.i(TAG, "+++ Send_BulkSms()+++");	
        
		Thread t = new Thread(new Runnable() {
            public void run() {
                // Only the message is posted from this thread; startSendMessages itself runs on
                // the thread that owns the handler.
                handler.sendEmptyMessage(MSG_POLL);
            }
        });
        t.start();

	}
	
	
	@SuppressWarnings("deprecation")
	public void startSendMessages() {
		Log.i(TAG, "+++ startSendMessages()+++");
	
		if(GlobalData.globalState != BluetoothChatService.STATE_CONNECTED || (GlobalData.pairedAddress != strPairedAddressBuffer))
		{
			// not connected
			if((GlobalData.pairedAddress.length() != 0) && (PollingService.inConnectFlag == 0)) {
				PollingService.inConnectFlag = 1;
				PollingService.inConnectCount = 0;
			}
		}
		
		if(PollingService.inConnectFlag == 1) {
			// connect() or the alert runs only on the first poll of a cycle; the next three polls
			// just count, and the cycle ends when the count passes 3, so at most one attempt goes
			// out per four polls.
			if(PollingService.inConnectCount == 0) {
				// not connected
				BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(GlobalData.pairedAddress);
				if(GlobalData.isSearching) {
					Intent m_inIntent = new Intent(PollingService.this, Myalert.class);
    				m_inIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    				startActivity(m_inIntent);
				}
				else {
					// Attempt to connect to the device
					GlobalData.mChatService.connect(device);
				}
			}
			
			PollingService.inConnectCount++;
			if(PollingService.inConnectCount > 3) {
				PollingService.inConnectCount = 0;
				PollingService.inConnectFlag = 0;
			}
		}
		
		GlobalData.globalState = mChatService.getState();
		
		// This is stored after the check above, so an address change is seen only on the first
		// poll after it happens.
		strPairedAddressBuffer = GlobalData.pairedAddress;
		
		Polling3rdServer WebReq = new Polling3rdServer();
		WebReq.Setting("https://svr3.example/asp_sam/api/get_cmd.aspx?ip_address=", deviceid , strSuccess); 
		// run() is called directly, not start(), so the request runs on this thread, which is the
		// handler's poll thread. join() then returns at once.
		WebReq.run();

		
		try {
            WebReq.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.i(LOG_TAG, "failed to get PhoneList");
            return;
        }
		
		String json_str = WebReq.getResult();

		Log.i("json_data", json_str);

		if (json_str.length() > 0)
		{
			try {
				// A non-empty reply means the server has a command, so the next poll comes after 3
				// s; an empty reply slows polling to 15 s.
				PollingService.inPollingTime = 3000;
				
				JSONObject DataObj = new JSONObject(json_str);
				strCmdIp = DataObj.getString("ip");
				strCmdCommand = DataObj.getString("command");

				
			} catch (JSONException e) {
				e.printStackTrace();
				// A reply that is not valid JSON sends nothing; the next poll comes as usual.
				pollingNext();
				return;
			} 
		} 
		else
		{
			PollingService.inPollingTime = 15000;
			
			strCmdIp = "";
			strCmdCommand = "";
		}
		
		// Only a command addressed to this device's ANDROID_ID is sent on; strSuccess is reported
		// to the server on the next request.
		if (strCmdIp.equals(deviceid))
        {
            strSuccess = "yes";

            // An unknown command sends nothing.
            strCommandToBluetooth = "";
            if (strCmdCommand.equals("open"))
            {
            	strCommandToBluetooth = "e";
            }
            else if (strCmdCommand.equals("close"))
            {
            	strCommandToBluetooth = "o";    
            }  
            else if (strCmdCommand.equals("get"))
            {
            	strCommandToBluetooth = "[";
            }           
            else if (strCmdCommand.equals("version"))
            {
            	strCommandToBluetooth = "Z";
            }           
        }
        else
        {
            strSuccess = "no";
            strCommandToBluetooth = "";
        }
		
		sendMessage(strCommandToBluetooth);
		
		if(GlobalData.isMultiple) {
			AlertDialog.Builder builder = new AlertDialog.Builder(PollingService.this);
			builder.setTitle("!!!! WARNING !!!!");
			builder.setIcon(R.drawable.app_icon);
			builder.setMessage("Please turn off all other devices except the one that you want to pair !!!");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
			AlertDialog alert = builder.create();
			// A Service has no window to attach the dialog to, so it is shown as an overlay; both
			// types need SYSTEM_ALERT_WINDOW.
			alert.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
					? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			alert.show();
			
			GlobalData.isMultiple = false;
		}
	
        // Each poll schedules the next one, so polling is a chain through the handler; removing
        // MSG_POLL in onDestroy breaks the chain.
        pollingNext();
	}
	
    private void pollingNext(){
        // onDestroy may have run on the main thread during this poll; no next poll is queued then
        Handler pollHandler = handler;
        if (pollHandler != null) {
            // A poll queued by another start is dropped, so that one chain polls however often
            // the service is started.
            pollHandler.removeMessages(MSG_POLL);
            pollHandler.sendEmptyMessageDelayed(MSG_POLL, PollingService.inPollingTime);
        }
    }

	
	/**
	 * These are static, so the poll interval and connect cycle outlive a single service instance.
	 */
	private static int inPollingTime = 0;
	private static int inConnectFlag = 0;
	private static int inConnectCount = 0;

	private StringBuffer mOutStringBuffer;
	
	/**
	 * Sends a message.
	 * 
	 * @param message
	 *            A string of text to send.
	 */
	private void sendMessage(String message) {
		Log.i(TAG, "+++ sendMessage+++");
		// Check that we're actually connected before trying anything
		if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
			Log.i(TAG, "+++ NOT CONNECTED+++");
			return;
		}
		else {
			Log.i(TAG, "+++ trying to connect +++");
		}

		// Check that there's actually something to send
		if (message.length() > 0) {
			// Get the message bytes and tell the BluetoothChatService to write
			byte[] send = message.getBytes();
			mChatService.write(send);

			Log.i(TAG, "+++ MSG IS GOING+++");
			// Reset out string buffer to zero
			mOutStringBuffer.setLength(0);
		}
	}
	// The Handler that gets information back from the BluetoothChatService
	private final Handler mHandler = new Handler();

	private void setupChat() {
		// Initialize the BluetoothChatService to perform bluetooth connections
		mChatService = new BluetoothChatService(this, mHandler);
		GlobalData.mChatService = mChatService;
		// Initialize the buffer for outgoing messages
		mOutStringBuffer = new StringBuffer("");
	}

	
    // Polls run on a thread of their own, so that a slow server doesn't hold up the main thread
    private Handler handler = new Handler(newPollLooper()){
        public void handleMessage(Message msg){
            if (msg.what == MSG_POLL) {
            	startSendMessages();
            }
        }
    }; 

    private static Looper newPollLooper() {
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        return thread.getLooper();
    }

    

}
