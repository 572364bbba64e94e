/*
 * Holds a RequestManager and forwards its own lifecycle callbacks to a com.a.a.e.a object: o, r
 * and t call its a, b and c, and onLowMemory clears the manager's memory. Instances form a
 * parent-child tree: a(Activity) looks up a parent and joins its child set, and v() leaves it
 * again.
 */
package com.a.a.e;

import android.annotation.SuppressLint;
import android.app.Activity;

import com.a.a.RequestManager;

import java.util.HashSet;

public class RequestManagerFragment extends android.support.v4.app.h {
	private final HashSet<RequestManagerFragment> childFragments;
	private final l treeNode;
	private final com.a.a.e.a lifecycle;
	private RequestManager requestManager;
	private RequestManagerFragment parentFragment;

	public	RequestManagerFragment(){
		this(new com.a.a.e.a());
	}

	@SuppressLint(value = { "ValidFragment" })
    public RequestManagerFragment( com.a.a.e.a lifecycle ) {
		super();
		this.treeNode = new NoOpLifecycleListener();
		this.childFragments = new HashSet<>();
		this.lifecycle = lifecycle;
	}

	private void addChild( RequestManagerFragment child ){
		this.childFragments.add(child);
	}

	@Override
	public void a( Activity activity ){
		super.a(activity);
		// The lookup may return this very instance; that case is skipped so a root never lists
		// itself as its own child.
		this.parentFragment = k.a().a(this.g().f());
		if(this.parentFragment != this) {
			this.parentFragment.addChild(this);
		}
	}

	private class NoOpLifecycleListener implements l {
	}

	com.a.a.e.a getLifecycle() {
		return this.lifecycle;
	}

	public RequestManager getRequestManager() {
		return this.requestManager;
	}

	public l getRequestManagerTreeNode() {
		return this.treeNode;
	}

	@Override
	public void o() {
		super.o();
		this.lifecycle.a();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// requestManager stays null until setRequestManager is called, so an earlier low-memory
		// event is ignored.
		if(this.requestManager != null) {
			this.requestManager.clearMemory();
		}
	}

	@Override
	public void r() {
		super.r();
		this.lifecycle.b();
	}

	private void removeChild( RequestManagerFragment child ){
		this.childFragments.remove(child);
	}

	public void setRequestManager( RequestManager requestManager ){
		this.requestManager = requestManager;
	}

	@Override
	public void t() {
		super.t();
		this.lifecycle.c();
	}

	@Override
	public void v() {
		super.v();
		// Clearing the reference means a repeated v() will not try to remove the child twice.
		if(this.parentFragment != null) {
			this.parentFragment.removeChild(this);
			this.parentFragment = null;
		}
	}
}
