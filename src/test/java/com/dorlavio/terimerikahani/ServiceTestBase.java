package com.dorlavio.terimerikahani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs AudioCacheService as Android would, records what it broadcasts, and does Android's part
 * for the services that it starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase
{
	static final String A = "http://example.org/a.mp3";
	static final String B = "http://example.org/b.mp3";
	static final String C = "http://example.org/c.mp3";
	/**
	 * The updater's CANCELLED is not among AudioCacheService.broadcast's constants, so it is added
	 * by hand.
	 */
	static final String UPDATER_CANCELLED = "com.dorlavio.terimerikahani.AudioCacheUpdater.broadcast.CANCELLED";

	final Application app = RuntimeEnvironment.getApplication();
	final List<Intent> received = new ArrayList<>();
	private final BroadcastReceiver recorder = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			received.add(intent);
		}
	};
	ServiceController<AudioCacheService> controller;
	AudioCacheService service;

	@Before
	public void startService() throws Exception
	{
		IntentFilter filter = new IntentFilter(UPDATER_CANCELLED);
		// A filter without this category would not match broadcasts that carry CATEGORY_DEFAULT.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Every public static String of AudioCacheService.broadcast is recorded, so a new constant
		// needs no change here.
		for (Field field : AudioCacheService.broadcast.class.getFields()) {
			filter.addAction((String) field.get(null));
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
		restartService();
	}

	/** LocalBroadcastManager is one for the process, so nothing of this test may stay in it. */
	@After
	public void stopService()
	{
		// The service is destroyed before the receiver goes, so its last broadcasts still reach a
		// registered receiver.
		controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
	}

	/** A new service, as in a new process; the static cache registry stays. */
	void restartService()
	{
		if (controller != null) {
			controller.destroy();
		}
		// Broadcasts from the previous service are dropped, so broadcastOf cannot match them.
		received.clear();
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}

	void start(Intent intent)
	{
		service.onStartCommand(intent, 0, 1);
	}

	/** Runs the service that was started next, which must be of the given type. */
	void run(Class<? extends Service> type)
	{
		// Taking the next start removes it from Robolectric's list, so each run uses up one start.
		Intent intent = shadowOf(app).getNextStartedService();
		assertNotNull(intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// The service works on its worker thread and its broadcasts arrive later, so callers wait
		// with broadcastOf.
		Robolectric.buildService(type, intent).create().startCommand(0, 1);
	}

	/** Lets the worker threads and the main looper run until the condition holds. */
	static void await(BooleanSupplier condition)
	{
		// The limit is 10 seconds, with a check every 5 ms.
		long end = System.currentTimeMillis() + 10000;
		boolean holds;
		while (!(holds = condition.getAsBoolean()) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException ex) {
				throw new AssertionError(ex);
			}
		}
		// The last check decides, so a condition that holds at the deadline still passes.
		assertTrue(holds);
	}

	/** Waits for the next broadcast of that action, and takes it off the list. */
	Intent broadcastOf(String action)
	{
		Intent[] found = new Intent[1];
		await(() -> {
			for (Intent intent : received) {
				if (action.equals(intent.getAction())) {
					found[0] = intent;
					// remove returns true and ends the wait. A second broadcast of the same action
					// stays for the next call.
					return received.remove(intent);
				}
			}
			return false;
		});
		return found[0];
	}

	/** Gives each URI a status on the service and saves its cache as filename. */
	void saveItems(String filename, String... uris)
	{
		for (String uri : uris) {
			// These statuses go into the service's current map, the one SAVE_CACHE then writes.
			service.setStatus(uri, CacheItem.ItemStatus.DOWNLOADED);
		}
		start(new Intent(AudioCacheService.actions.SAVE_CACHE).putExtra(AudioCacheService.extra.FILENAME, filename));
		run(AudioCacheSaver.class);
		assertEquals(filename, broadcastOf(AudioCacheService.broadcast.SAVED).getStringExtra(AudioCacheService.extra.FILENAME));
	}
}
