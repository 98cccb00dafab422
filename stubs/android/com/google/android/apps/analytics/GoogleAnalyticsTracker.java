/*
 * dispatch() drops queued views; the real tracker sends them to Google Analytics.
 */
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the analytics service's tracker, which no registry here serves. It keeps the page
 * views in memory until dispatch() and sends them nowhere.
 */
public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	private final List<String> pending = new ArrayList<String>();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public synchronized void start(String accountId, Context context) {
	}

	public synchronized void stop() {
	}

	public synchronized void trackPageView(String page) {
		pending.add(page);
	}

	public synchronized boolean dispatch() {
		pending.clear();
		return true;
	}
}
