package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the analytics service's tracker, which no registry here serves. A session holds
 * its context from start() to stop(); the page views stay in memory until dispatch() and go
 * nowhere.
 */
public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	private final List<String> pending = new ArrayList<String>();
	private Context context;

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public synchronized void start(String accountId, Context context) {
		this.context = context;
	}

	public synchronized void stop() {
		context = null;
	}

	public synchronized void trackPageView(String page) {
		pending.add(page);
	}

	public synchronized boolean dispatch() {
		pending.clear();
		return true;
	}
}
