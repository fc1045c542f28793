/*
 * Runs one ETConnection's execute on a new thread, then posts the connection as a message's obj to
 * the given Handler so that finishing work happens on that handler's thread.
 */
package com.telroren.app.framework.connection;

import android.os.Handler;
import android.os.Message;

public class ConnectionThread implements Runnable {

	private Handler handler;
	private ETConnection connection;
	
	public static void runConnectionInNewThread(Handler handler,ETConnection connection){
		new Thread(new ConnectionThread(handler, connection)).start();
	}
	
	private ConnectionThread(Handler handler, ETConnection connection){
		this.handler = handler;
		this.connection = connection;
	}
	
	@Override
	public void run() {
		connection.execute();
		sendMessage("New Message");
	}
	
	
	private void sendMessage(String message) {
		Message msg = handler.obtainMessage();
		msg.obj = connection;
		handler.sendMessage(msg);
		// The message still holds the connection, so dropping these fields does not affect its
		// delivery.
		destory();
	}
	
	private void destory(){
		handler = null;
		connection = null;
	}

}
