package com.renvilia.mpa.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import com.renvilia.mpa.utils.job.JobReverseRequest;

import gateway.GatewayStub;

/**
 * Runs the app as its host does for a test: the gateway stand-in on 127.0.0.1, then MainActivity built,
 * pointed at it, created and idled past its splash to page 53. Call finish() at the end of each test.
 */
public class AppRun {

	public final GatewayStub gateway;
	public final ActivityController<MainActivity> controller;
	public final MainActivity activity;

	public AppRun() throws Exception {
		gateway = GatewayStub.start(0);
		MainActivity.MODE = -1;
		MainActivity.isBTConnected = false;
		JobReverseRequest.flgExecuted = true;
		controller = Robolectric.buildActivity(MainActivity.class);
		MainActivity.BASEURL = gateway.url();
		activity = controller.create().start().resume().visible().get();
		idle(2100);
	}

	/** Runs the main looper's tasks due within the given time. */
	public void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Idles the main looper until the app shows the page, as its worker threads post their results. */
	public void waitPage(int page) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (MainActivity.getCurrentPage() != page && System.currentTimeMillis() < end) {
			idle(100);
			Thread.sleep(20);
		}
		idle(100);
		if (MainActivity.getCurrentPage() != page) {
			throw new AssertionError("page " + MainActivity.getCurrentPage() + ", expected " + page);
		}
	}

	public View view(int id) {
		return activity.findViewById(id);
	}

	public void click(int id) {
		view(id).performClick();
		idle(10);
	}

	public void type(int id, String text) {
		((TextView) view(id)).setText(text);
	}

	public String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** Demo page → Sign in → merchant registration with the gateway's first operator → page 2 or 3. */
	public void signIn() throws InterruptedException {
		click(R.id.signinbutton);
		type(R.id.txtMid, "100200300");
		type(R.id.txtTid, "100200300001");
		type(R.id.txtUsername, "clerk1");
		type(R.id.txtPassword, "Secret1!");
		click(R.id.btnSubmit);
		long end = System.currentTimeMillis() + 20000;
		while (MainActivity.getCurrentPage() != 2 && MainActivity.getCurrentPage() != 3 && System.currentTimeMillis() < end) {
			idle(100);
			Thread.sleep(20);
		}
	}

	public void finish() {
		controller.pause().stop().destroy();
		gateway.stop();
	}
}
