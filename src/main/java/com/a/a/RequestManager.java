/*
 * Creates typed load requests and ties them to a lifecycle. The constructor links a shared request
 * tracker to a connectivity listener, then hands itself and the connectivity monitor to factory.a.
 * The callbacks d and e pause and resume that tracker. Requests are built from a registered model
 * type (buildRequest, asUri, load) or from an explicit loader (buildModelLoad). Each built request
 * passes through TargetTracker, so an optional RequestListener sees it.
 */
package com.a.a;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.a.a.e.g;
import com.a.a.e.h;
import com.a.a.e.l;
import com.a.a.e.m;

public class RequestManager implements h {
	private final g factory;
	private final m requestTracker;
	private final TargetTracker targetTracker;
	private final g_2 registry;
	private final l lifecycle;
	private final Context context;

	private RequestManager.RequestListener requestListener;

		public	RequestManager( Context context, 	g factory, 	l lifecycle ){
		this(context, factory, lifecycle, new m(), new com.a.a.e.d());
	}

	/**
	 * Package-private so another tracker and monitor factory can be injected. Only the application
	 * context is stored, but g_2.a and the monitor factory receive the context exactly as passed.
	 */
	RequestManager(Context context, final g factory,  l lifecycle,  m requestTracker, com.a.a.e.d connectivityMonitorFactory ){
		super();
		this.targetTracker = new RequestManager.TargetTracker();
		this.context = context.getApplicationContext();
		this.factory = factory;
		this.lifecycle = lifecycle;
		this.requestTracker = requestTracker;
		this.registry = g_2.a(context);

		final com.a.a.e.c connectivityMonitor =  connectivityMonitorFactory.a(context, new RequestManager.ConnectivityListener(requestTracker));
		// When com.a.a.j.h.c() is true, factory.a(this) is posted to the main looper instead of
		// running inline. The monitor is passed to factory.a at once in both cases, so it can be
		// handed over before this manager is.
		if(com.a.a.j.h.c()) {
			(new Handler(Looper.getMainLooper())).post(new Runnable() {
				@Override
				public void run() {
					factory.a(RequestManager.this);
				}
			});
		} else {
			factory.a(this);
		}

		factory.a(connectivityMonitor);
	}

	public d_2<Uri> asUri(){
		return this.buildRequest(Uri.class);
	}

	/**
	 * A null modelClass skips the check and builds a request with whatever loaders came back. A
	 * non-null class with neither loader throws.
	 */
	private <T> d_2<T> buildRequest( Class<T> modelClass ){
		com.a.a.d.c.l streamModelLoader = g_2.a(modelClass, this.context);
		com.a.a.d.c.l fileDescriptorModelLoader = g_2.b(modelClass, this.context);
		if(modelClass != null && streamModelLoader == null && fileDescriptorModelLoader == null) {
			throw new IllegalArgumentException("Unknown type " + modelClass + ". You must provide a Model of a type for which there is a registered ModelLoader, if you are using a custom model, you must first call Glide#register with a ModelLoaderFactory for your custom model class");
		} else {
			return this.targetTracker.track(new d_2<>(modelClass, streamModelLoader, fileDescriptorModelLoader, this.context, this.registry, this.requestTracker, this.factory, this.targetTracker));
		}
	}

	public void clearMemory() {
		this.registry.h();
	}

	public void trimMemory( int level ){
		this.registry.a(level);
	}

	/**
	 * Yields null for a null model; otherwise the model's runtime class, which may be a subclass
	 * of T.
	 */
	private static <T> Class<T> classOf( T model ){
		Class modelClass = model == null ? null : model.getClass();
		return modelClass;
	}

	public <A, T> RequestManager.ModelLoadBuilder<A, T> buildModelLoad( com.a.a.d.c.l<A, T> loader, Class<T> dataClass ){
		return new RequestManager.ModelLoadBuilder<>(loader, dataClass);
	}

	public void resumeRequests() {
		com.a.a.j.h.a();
		this.requestTracker.a();
	}

	public void pauseRequests() {
		com.a.a.j.h.a();
		this.requestTracker.b();
	}

	@Override
	public void d() {
		this.pauseRequests();
	}

	@Override
	public void e() {
		this.resumeRequests();
	}

	@Override
	public void f() {
		this.requestTracker.c();
	}

	public d_2<Uri> load( Uri uri ){
		return (d_2)this.asUri().a(uri);
	}

	/**
	 * Reports the request to requestListener if one is set at that moment, then returns the same
	 * instance so callers can wrap a constructor inline.
	 */
	class TargetTracker {
		public <A, X extends e_2<A, ?, ?, ?>> X track( X request ){
			if(RequestManager.this.requestListener != null) {
				RequestManager.this.requestListener.onRequestCreated(request);
			}

			return request;
		}
	}

	public final class ModelLoadBuilder<A, T> {
		private final com.a.a.d.c.l<A, T> loader;
		private final Class<T> dataClass;

		ModelLoadBuilder( com.a.a.d.c.l<A, T> loader, Class<T> dataClass ){
			super();
			this.loader = loader;
			this.dataClass = dataClass;
		}

		public RequestManager.ModelLoadBuilder<A, T>.RequestBuilder load( A model ){
			return new RequestBuilder(model);
		}

		public final class RequestBuilder {
			private final A model;
			private final Class<A> modelClass;
			private final boolean cacheable;

			/**
			 * cacheable is final and set true here, so to() always passes the model to the
			 * request's b.
			 */
			RequestBuilder( A model ) {
				super();
				this.cacheable = true;
				this.model = model;
				this.modelClass = RequestManager.classOf(model);
			}

			/**
			 * Each call builds and reports a separate request; none are reused.
			 */
			public <Z> f_2<A, T, Z> to( Class<Z> resourceClass ){
				f_2 request = RequestManager.this.targetTracker.track(new f_2<>(RequestManager.this.context, RequestManager.this.registry, this.modelClass, ModelLoadBuilder.this.loader, ModelLoadBuilder.this.dataClass, resourceClass, RequestManager.this.requestTracker, RequestManager.this.factory, RequestManager.this.targetTracker));
				if(this.cacheable) {
					request.b(this.model);
				}

				return request;
			}
		}
	}

	public interface RequestListener {
		<T> void onRequestCreated( e_2<T, ?, ?, ?> request );
	}

	/**
	 * Holds only the shared tracker and calls its d() when isConnected is true; false does
	 * nothing.
	 */
	private static class ConnectivityListener implements com.a.a.e.c.a {
		private final m tracker;

		public ConnectivityListener( m tracker ) {
			super();
			this.tracker = tracker;
		}

		@Override
		public void a( boolean isConnected ) {
			if(isConnected) {
				this.tracker.d();
			}
		}
	}
}
