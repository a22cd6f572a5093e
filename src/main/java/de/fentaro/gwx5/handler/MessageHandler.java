package de.fentaro.gwx5.handler;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import de.fentaro.gwx5.controller.Controller;

/**
 * Delivers posted values to the callback on the main thread. Messages are queued, so the callback
 * never runs inside post(), even when post() is called from the main thread.
 */
public class MessageHandler {
	
	private final MessageHandlerCallback callback;
	private Controller controller;
	
	@SuppressLint("HandlerLeak")
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		/*
		 * handleMessage() defines the operations to perform when
		 * the Handler receives a new Message to process.
		 */
		@Override
		public void handleMessage(Message inputMessage) {
			// only forward messages while no controller is set or the browser is running
			if (controller == null || controller.isBrowserRunning()) {
				// A message that arrives while the browser is not running is dropped for good and
				// never retried. arg1 and arg2 are always 0 for messages sent through post().
				callback.onHandleMessage(inputMessage.what, inputMessage.obj, inputMessage.arg1, inputMessage.arg2, inputMessage.getData());
			}
		}
	};
	
	public MessageHandler(MessageHandlerCallback callback) {
		this.callback = callback;
	}
	
	public void setController(Controller controller) {
		this.controller = controller;
	}
	
	public void post(int messageID, Object messageContent) {
		Message message;
		message = Message.obtain();
		// Sets this instance's Handler as the message target
		message.setTarget(handler);
		message.what = messageID;
		// With null content, obj stays null and getData() gives the callback an empty Bundle.
		if (messageContent != null) {
			// ATTENTION: if messageContent is a Bundle, use it as data bundle else set it as object
			if (messageContent instanceof Bundle) {
				message.setData((Bundle) messageContent);
			} else {
				message.obj = messageContent;
			}
		}
		// Queues the message; the callback receives its fields later.
		message.sendToTarget();
	}
}
