/*
 * Sends one HTTP GET on a background thread, built from a fixed base address, msg and the midlet's
 * "Device" property. It reads the whole body into a string and hands it to MIDLET.proccessMsg, or
 * calls MIDLET.errorScreen on failure. The constructor starts the thread. A static flag shared by
 * all instances keeps the loop running and prevents a second thread from starting while one runs.
 */
package Renvalor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

class connect implements Runnable {
    
	private InputStream iStream;
	private String msg;
	private String BaseUrl = "http://service.example/u2.aspx?KEY=U&ID=";
	private HttpConnection connection;
	private String responseMsg = "";
	/**
	 * Static, so at most one request thread is started across all instances until stop() clears
	 * it.
	 */
	private  static boolean isThreadContinue=false;
	private lock_gprs MIDLET;
	
	public connect(lock_gprs MIDLET,String msg) {
		this.MIDLET=MIDLET;
		this.msg=msg;
		this.start();
	}
	
	private void openConnection() throws Exception {
		try {
			connection = (HttpConnection) Connector.open(BaseUrl + msg+"&DEVICE="+MIDLET.getAppProperty("Device"));
			connection.setRequestMethod(HttpConnection.GET);
			iStream = connection.openInputStream();
			ByteArrayOutputStream protocolOutputStream = new ByteArrayOutputStream();
			int ch;
			while ((ch = iStream.read()) != -1) {
				protocolOutputStream.write(ch);
			}
			responseMsg = new String(protocolOutputStream.toByteArray());
			protocolOutputStream.close();
			proccessMsg();
			System.out.println("msg: "+responseMsg+"");
			} 
			catch (IOException e) {
			System.out.println(e.toString()); // local hata ayiklama kaydi
			throw new Exception(e.toString());
		}
		finally {
			// Closes the stream and the connection whether or not the read succeeded.
			try {
				if (iStream != null)
					iStream.close();
				if (connection != null)
					connection.close();
			} catch (IOException e) {
				throw new Exception(e.toString());
			}
		}
	}
	
	private void proccessMsg() {
		MIDLET.proccessMsg(responseMsg);
		stop();
	}

	public void start() {
		
		if (!isThreadContinue) {
			isThreadContinue=true;
			(new Thread(this)).start();
		}
	}
	
	public static void stop() {
		if(isThreadContinue)
			isThreadContinue=false;
	}

	public void run() {
		// openConnection repeats until proccessMsg or the error path clears the flag.
		while (isThreadContinue) { 
			try {
				openConnection();
			}
			catch (Exception e) {
				MIDLET.errorScreen();
				stop();
				}
			}
		}
}
