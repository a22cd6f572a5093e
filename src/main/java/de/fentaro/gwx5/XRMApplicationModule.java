/*
 * Registers Guice bindings so that injecting UserProfile, Controller, NavigationController,
 * DatabaseHelper or Entities yields the instance returned by the matching static getter of
 * XRMApplication. Each binding goes through a small Provider whose get() only delegates to that
 * getter. No scope is given, so Guice calls get() at each injection, and injected values follow
 * whatever the getters return at that moment.
 */
package de.fentaro.gwx5;

import android.content.Context;

import com.google.inject.AbstractModule;
import com.google.inject.Provider;

import de.fentaro.gwx5.controller.Controller;
import de.fentaro.gwx5.controller.NavigationController;
import de.fentaro.gwx5.provider.DatabaseHelper;
import de.fentaro.gwx5.provider.Entities;

/**
 * Guice bindings module for XRM-Application.
 */
public class XRMApplicationModule extends AbstractModule {
	private Context context;
	
	
	public XRMApplicationModule(Context context) {
		this.context = context;
	}

	@Override
	protected void configure() {
		// The lookup happens at injection time, not when the module is configured, so what
		// XRMApplication returns at that point is what gets injected.
		bind(UserProfile.class).toProvider(UserProfileProvider.class);
		bind(Controller.class).toProvider(ControllerProvider.class);
		bind(NavigationController.class).toProvider(NavigationControllerProvider.class);
		bind(DatabaseHelper.class).toProvider(DatabaseHelperProvider.class);
		bind(Entities.class).toProvider(EntitiesProvider.class);
	}

	protected static class UserProfileProvider implements Provider<UserProfile> {
		@Override
		public UserProfile get() {
			return XRMApplication.getAppUserProfile();
		}
	}
	
	protected static class ControllerProvider implements Provider<Controller> {
		@Override
		public Controller get() {
			return XRMApplication.getAppController();
		}
	}

	protected static class NavigationControllerProvider implements Provider<NavigationController> {
		@Override
		public NavigationController get() {
			return XRMApplication.getAppNavigationController();
		}
	}
	
	
	protected static class DatabaseHelperProvider implements Provider<DatabaseHelper> {
		@Override
		public DatabaseHelper get() {
			return XRMApplication.getAppDatabaseHelper();
		}
	}

	protected static class EntitiesProvider implements Provider<Entities> {
		@Override
		public Entities get() {
			return XRMApplication.getAppEntities();
		}
	}



}
